/*
 * Shows a searchable, multi-select list of the songs for the id the activity reports as current,
 * and hands the chosen songs back through Listener. The constructor inflates the layout and wires
 * the buttons. onShown marks the panel active and starts LoadTracksTask, which queries and sorts
 * songs off the UI thread; if the panel is still active, it stores them in allTracks and shows the
 * subset matching the search text. Typing refilters allTracks without touching the database, while
 * changing the minimum duration or the excluded folders starts a fresh load. selectedId keeps the
 * song last played from the long-press menu highlighted across refilters and reloads.
 */
package com.belsatec.imusic.mp3.player;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.list.DividerItemDecoration;
import com.belsatec.imusic.mp3.player.list.SelectionManager;
import com.belsatec.imusic.mp3.player.list.SongAdapter;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.TagEditor;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.storage.TrackSorter;
import com.belsatec.imusic.mp3.player.ui.CustomDialogBuilder;
import com.belsatec.imusic.mp3.player.ui.DRVFSr;
import com.belsatec.imusic.mp3.player.ui.panel.Panel;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel is its own search TextWatcher, the click handler for its buttons and the adapter's
 * selection listener, so those callbacks all land in this one instance.
 */
public class AddTracksPanel extends Panel implements TextWatcher, View.OnClickListener, SelectionManager.SelectionListener
{
    /**
     * Passed to querySongsByPlaylist when loading, and sent back unchanged with the selected ids
     * in onTracksAdded.
     */
    private long sourceId;
    private RecyclerView trackList;
    private TextView emptyView;
    private TextView countLabel;
    private Button dirsButton;
    private Button addButton;
    private Button minDurButton;
    private ImageButton closeButton;
    private EditText searchField;
    private ImageButton clearSearchButton;
    private SongAdapter adapter;

    /**
     * Unfiltered, sorted result of the last accepted load. Search filtering always starts from
     * this list, so clearing the query brings back every loaded track without a new query.
     */
    private List<Song> allTracks = new ArrayList<>();
    /**
     * Guards active, so a load result can't be applied while onHiding is switching the panel off.
     */
    private Object lock = new Object();
    /**
     * True between onShown and onHiding; applyResult drops results that arrive while it is false.
     */
    private boolean active = false;
    private Listener listener;

    public AddTracksPanel(ActivityMain a, ViewGroup container)
    {
        super(a, container);
        // This compiles only because ActivityMain implements Listener, so the activity receives
        // both the play and the add callbacks.
        listener = a;

        setupView(activity.getCurrentId());
    }

