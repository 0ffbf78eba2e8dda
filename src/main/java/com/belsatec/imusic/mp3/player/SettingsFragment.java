/*
 * Builds the settings screen from R.xml.preferences and keeps its summaries and the app's runtime
 * state in step with Settings2. onCreate looks up each preference by key, registers this fragment
 * as its click or change listener and writes titles and summaries from stored values. Click
 * handlers open dialogs (number entry, single choice, language, scrobbler, now-playing layout)
 * that save through Settings2 and refresh the summary; change handlers copy new values into static
 * fields of ServiceMusic and ScreenLockReceiver. A SharedPreferences listener, registered in
 * onCreate and removed in onDestroy, mirrors keys that have no preference listener here. The
 * locale and now-playing helpers are static so other code can call them without this fragment.
 */
package com.belsatec.imusic.mp3.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.IntEditDialog;
import com.belsatec.imusic.mp3.player.storage.Scrobbler;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.TrackSorter;
import com.belsatec.imusic.mp3.player.ui.CustomDialogBuilder;
import com.belsatec.imusic.mp3.player.widget.WProvider;
import com.belsatec.imusic.mp3.player.widget.WidgetUpdater;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Summary labels for the now-playing layout; the stored tab value, once clamped, is the index
     * into this array.
     */
    public static final CharSequence[] nowPlayingStyles = {"1", "2"};

    /**
     * Parallel to languageNames: index i in one array names the same language as index i in the
     * other, and currentLanguageIndex returns an index into both.
     */
    private static final CharSequence[] languageCodes = {
            "el", "en", "es", "it", "pt", "ru", "tr", "uk"
    };

    private static final CharSequence[] languageNames = {
            "Ελληνικά",
            "English",
            "Español",
            "Italiano",
            "Português, Brasileiro",
            "Русский",
            "Türkçe",
            "Українська"
    };

    private SharedPreferences prefs = null;
    private ActivityMain activity;

    private Preference headsetPlugPref;
    private Preference headsetBtPlugPref;
    private CharSequence[] headsetPlugEntries;

    private Preference localePref;
    private Preference scrobblerPref;
    private CharSequence[] scrobblerEntries;

    private Preference minSongDurPref;
    private Preference maxPlaybackPref;
    private Preference dirsPref;
    private Preference playlistImportPref;
    private Preference nowPlayingPref;
    private Preference widgetPref;

    private CheckBoxPreference notiClosePref;
    private CheckBoxPreference notiTransparentPref;
    private CheckBoxPreference notiDarkPref;

    private Preference fullScreenPref;
    private Preference lockShowPref;
    private Preference lockIfPlayingPref;

    private int nowPlayingIndex;
    /**
     * -1 means no choice is waiting; 2 is stored when the chosen scrobbler needs an external app
     * that is not yet enabled, and onResume applies it once that app is present.
     */
    private int pendingScrobblerChoice = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // On API levels below 23 the padding of the preference list is set to zero; later levels
        // keep the default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && view != null) {
            View listView = view.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setPadding(0, 0, 0, 0);
            }
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        activity = (ActivityMain) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.registerOnSharedPreferenceChangeListener(this);

        int languageIndex = currentLanguageIndex(activity.getBaseContext().getResources().getConfiguration());

        localePref = findPreference("p_locale");
        localePref.setOnPreferenceClickListener(this);
        localePref.setTitle(getString(R.string.prfs_language));
        localePref.setSummary(languageNames[languageIndex]);

        minSongDurPref = findPreference("p_s_min_ms");
        minSongDurPref.setOnPreferenceClickListener(this);

        maxPlaybackPref = findPreference("p_prev_playback_time");
        maxPlaybackPref.setOnPreferenceClickListener(this);

        dirsPref = findPreference("p_dirs");
        dirsPref.setOnPreferenceClickListener(this);

        playlistImportPref = findPreference("p_pl_import");
        playlistImportPref.setOnPreferenceClickListener(this);

        widgetPref = findPreference("p_w_customize_4x1");
        widgetPref.setSummary(getString(R.string.prfs_title_w_customize_, "4x1"));
        widgetPref.setOnPreferenceClickListener(this);

        fullScreenPref = findPreference("p_full_screen");
        // While the activity reports isAdReady(), full screen is shown unchecked, and
        // onPreferenceChange refuses to turn it on.
        if (activity.isAdReady()) {
            ((CheckBoxPreference) fullScreenPref).setChecked(false);
        }
        fullScreenPref.setOnPreferenceChangeListener(this);

        lockShowPref = findPreference("p_ls_show");
        lockShowPref.setOnPreferenceChangeListener(this);
        lockShowPref.setSummary(getString(R.string.prfs_sum_lock_own, getString(R.string.app_name)));

        lockIfPlayingPref = findPreference("p_ls_if_playing");
        lockIfPlayingPref.setOnPreferenceChangeListener(this);
        lockIfPlayingPref.setEnabled(Settings2.isLockScreenShown(activity));


        notiClosePref = (CheckBoxPreference) findPreference("p_noti_close");
        notiClosePref.setOnPreferenceChangeListener(this);

        notiTransparentPref = (CheckBoxPreference) findPreference("p_noti_b_transparent");
        notiTransparentPref.setOnPreferenceChangeListener(this);

        notiDarkPref = (CheckBoxPreference) findPreference("p_noti_l_dark");
        notiDarkPref.setOnPreferenceChangeListener(this);

        nowPlayingPref = findPreference("p_now_playing");
        nowPlayingPref.setOnPreferenceClickListener(this);
        // The stored tab is clamped into the array's range: a saved 5 gives index 1 and a saved -3
        // gives index 0, so the lookup below cannot go out of bounds.
        nowPlayingIndex = Math.max(0, Math.min(Settings2.getNowPlayingTab(activity), nowPlayingStyles.length - 1));
        nowPlayingPref.setSummary(nowPlayingStyles[nowPlayingIndex]);

        minSongDurPref.setTitle(activity.getString(R.string.x_sec, Settings2.getMinSongMs(activity)));
        maxPlaybackPref.setTitle(activity.getString(R.string.x_sec, Settings2.getPrevPlaybackTime(activity)));
        updateExcludedDirsSummary();

        scrobblerEntries = getResources().getStringArray(R.array._scrobblers);
        scrobblerPref = findPreference("p_scrbblr");
        scrobblerPref.setOnPreferenceClickListener(this);
        // Same clamping as the now-playing index, keeping the summary lookup inside
        // scrobblerEntries.
        int scrobbler = Math.max(0, Math.min(Settings2.getScrobbler(activity), scrobblerEntries.length - 1));
        scrobblerPref.setSummary(scrobblerEntries[scrobbler]);


        headsetPlugEntries = getResources().getTextArray(R.array.p_entries_headset_plug_action);

        headsetPlugPref = findPreference("p_headset_plug_action");
        headsetPlugPref.setOnPreferenceClickListener(this);
        // The wired and Bluetooth entries share one title string; only the suffix differs, empty
        // here and "(Bluetooth) " below.
        headsetPlugPref.setTitle(getString(R.string.prfs_title_headset_plug, ""));
        int headsetAction = Math.max(0, Math.min(Settings2.getHeadsetPlugAction(activity), headsetPlugEntries.length - 1));
        headsetPlugPref.setSummary(headsetPlugEntries[headsetAction]);

        headsetBtPlugPref = findPreference("p_headset_bt_plug_action");
        headsetBtPlugPref.setOnPreferenceClickListener(this);
        headsetBtPlugPref.setTitle(getString(R.string.prfs_title_headset_plug, "(Bluetooth) "));
        headsetAction = Math.max(0, Math.min(Settings2.getHeadsetBtPlugAction(activity), headsetPlugEntries.length - 1));
        headsetBtPlugPref.setSummary(headsetPlugEntries[headsetAction]);
    }

    private void updateExcludedDirsSummary() {
        // The summary shows how many excluded directories are stored, counted by countLines from
        // the newline-separated setting.
        int countLines = countLines(Settings2.getDirs(activity));
        dirsPref.setSummary(activity.getString(R.string.prfs_sum_excluded_dirs, countLines));
    }

    /**
     * Counts only segments that end in '\n' and are longer than 2 characters; text after the last
     * newline is not counted, and null or strings of length 0 or 1 give 0. Example:
     * "ab\n/music\n/x" skips "ab" (length 2), counts "/music" (length 6) and ignores the
     * unterminated "/x", returning 1.
     */
    public static int countLines(String str) {
        if (str == null || str.length() <= 1) {
            return 0;
        }

        int lines = 0;
        int lastCut = 0;
        while (true) {
            int nextCut = str.indexOf('\n', lastCut);
            if (nextCut < 0) {
                break;
            }
            if (nextCut - lastCut > 2) {
                lines++;
            }
            lastCut = nextCut + 1;
        }
        return lines;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the preferences no longer call into this
        // fragment after it is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so a scrobbler choice held back while the app store was open is
        // applied once the user returns.
        applyScrobblerChoice();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // Returning true lets the framework store the new value and false rejects it; the
        // notification branches only set updateNoti and share the return at the end, and an
        // unmatched preference returns false.
        boolean updateNoti = false;
        if (preference == fullScreenPref) {
            if (!activity.isAdReady()) {
                activity.setFullScreen(((Boolean) newValue).booleanValue());
                return true;
            } else {
                // Rejecting the change leaves the checkbox unchecked and shows a notice instead.
                CustomDialogBuilder.createGotItDialog(activity, R.string.info_feature_after_remove_ads_, null).setGravity(Gravity.CENTER).show();
                return false;
            }

        } else if (preference == lockShowPref) {
            ScreenLockReceiver.lockScreenEnabled = (Boolean) newValue;
            // The "only if playing" option is enabled only while the lock screen itself is
            // enabled.
            lockIfPlayingPref.setEnabled(ScreenLockReceiver.lockScreenEnabled);
            return true;

        } else if (preference == lockIfPlayingPref) {
            ScreenLockReceiver.keyguardEnabled = (Boolean) newValue;
            return true;

        } else if (preference == notiClosePref) {
            updateNoti = true;
            ServiceMusic.showCloseButton = (Boolean) newValue;

        } else if (preference == notiTransparentPref) {
            updateNoti = true;
            // The transparent option also sets the light theme, writes p_noti_l_dark directly and
            // ticks that checkbox so both stay consistent.
            boolean newBool = (Boolean) newValue;
            ServiceMusic.lightTheme = newBool;
            ServiceMusic.transparentBackground = newBool;
            Settings2.edit2(activity).putBoolean("p_noti_l_dark", newBool).apply();
            notiDarkPref.setChecked(newBool);

        } else if (preference == notiDarkPref) {
            updateNoti = true;
            ServiceMusic.lightTheme = (Boolean) newValue;
        }

        if (updateNoti) {
            // The notification is redrawn at once when the service is running; without a running
            // service the new static values take effect later.
            if (ServiceMusic.getInstance() != null) {
                ServiceMusic.getInstance().showNotificationNow();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == minSongDurPref) {
            final int currValueSecs = Settings2.getMinSongMs(activity);
            IntEditDialog.showIntEditDialog(activity, R.string.prfs_title_min_song_dur,
                    R.string.hint_seconds, currValueSecs, new IntEditDialog.OnIntSetListener() {
                @Override
                public void onValueSet(int durationSecs) {
                    // Negative values from the dialog are ignored; a valid one is saved, shown in
                    // the title and the activity reloads.
                    if (durationSecs >= 0) {
                        Settings2.setMinSongMs(activity, durationSecs);
                        minSongDurPref.setTitle(activity.getString(R.string.x_sec, durationSecs));
                        activity.reload();
                    }
                }
            });
        } else if (preference == maxPlaybackPref) {
            final long currValueSecs = Settings2.getPrevPlaybackTime(activity);
            IntEditDialog.showIntEditDialog(activity, R.string.prfs_title_max_playback_time,
                    R.string.hint_seconds, currValueSecs, new IntEditDialog.OnIntSetListener() {
                @Override
                public void onValueSet(int newSecs) {
                    if (newSecs >= 0) {
                        Settings2.setPrevPlaybackTime(activity, newSecs);
                        maxPlaybackPref.setTitle(activity.getString(R.string.x_sec, newSecs));
                        // The dialog works in seconds while the service uses milliseconds: 5
                        // becomes 5000.
                        ServiceMusic.rewindThresholdMs = newSecs * 1000;
                    }
                }
            });
        } else if (preference == headsetPlugPref || preference == headsetBtPlugPref) {
            // kind 1 is the wired headset and kind 2 Bluetooth; kind2 is a final copy captured by
            // the anonymous listener.
            int kind;
            String kindName = "";
            int value;
            if (preference == headsetPlugPref) {
                kind = 1;
                value = Settings2.getHeadsetPlugAction(activity);
            } else {
                kind = 2;
                kindName = "(Bluetooth) ";
                value = Settings2.getHeadsetBtPlugAction(activity);
            }

            final int kind2 = kind;

            new CustomDialogBuilder(activity).setTitle(getString(R.string.prfs_title_headset_plug, kindName))
                    .setSingleChoiceItems(headsetPlugEntries, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The selection is applied only when showPendingDialog() returns
                            // false.
                            if (!activity.showPendingDialog()) {
                                applyHeadsetPlugAction(position, kind2);
                            }
                        }
                    }, value).setNegativeButton(R.string.dlg_cancel, null).show();

        } else if (preference == dirsPref) {
            // The callback runs after the directories are edited, refreshing the count summary and
            // reloading playback.
            MediaDbHelper.getInstance(activity).editExcludedDirs(activity, new Runnable() {
                @Override
                public void run() {
                    updateExcludedDirsSummary();
                    activity.reloadPlayback();
                }
            });
        } else if (preference == playlistImportPref) {
            activity.importPlaylists();
        } else if (preference == nowPlayingPref) {
            showNowPlayingDialog(activity, nowPlayingIndex, false);
        } else if (preference == widgetPref) {
            // The customisation screen opens only when at least one widget of this provider is
            // placed; otherwise a toast asks the user to add one first.
            if (WidgetUpdater.hasWidgets(activity, WProvider.class)) {
                Intent intent = new Intent(activity, ActivityW.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, 0);
            } else {
                KeyboardUtils.showToast(activity, R.string.widget_add_first);
            }
        } else if (preference == localePref) {
            showLanguageDialog();
        } else if (preference == scrobblerPref) {
            showScrobblerDialog();
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Covers keys handled by no preference listener in this class, and copies each new value
        // into a static field the service reads.
        switch (key) {
            case "p_headset_23":
                ServiceMusic.multiTapEnabled = Settings2.isHeadset23Enabled(activity);
                break;
            case "p_volume_fade_up":
                ServiceMusic.setVolumeFadeUp(Settings2.isVolumeFadeUp(activity));
                break;
            case "p_scrbblr":
                // Deliberately falls through, so a scrobbler change also re-reads the
                // quit-on-task-removed setting.
                Scrobbler.initMode(activity);
                // falls through
            case "p_quit_task_removed":
                ServiceMusic.quitOnTaskRemove = Settings2.isQuitOnTaskRemoved(activity);
                break;
            case "p_audio_focus_force":
                ServiceMusic.keepPlayingOnFocusLoss = Settings2.isAudioFocusForce(activity);
                // Turning this option on runs disableFullScreenIfAdFree, which only acts while
                // isAdReady() is true.
                if (ServiceMusic.keepPlayingOnFocusLoss) {
                    disableFullScreenIfAdFree();
                }
                break;
            case "p_sort_year_album":
                TrackSorter.preferYear = sharedPreferences.getBoolean(key, false);
                activity.resortCurrentList();
                break;
        }
    }

    private void disableFullScreenIfAdFree() {
        // When isAdReady() is true this shows a notice and switches the sleep timer setting off;
        // otherwise it does nothing.
        if (activity.isAdReady()) {
            CustomDialogBuilder.createGotItDialog(activity, R.string.info_feature_after_remove_ads, null).setGravity(Gravity.CENTER).show();
            Settings2.setSleepTimer(activity, false);
        }
    }

    private void applyHeadsetPlugAction(int action, int kind) {
        // Only action 0 skips the isAdReady check; the action is the dialog position, so it also
        // indexes headsetPlugEntries for the summary.
        if (action > 0) {
            disableFullScreenIfAdFree();
        }

        if (kind == 1) {
            Settings2.setHeadsetPlugAction(activity, action);
            headsetPlugPref.setSummary(headsetPlugEntries[action]);
        } else if (kind == 2) {
            Settings2.setHeadsetBtPlugAction(activity, action);
            headsetBtPlugPref.setSummary(headsetPlugEntries[action]);
        }

        ServicePlug.updateService(activity, action);
    }

    // Saved codes are "lang" or "lang.COUNTRY"; falls back to English (index 1)
    private int currentLanguageIndex(Configuration config) {
        // A saved setting takes precedence over the system language; the lookup is an exact string
        // match against languageCodes.
        String curLocale = Settings2.getLocale(activity);
        if (curLocale.isEmpty()) {
            curLocale = config.locale.getLanguage();
        }
        if (!curLocale.isEmpty()) {
            int i = languageCodes.length;
            while (i-- > 0) {
                if (curLocale.equals(languageCodes[i])) {
                    return i;
                }
            }
        }

        return 1;
    }

    private void showLanguageDialog() {
        final Resources resources = activity.getBaseContext().getResources();
        final Configuration config = resources.getConfiguration();
        final int currentIndex = currentLanguageIndex(config);

        new CustomDialogBuilder(activity).setSingleChoiceItems(languageNames, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long i) {
                // Choosing the current language does nothing; any other choice is saved, applied
                // to the resources and the activity is recreated so the new strings load.
                if (position != currentIndex) {
                    String newLocaleStr = languageCodes[position].toString();

                    Settings2.setLocale(activity, newLocaleStr);
                    applyLocale(resources, config, newLocaleStr);
                    activity.recreateActivity();
                }
            }
        }, currentIndex).setNegativeButton(R.string.dlg_cancel, null).show();
    }

    /**
     * A null code is ignored; otherwise both the process default locale and the resources'
     * configuration are switched.
     */
    private static void applyLocale(Resources resources, Configuration config, String newLocaleStr) {
        if (newLocaleStr != null) {
            Locale newLocale = parseLocale(newLocaleStr);
            Locale.setDefault(newLocale);
            config.locale = newLocale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public static void applySavedLocale(Context context) {
        String curLocale = Settings2.getLocale(context);
        if (!curLocale.isEmpty()) {
            Resources resources = context.getApplicationContext().getResources();
            Configuration config = resources.getConfiguration();

            // Only the language part before the '.' is compared, so a saved "pt.BR" is skipped
            // when the configuration language is already "pt".
            int dash = curLocale.indexOf('.');
            String langCodeOnly = dash > -1 ?
                    curLocale.substring(0, dash) : curLocale;

            if (!config.locale.getLanguage().equals(langCodeOnly)) {
                applyLocale(resources, config, curLocale);
            }
        }
    }

    /**
     * Splits on the first '.': "pt.BR" gives Locale("pt", "BR") and "en" gives Locale("en", "")
     * with an empty country.
     */
    public static Locale parseLocale(String fullLocale) {
        String countryCode = "";
        int dash = fullLocale.indexOf('.');
        if (dash > -1) {
            countryCode = fullLocale.substring(dash + 1);
            fullLocale = fullLocale.substring(0, dash);
        }
        return new Locale(fullLocale, countryCode, "");
    }

    private void showScrobblerDialog() {
        // Clamped like the summary index in onCreate; tapping the entry already chosen returns
        // without changes.
        final int scrobbler = Math.max(0, Math.min(Settings2.getScrobbler(activity), scrobblerEntries.length - 1));

        new CustomDialogBuilder(activity).setSingleChoiceItems(scrobblerEntries, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == scrobbler) {
                    return;
                }

                boolean doApply = false;
                // Positions 0 and 1 apply at once; 2 applies only if the companion app is enabled,
                // and any other position changes nothing.
                switch (position) {
                    case 1:
                    case 0:
                        doApply = true;
                        break;

                    case 2:
                        if (!Scrobbler.isPackageEnabled(activity, "com.adam.aslfms")) {
                            // Recorded as pending while the store opens; applyScrobblerChoice
                            // applies it on return only if the app is then enabled.
                            pendingScrobblerChoice = 2;
                            Scrobbler.openPlayStore(activity, "com.adam.aslfms");
                        } else {
                            doApply = true;
                        }
                        break;
                }

                if (doApply) {
                    scrobblerPref.setSummary(scrobblerEntries[position]);
                    Settings2.setScrobbler(activity, position);
                }
            }
        }, scrobbler).show();
    }

    private void applyScrobblerChoice() {
        if (pendingScrobblerChoice == 2 && Scrobbler.isPackageEnabled(activity, "com.adam.aslfms")) {
            scrobblerPref.setSummary(scrobblerEntries[pendingScrobblerChoice]);
            Settings2.setScrobbler(activity, pendingScrobblerChoice);
        }

        // Reset on every resume, so a pending choice is applied at most once per trip to the
        // store.
        pendingScrobblerChoice = -1;
    }

    /**
     * Static so it can be shown outside the settings screen; fromSettings adds a breadcrumb
     * header, and current is the layout index already in use.
     */
    public static void showNowPlayingDialog(final ActivityMain activity,
                                            final int current, boolean fromSettings) {
        final View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_nowplaying, null);

        final ImageView image1 = (ImageView) dialogLayout.findViewById(R.id.image1);
        final ImageView image2 = (ImageView) dialogLayout.findViewById(R.id.image2);
        image1.setImageResource(R.drawable.np1_360);
        image2.setImageResource(R.drawable.np2_360);

        if (fromSettings) {
            TextView header = (TextView) dialogLayout.findViewById(R.id.header);
            header.setText(activity.getText(R.string._settings) + " > " + activity.getText(R.string.prfs_ui));
            header.setVisibility(View.VISIBLE);
        }

        final CustomDialogBuilder dialog = new CustomDialogBuilder(activity).show().setCustomView(dialogLayout, -1, -7, -7).clearParentBackgrounds(dialogLayout);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the image size is read, no bitmap is allocated; the first
        // image's size is used for both.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), R.drawable.np1_360, options);

        // Width is capped at half the smaller screen side and height scaled to keep the aspect
        // ratio: with a 720 px side the cap is 360, so a 480x800 image becomes 360x600; a narrower
        // image keeps its natural size.
        int imgWidth = CustomDialogBuilder.getMinScreenSize(activity) / 2;
        int imgHeight = options.outHeight;
        if (options.outWidth > imgWidth) {
            imgHeight = (int) ((float) imgWidth / options.outWidth * options.outHeight);
        } else {
            imgWidth = options.outWidth;
        }

        final ViewGroup.LayoutParams imgLayout = image1.getLayoutParams();
        imgLayout.height = imgHeight;
        imgLayout.width = imgWidth;
        image1.setLayoutParams(imgLayout);
        image2.setLayoutParams(imgLayout);

        // Index 0 highlights the first image and any other value the second.
        highlightSelected(current == 0 ? image1 : image2);

        View.OnClickListener onImageClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId;
                switch (v.getId()) {
                    case R.id.image1:
                        selectedId = 0;
                        highlightSelected(image1);
                        clearHighlight(image2);
                        break;
                    case R.id.image2:
                        selectedId = 1;
                        highlightSelected(image2);
                        clearHighlight(image1);
                        break;
                    default:
                        selectedId = -1;
                        break;
                }

                // Picking a different layout saves it, sets start tab 1 and recreates the
                // activity; picking the current one or an unknown view just closes the dialog.
                if (selectedId > -1 && selectedId != current) {
                    Settings2.edit2(activity).putInt("p_now_playing", selectedId).apply();
                    ActivityMain.setStartTab(1);
                    activity.recreateActivity();
                } else {
                    dialog.dismiss();
                }
            }
        };

        image1.setOnClickListener(onImageClick);
        image2.setOnClickListener(onImageClick);
    }

    /**
     * The highlight is the parent container's border background, not the image itself.
     */
    private static void highlightSelected(ImageView image) {
        ((View) image.getParent()).setBackgroundResource(R.drawable.bg_border_np);
    }

    private static void clearHighlight(ImageView image) {
        ((View) image.getParent()).setBackgroundColor(Color.TRANSPARENT);
    }
}