    @Override
    public boolean consumesBack()
    {
        if(!adapter.selectToEnd())
        {
            if(!searchField.getText().toString().trim().isEmpty())
            {
                searchField.setText("");
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRemoved()
    {

    }

    /**
     * Must run before onShown, because loadTracks and the text and selection callbacks use the
     * adapter, search field and root view assigned here.
     */
    public void setupView(long id)
    {
        this.sourceId = id;

        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = li.inflate(R.layout.l_add_tracks, null);
        container.addView(rootView);

        emptyView = (TextView)rootView.findViewById(R.id.tv_song_recycler_empty);
        countLabel = (TextView)rootView.findViewById(R.id.tvTracksAmount);

        minDurButton = (Button)rootView.findViewById(R.id.btnMinDur);
        // Shows the stored minimum through the x_more_sec format string; the same call is repeated
        // after the duration dialog saves a new value.
        minDurButton.setText(activity.getString(R.string.x_more_sec, Settings2.getMinSongMs(activity)));
        minDurButton.setOnClickListener(this);

        dirsButton = (Button)rootView.findViewById(R.id.btnDirs);
        // dirsButton must be assigned before this call, because updateExcludedDirs writes the
        // count into its label.
        updateExcludedDirs();
        dirsButton.setOnClickListener(this);

        addButton = (Button)rootView.findViewById(R.id.btnAddTrasks);
        addButton.setOnClickListener(this);

        closeButton = (ImageButton)rootView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        clearSearchButton = (ImageButton)rootView.findViewById(R.id.clear_search);
        clearSearchButton.setOnClickListener(this);

        trackList = (RecyclerView)rootView.findViewById(R.id.rvTracks);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        trackList.setLayoutManager(llm);

        // The divider is translucent white on light-foreground themes and translucent black
        // otherwise; both use alpha 0x0F out of 0xFF.
        DividerItemDecoration decoration = new DividerItemDecoration(activity, false, (ThemeColors.isLightForeground ? 0x0FFFFFFF : 0x0F000000));
        trackList.addItemDecoration(decoration);

        adapter = new SongAdapter(new SongAdapter.SongClickListener()
        {
            @Override
            public void onItemClick(View v, int position)
            {
            }

            @Override
            public boolean onItemLongClick(View v, final int position)
            {
                // The song is captured at press time, so both dialog actions use this song object.
                final Song song = adapter.getSong(position);
                final List<Integer> actions = new ArrayList<>();
                List<CharSequence> items = new ArrayList<>();
                List<Integer> icons = new ArrayList<>();

                // actions maps each dialog row index to an action code, so the switch below keeps
                // working if rows are reordered: code 0 plays, code 1 opens the tag info.
                actions.add(0);
                items.add(activity.getString(R.string._play));
                icons.add(R.drawable.g_play);
                actions.add(1);
                items.add(activity.getString(R.string._info));
                icons.add(0);

                CustomDialogBuilder dialog = new CustomDialogBuilder(activity);
                dialog.setIconChoiceItems(items, icons, new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        switch(actions.get(i))
                        {
                            case 0: //play song
                            {
                                adapter.selectAt(position);
                                listener.onTrackAdded(song);
                                // Remembered so that restoreSelectedSong can highlight this song
                                // again after a search refilter or a reload.
                                selectedId = song.id;
                                break;
                            }
                            case 1: //info
                            {
                                TagEditor edit = new TagEditor(activity, 0);
                                edit.open(song, true);
                                break;
                            }
                        }
                    }
                }, -1).show().setWidthRatio(0.5f);

                return false;
            }

            @Override
            public void onSelectionChanged(boolean empty)
            {
                // An empty or non-empty list also resets the counter to zero selected, through
                // updateEmptyState.
                updateEmptyState(empty);
            }
        }, this, getActivity());
        adapter.setHasStableIds(true);
        adapter.setSelectionMode(true);

        trackList.setAdapter(adapter);

        DRVFSr scroller = (DRVFSr)rootView.findViewById(R.id.fScroller);
        scroller.bind(trackList, null);

        // Starts at zero selected, so the count label is filled in and the add button hidden
        // before any tracks arrive.
        onSelectionChanged(false, 0);

        searchField = (EditText)rootView.findViewById(R.id.add_tracks_search_edittext);
        searchField.addTextChangedListener(this);
        searchField.requestFocus();

        countLabel.setTextColor(ThemeColors.themeColor);
        addButton.setTextColor(ThemeColors.themeColor);
    }

    @Override
    public void onShown()
    {
        // Set before the load starts, so the task's applyResult accepts its result.
        active = true;
        loadTracks();
    }

    @Override
    public void onHiding()
    {
        // Once active is cleared, a load still in flight discards its result instead of filling
        // the list of a hidden panel.
        synchronized(lock)
        {
            active = false;
        }
    }

    private void loadTracks()
    {
        // The database helper singleton is passed as the task argument and read back as params[0]
        // in doInBackground.
        new LoadTracksTask().execute(MediaDbHelper.getInstance(activity));
    }

    private void updateSelectedCount(int selected)
    {
        // Example: with 3 songs selected and 120 shown, the format string gets 3 and 120. The
        // total is the adapter's current count, so after filtering it is the number of matches.
        countLabel.setText(activity.getString(R.string.x_add_songs_selected, selected, adapter.getItemCount()));
    }

    private void updateEmptyState(boolean isEmpty)
    {
        // Each time the list turns empty or non-empty, the counter also goes back to zero
        // selected.
        updateSelectedCount(0);

        if(isEmpty)
        {
            // With search text the message says the search found nothing; otherwise it says there
            // is nothing here. Either way, the library-settings hint follows after three line
            // breaks.
            String text = (!searchField.getText().toString().trim().isEmpty() ? activity.getString(R.string.info_search_nothing) : activity.getString(R.string.info_nothing_here));
            emptyView.setText(text + "\n\n\n" + activity.getString(R.string.info_change_lib_settings));
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionChanged(boolean hasSelection, int count)
    {
        updateSelectedCount(count);

        // The add button appears only with at least one selected song, and its label carries the
        // count.
        if(count > 0)
        {
            addButton.setText(activity.getString(R.string.btn_add_songs, count));
            addButton.setVisibility(View.VISIBLE);
        }
        else
        {
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.clear_search:
            {
                searchField.setText("");
                break;
            }
            case R.id.btnClose:
            {
                dismiss();
                break;
            }
            case R.id.btnMinDur:
            {
                LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dlgView = li.inflate(R.layout.lay_dialog_textedit, null);
                final TextInputLayout edit_layout = (TextInputLayout)dlgView.findViewById(R.id.edit_field_lay);
                final EditText inputField = edit_layout.getEditText();
                edit_layout.setHint(activity.getString(R.string.hint_seconds));
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Prefilled with the stored value; the cursor is then moved to the end, so typing
                // extends the number.
                inputField.setText("" + Settings2.getMinSongMs(activity));
                inputField.setSelection(inputField.getText().length());

                CustomDialogBuilder dialog = new CustomDialogBuilder(activity);
                dialog.setTitle(R.string.prfs_title_min_song_dur).setCustomView(dlgView)
                        .setNegativeButton(R.string.dlg_cancel, null).setPositiveButton(R.string.dlg_apply, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Empty input counts as 0. Non-numeric or overflowing input, such as
                        // "99999999999", makes parseInt throw, and the dialog returns without
                        // saving. "30" saves 30.
                        String val = inputField.getText().toString().trim();
                        int value = 0;

                        if(!val.isEmpty())
                        {
                            try
                            {
                                value = Integer.parseInt(val);
                            }
                            catch(Exception e)
                            {
                                return;
                            }
                        }

                        // Rejects negative results, so only 0 and above are saved.
                        if(value > -1)
                        {
                            Settings2.setMinSongMs(activity, value);
                            minDurButton.setText(activity.getString(R.string.x_more_sec, Settings2.getMinSongMs(activity)));
                            // Reloads from the database after the new minimum is saved.
                            loadTracks();
                        }
                    }
                }).setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialogInterface)
                    {
                        // The keyboard is opened only once the dialog is showing, so the input
                        // field can take focus.
                        KeyboardUtils.showKeyboard(activity, inputField);
                    }
                }).show();
                break;
            }
            case R.id.btnDirs:
            {
                MediaDbHelper helper = MediaDbHelper.getInstance(activity);
                // The runnable passed here refreshes the excluded-folder count and reloads the
                // list.
                helper.editExcludedDirs(activity, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateExcludedDirs();
                        loadTracks();
                    }
                });
                break;
            }
            case R.id.btnAddTrasks:
            {
                if(listener != null)
                {
                    // Sends the source id and the ids of all selected songs. This branch doesn't
                    // dismiss the panel.
                    listener.onTracksAdded(sourceId, adapter.getSelectedSongIds());
                }
                break;
            }
        }
    }

    private void updateExcludedDirs()
    {
        // split on "" gives one empty element, so a single element counts only if it has text.
        // Example: "" counts 0, "a" counts 1, "a\nb" counts 2.
        String[] dirs = Settings2.getDirs(activity).trim().split("\\n");
        int count = (dirs.length != 1 ? dirs.length : (dirs[0].trim().length() > 0 ? 1 : 0));
        dirsButton.setText(activity.getString(R.string.x_excluded_dirs, count));
    }

    /**
     * The last trimmed query applied. It starts as null, so the first text change always filters.
     */
    private String lastQuery = null;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Because the query is trimmed, adding or removing only outer spaces ("rock" vs "rock ")
        // doesn't refilter.
        String query = s.toString().trim();
        if(!query.equals(lastQuery))
        {
            // lastQuery is assigned inside the argument, so it already holds the new query when
            // the filter runs.
            adapter.setSongs(TrackSorter.filterTracks(allTracks, (lastQuery = query)));
            restoreSelectedSong();
        }
    }

    /**
     * -1 until a song is played from the long-press menu.
     */
    private long selectedId = -1;

    private void restoreSelectedSong()
    {
        adapter.setSelectedId(selectedId);
    }

    /**
     * Loads and sorts the songs off the UI thread, then applies them on the UI thread only if the
     * panel is still active.
     */
    private class LoadTracksTask extends AsyncTask<MediaDbHelper, Void, List<Song>>
    {
        protected void onPreExecute()
        {

        }

        @Override
        protected List<Song> doInBackground(MediaDbHelper... params)
        {
            // The shared track list is replaced on the UI thread, in applyResult.
            List<Song> tracks = params[0].querySongsByPlaylist(sourceId);
            // Sorting with mode 6 also happens off the UI thread, before the list reaches
            // allTracks.
            TrackSorter.sortTracks(6, tracks);

            return tracks;
        }

        protected void onProgressUpdate(Void... value)
        {

        }

        /**
         * onPostExecute runs on the UI thread, so applyResult may touch views.
         */
        protected void onPostExecute(List<Song> result)
        {
            applyResult(result);
        }

        protected void onCancelled()
        {

        }

        protected void applyResult(List<Song> result)
        {
            synchronized(lock)
            {
                // If the panel was hidden while loading, the result is dropped and allTracks keeps
                // the older list.
                if(active)
                {
                    rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                    // Stores the new list in allTracks and filters it by the current search text
                    // in one step.
                    adapter.setSongs(TrackSorter.filterTracks(allTracks = result, searchField.getText().toString()));
                    restoreSelectedSong();
                }
            }
        }
    }

    /**
     * Implemented by the activity. onTrackAdded is called for the play action on one song;
     * onTracksAdded gets the source id and the ids of all selected songs.
     */
    public interface Listener
    {
        void onTrackAdded(Song song);

        void onTracksAdded(long id, List<Long> songIds);
    }
}
