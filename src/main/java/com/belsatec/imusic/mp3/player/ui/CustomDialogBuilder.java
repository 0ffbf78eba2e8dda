/*
 * Builds an AlertDialog around one inflated layout and shows or hides its title, message, list and
 * button views as setters are called, returning itself so calls can be chained. Setters that
 * change whether the title or the buttons are visible recompute the message padding, so the text
 * keeps a vertical margin wherever a title or button row is missing. The four buttons and the list
 * send their clicks back to this object, which calls the stored listeners first and then dismisses
 * the dialog. Closing through a button or a cancel hides the soft keyboard when the context is an
 * Activity. Set everything up before show(), because the window type and the button delay are
 * applied there.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

import java.util.Arrays;
import java.util.List;

/**
 * Creates a Theme-aware Dialog.
 * <br>Supports single choice and multi choice items and icon choice item, and special android-L styles.
 * <br>You can set title, main text, positive and negative button.
 */
public class CustomDialogBuilder implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Used for inflation, resources, the system services and colors; it is cast to Activity in
	 * onDialogClosed only when it is one.
	 */
	private Context context;

	private View dialogView;					// top view
	private int padding = 0;					// top / bottom padding used when title / buttons are hidden
	private AlertDialog dialog = null;
	private TextView titleView = null;
	private ViewGroup buttonsLayout = null;		// right buttons + optional left more buttons
	private Button positiveButton = null;		// right-most positive
    private Button negativeButton = null;		// right negative
    private Button positiveMoreButton = null;	// left more
    private Button negativeMoreButton = null;	// left more
    private ScrollView scrollView = null;		// if custom view is set, otherwise contentTextView is visible
    private TextView contentTextView = null;	// to set custom spannable string, otherwise is in scrollview
    private ListView listView = null;			// if list is set
    private AdapterView.OnItemClickListener itemClickListener = null;
    private boolean keepOnItemClick = false;	// do not dismiss on item click, otherwise dismiss dialog
    /**
     * Only values of 1 or more take effect in delayShowButtons, so the default -1 shows the
     * buttons at once.
     */
    private long buttonDelayMillis = -1;		// amount of time to hide buttons before displaying them
    
    // callbacks
    private View.OnClickListener positiveClickListener = null;
    private View.OnClickListener negativeClickListener = null;
    private View.OnClickListener positiveMoreClickListener = null;
    private View.OnClickListener negativeMoreClickListener = null;
    private ClickFilter clickFilter = null;		// keep dialog displayed on some positive button clicks
    /**
     * Set by both the positive and the left positive button before dismissing, and read by the
     * dismiss listener from setOnDismissListener.
     */
    private boolean positiveClicked = false;	// callback first then dismiss dialog
    private boolean negativeClicked = false;
    private DialogInterface.OnCancelListener cancelListener = null;

    // for multi choice
    private boolean[] checkedStates;			// contins checked states for multiple choice items
    public interface MultiChoiceListener {		// confirm action for multi-choice items
    	public void onConfirm (boolean[] checked);
    };
    private MultiChoiceListener choiceCallback;

    /**
     * Everything is inflated and the dialog is created right here, so any setter can be called
     * straight after construction.
     */
    public CustomDialogBuilder(Context context) {
        this.context = context;
        initView();
    }
    
    /**
     * Every view looked up below is used by later setters without null checks, so the layout must
     * contain each of these ids.
     */
    private CustomDialogBuilder initView() {
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.ddialog, null);

		// The dimension is truncated to whole pixels; updateContentPadding uses it where the title
		// or buttons are hidden.
		padding = (int)context.getResources().getDimension(R.dimen.activity_vertical_margin);

    	dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        // By default a tap outside cancels the dialog, which goes through the cancel wrapper
        // below.
        dialog.setCanceledOnTouchOutside(true);

        titleView = (TextView)dialogView.findViewById(R.id.title);
        buttonsLayout = (ViewGroup)dialogView.findViewById(R.id.lay_buttons);
        positiveButton = (Button)dialogView.findViewById(R.id.bPositive);
        negativeButton = (Button)dialogView.findViewById(R.id.bNegative);
        positiveMoreButton = (Button)dialogView.findViewById(R.id.bPositiveMore);
        negativeMoreButton = (Button)dialogView.findViewById(R.id.bNegativeMore);
        scrollView = (ScrollView)dialogView.findViewById(R.id.sv_content_scrollable);
        contentTextView = (TextView)dialogView.findViewById(R.id.content_scrollable_tv);
        listView = (ListView)dialogView.findViewById(R.id.list);

    	positiveButton.setOnClickListener(this);
    	negativeButton.setOnClickListener(this);
    	positiveMoreButton.setOnClickListener(this);
    	negativeMoreButton.setOnClickListener(this);
        // This wrapper is installed once, so setOnCancelListener only swaps the stored listener.
        // The keyboard is hidden before the user listener runs.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {    	
	    	public void onCancel(DialogInterface dialog) {
				onDialogClosed();
				if (cancelListener!=null) cancelListener.onCancel(dialog);
	    	}
        });
        
        // Before Lollipop a background drawable is needed so that setBackground can tint it with a
        // color filter instead of replacing it.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
        	dialogView.setBackgroundResource(R.drawable.ddialog_back);
        }
         // light and dark background
        int backgroundColorId = ThemeColors.isLightForeground
                ? R.color._background_dark
                : R.color._background_light;
        // The background is chosen against the foreground, so a light foreground gets the dark
        // background and the other way round.
        setBackground(ContextCompat.getColor(context, backgroundColorId));
        return this;
    }
    
    /**
     * On older versions this relies on the drawable set in initView. SRC_IN keeps that drawable's
     * shape and fills it with the color.
     */
    public void setBackground(int color) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		dialogView.setBackgroundColor(color);
    	} else {
    		dialogView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    // ****************************************
    //               T I T L E
    
    public CustomDialogBuilder setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(View.VISIBLE);
        updateContentPadding();
        return this;
    }

    public CustomDialogBuilder setTitle(String title) {
    	titleView.setText(title);
    	titleView.setVisibility(View.VISIBLE);
    	updateContentPadding();
		return this;
    }

    /**
     * Top padding is zero when the title shows, bottom padding is zero when the button row shows.
     * For example, with a title but no buttons the text gets top 0 and bottom padding.
     */
    private void updateContentPadding() {
		contentTextView.setPadding(contentTextView.getPaddingLeft(),
					titleView.getVisibility()==View.VISIBLE ? 0 : padding,
					contentTextView.getPaddingRight(),
					buttonsLayout.getVisibility()==View.VISIBLE ? 0 : padding);
    }
    
    // ****************************************
    //               M E S S A G E

    public CustomDialogBuilder setMessage(int resId) {
    	contentTextView.setText(resId);
    	return showContent();
    }
    
    public CustomDialogBuilder setMessage(String txt) {
    	contentTextView.setText(txt);
    	return showContent();
    }

    // spanned can have links
    public CustomDialogBuilder setMessage(Spanned spannableText, boolean canHaveLinks) {
    	contentTextView.setText(spannableText);
    	if (canHaveLinks) contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    	return showContent();
    }
    
    /**
     * The text's parent is made visible too, since the text view sits inside the scroll view.
     */
    private CustomDialogBuilder showContent() {
    	contentTextView.setVisibility(View.VISIBLE);
        ((View)contentTextView.getParent()).setVisibility(View.VISIBLE);
    	updateContentPadding();
    	return this;
    }
    
    /**
     * Changes only the text styling: centred, a line spacing multiplier of 1.2 and a size of 15sp.
     */
    public CustomDialogBuilder centerMessage() {
    	contentTextView.setGravity(Gravity.CENTER);
    	contentTextView.setLineSpacing(0, 1.2f);
    	contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    	return this;
    }
    
    /**
     * ScrollView holds a single child, so the message text view is taken out before the given view
     * is added.
     */
    public CustomDialogBuilder setCustomView(View view) {
    	scrollView.removeView(contentTextView);
    	scrollView.addView(view);
    	scrollView.setVisibility(View.VISIBLE);
    	return this;
    }
    
    // align-h: Gravity.LEFT, CENTER_HORIZONTAL, RIGHT
    public CustomDialogBuilder setGravity (int gravity) {
    	// Sets the gravity on the window's layout attributes, which moves the whole dialog window
    	// rather than its content.
    	WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();    	
    	wmlp.gravity = gravity;
    	dialog.getWindow().setAttributes(wmlp);    	
    	return this;
    }
    
    // *******************************************
	//                    L I S T
    // make list visible and listen to item clicks
    private void showList() {
    	// The item listener is this object, so onItemClick can dismiss or track checks before or
    	// after calling the user listener.
    	listView.setVisibility(View.VISIBLE);
    	listView.setOnItemClickListener(this);
    }
    
    /**
     * Single choice list, shows a check only if selectedIndex > -1;
     * closes the dialog after OnItemClickListener is called.
     */
    public CustomDialogBuilder setSingleChoiceItems (final CharSequence[] items,
    													final AdapterView.OnItemClickListener listener,
    														int selectedIndex) {
    	// With selectedIndex -1 rows use the plain list item and show no check. With 2 they use
    	// the check layout and row 2 starts checked. The dialog is dismissed in onItemClick.
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<CharSequence> adapt = new ArrayAdapter<CharSequence>(context, (selectedIndex>-1 ? R.layout.item_single_choice_start : android.R.layout.simple_list_item_1), items);
        listView.setAdapter(adapt);
        if (selectedIndex>-1) {
        	listView.setItemChecked(selectedIndex, true);
        }
        itemClickListener = listener;
        showList();
        return this;
    }
    
    // disable some items
    public void disableItems(int... indexes) {
    	// Indexes address the list's current child views, so they only apply once the rows have
    	// been laid out. A null array does nothing.
    	if (indexes!=null)
    	for (int i=0; i<indexes.length; i++) {
    		View lt = listView.getChildAt(indexes[i]);
    		lt.setEnabled(false);
    		lt.setOnClickListener(null);
    		lt.setOnLongClickListener(null);
    	}
    }
    
    public CustomDialogBuilder setMultiChoiceItems (final CharSequence[] items,
														// null - none are checked, otherwise checked items ids
													List<Integer> preChecked) {
    	// checkedStates is rebuilt to match the items. For example, 3 items with preChecked [0, 2]
    	// give {true, false, true}, and the same rows are checked in the list.
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	ArrayAdapter<CharSequence> adapt = new ArrayAdapter<CharSequence>(context, R.layout.item_multi_choice_start, items);
    	listView.setAdapter(adapt);
    	checkedStates = new boolean[items.length];
    	Arrays.fill(checkedStates, false);
    	if (preChecked!=null)
    	for (int i : preChecked) {
    		listView.setItemChecked(i, true);
    		checkedStates[i] = true;
    	}
		showList();
    	return this;
    }

    /**
     * Plain value holder for one row of setCustomMultiChoiceItems.
     */
    public static class TwoLineItem {
    	public String title;
    	public String subtitle;
    	public TwoLineItem (final String title, final String subtitle) {
    		this.title = title;
    		this.subtitle = subtitle;
    	}
    }
    
    /**
     * Multi choice list of two-line items: title and subtitle.
     */
    public CustomDialogBuilder setCustomMultiChoiceItems (final List<TwoLineItem> itemList,
    														// null - none are checked, otherwise checked items ids
															List<Integer> preChecked) {
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	
    	// The base adapter first writes into imltv1 through toString; getView then overwrites both
    	// text views with the item's title and subtitle.
    	ArrayAdapter<TwoLineItem> adapt = new ArrayAdapter<TwoLineItem>(
    		context, R.layout.item_multi_choise_2, R.id.imltv1, itemList) {
    		
    		@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
            	View rowView = super.getView(position, convertView, parent);

            	// Get title and subtitle
            	TextView txtTitle = (TextView) rowView.findViewById(R.id.imltv1);
            	TextView txtSubtitle = (TextView) rowView.findViewById(R.id.imltv2);
            	TwoLineItem tli = itemList.get(position);
                txtTitle.setText(tli.title);
                txtSubtitle.setText(tli.subtitle);
                
                return rowView;
            }    		
    	};
        
    	listView.setAdapter(adapt);
    	// Same bookkeeping as setMultiChoiceItems: preChecked indexes must fall within the list
    	// size.
    	checkedStates = new boolean[itemList.size()];
    	Arrays.fill(checkedStates, false);
    	if (preChecked!=null)
    	for (int i : preChecked) {
    		listView.setItemChecked(i, true);
    		checkedStates[i] = true;
    	}
    	showList();
    	return this;
    }
    
    /**
     * The callback is only called from onClick while the list is in multiple-choice mode, and it
     * receives the shared checkedStates array.
     */
    public CustomDialogBuilder setMultiChoiceConfirm (int stringId, MultiChoiceListener callback) {
    	choiceCallback = callback;
    	return applyButton(positiveButton, stringId);
    }
    
	// *******************************************
	//                B U T T O N S
  
    public Button getPositiveButton() {
    	return positiveButton;
    }
    
    public Button getNegativeButton() {
    	return negativeButton;
    }
    
    public void hidePositiveButton() {
    	positiveButton.setVisibility(View.GONE);
    }
    
    public void setNegativeButtonText(int strId) {
    	negativeButton.setText(strId);
    }
    
    public CustomDialogBuilder setPositiveButton(int stringId, final View.OnClickListener listener) {
    	positiveClickListener = listener;
    	return applyButton(positiveButton, stringId);
    }
    
    public CustomDialogBuilder setNegativeButton(int stringId, final View.OnClickListener listener) {
    	negativeClickListener = listener;
    	return applyButton(negativeButton, stringId);
    }

    // shows the button container and the button
    private CustomDialogBuilder applyButton(Button button, int stringId) {
    	// A stringId of 0 or less keeps the text from the layout. Padding is recomputed because
    	// the button row is now visible.
    	buttonsLayout.setVisibility(View.VISIBLE);
    	button.setVisibility(View.VISIBLE);
    	if (stringId>0) button.setText(stringId);
    	updateContentPadding();
    	return this;
    }
    
    public CustomDialogBuilder setPositiveMoreButton(int stringId, final View.OnClickListener listener) {
    	positiveMoreClickListener = listener;
    	return applyButton(positiveMoreButton, stringId);
    }    
    
    // true makes the dialog not cancelable
    public CustomDialogBuilder setNotCancelable(boolean notCancelable) {
    	// Both outside taps and the back key are switched together, so true leaves only the
    	// buttons to close the dialog.
    	dialog.setCanceledOnTouchOutside(!notCancelable);
    	dialog.setCancelable(!notCancelable);
    	return this;
    }
    
    // hides the buttons for the given time after the dialog is shown
    public CustomDialogBuilder setButtonDelay (long millis) {
    	buttonDelayMillis = millis;
    	return this;
    }
    
    private void delayShowButtons() {
    	// INVISIBLE keeps the row's space, so the dialog does not change size when the buttons
    	// appear. The Handler posts to the calling thread's looper.
    	if (buttonDelayMillis>=1) {
	    	buttonsLayout.setVisibility(View.INVISIBLE);
	    	new Handler().postDelayed(new Runnable() {
					public void run() {
						if (buttonsLayout != null)
							buttonsLayout.setVisibility(View.VISIBLE);
					}
	    			}, buttonDelayMillis);
    	}
    }

    
    /**
     * User can filter positive button click, for instance check some condition in input parameters.
     */
    public interface ClickFilter {
    	public boolean shouldDismiss (View clickSource);
    }
    
    public CustomDialogBuilder setPositiveButtonWithFilter(int strId, ClickFilter clickFilter) {
    	// The filter is consulted in onClick only when no positive click listener is set.
    	this.clickFilter = clickFilter;
    	return applyButton(positiveButton, strId);    	
    }

    /**
     * Flags are set before the listeners run and before dismiss, so the dismiss listener can see
     * them. A filter returning false is the only path that returns before dismiss and keeps the
     * dialog open. Every other path dismisses the dialog and hides the keyboard.
     */
    @Override
    public void onClick(View v) {
    	// positive callback are called first, the dismissed
    	switch (v.getId()) {
    	case R.id.bPositive:
    		positiveClicked = true; // callback first, dismiss later
    		if (positiveClickListener != null) positiveClickListener.onClick(v);
    		else
    		if (clickFilter !=null) {
    			if (!clickFilter.shouldDismiss(v)) return;
    		}
    		// Runs after the listener or filter, so it sees the check states as tracked by
    		// onItemClick.
    		if (listView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE && choiceCallback!=null)
    			choiceCallback.onConfirm(checkedStates);    				
    		break;
    	case R.id.bNegative:
    		negativeClicked = true;
    		if (negativeClickListener != null) negativeClickListener.onClick(v);
    		break;
    	case R.id.bPositiveMore:
    		positiveClicked = true;
	    	if (positiveMoreClickListener != null) positiveMoreClickListener.onClick(v);
	    	break;
    	case R.id.bNegativeMore:
	    	if (negativeMoreClickListener != null) negativeMoreClickListener.onClick(v);
	    	break;
    	}    	
    	dialog.dismiss();
		onDialogClosed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The user listener runs first. In multiple mode the state is copied afterwards from the
    	// list, which has already toggled the row.
    	if (itemClickListener!=null) {
    		itemClickListener.onItemClick(parent, view, position, id);
    	}
    	if (listView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE) {
    		checkedStates[position] = listView.isItemChecked(position);
    	} else {
    		// Single choice closes the dialog right after the selection unless keepOnItemClick is
    		// set.
    		if (!keepOnItemClick) dialog.dismiss();
    	}
    }

    // dialog listener
    public CustomDialogBuilder setOnShowListener (DialogInterface.OnShowListener listener) {
        dialog.setOnShowListener(listener);
        return this;
    }

    // dialog can only be canceled, none of buttons are called back
    public CustomDialogBuilder setOnCancelListener (DialogInterface.OnCancelListener listener) {
    	// Called from the cancel wrapper set up in initView, after the keyboard has been hidden.
    	cancelListener = listener;
        return this;
    }

	// On Cancel also is called
    public CustomDialogBuilder setOnDismissListener (Runnable dismissRunnable,
    													boolean skipOnDismissOnPositiveClicked) {
    	// A null runnable leaves any earlier dismiss listener in place. With the skip flag true,
    	// the runnable does not run once a positive or left positive click has happened. Otherwise
    	// it runs on every dismiss, including cancels.
    	if (dismissRunnable!=null) {
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		public void onDismiss (DialogInterface arg0) {
        			if (!skipOnDismissOnPositiveClicked || !positiveClicked) {
    	    			dismissRunnable.run();
        			}
        		}
        	});
    	}
        return this;
    }
    
    private void onDialogClosed() {
		// The keyboard can only be hidden through an Activity, so for other contexts nothing
		// happens.
		if (context instanceof Activity) {
			KeyboardUtils.hideKeyboard((Activity)context);
		}
    }
    
    public CustomDialogBuilder show() {
        return showDialog(false, -1);
    }
    
    /**
     * @param createUnlockDialog - show the dialog as a system alert window
     * @param backgroundColor - not used
     */
    public CustomDialogBuilder showDialog(boolean createUnlockDialog, int backgroundColor) {
        if (dialog!= null) {
            if (createUnlockDialog) {
                // The window type must be set before show(), since the window is added with its
                // type at that point.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            dialog.show();
            // Runs after show() so the hidden row only counts from the moment the dialog appears.
            delayShowButtons();
        }
        return this;
    }

	public void dismiss () {
		dialog.dismiss();
	}
	
	// work within AlertDialog
	public CustomDialogBuilder setLightBackground() {
		// Sets a fixed color on all SDK levels and replaces whatever setBackground applied.
		dialogView.setBackgroundColor(0x77B71C1C);
		return this;
	}
	public CustomDialogBuilder setDarkBackground() {
		dialogView.setBackgroundColor(0x7701579B);
		return this;
	}
	
	public static CustomDialogBuilder createGotItDialog(Context context, int strId, View.OnClickListener listener) {
		return createGotItDialog(context,context.getString(strId),listener);
	}
	
	/**
	 * Centred message, a single positive button whose listener runs before dismissal, and the dark
	 * background. The caller still has to call show().
	 */
	public static CustomDialogBuilder createGotItDialog(Context context, String txt, View.OnClickListener listener) {
        return new CustomDialogBuilder(context)
        				.setMessage(txt)
        				.centerMessage()
        				.setPositiveButton(R.string.dlg_gotit, listener)
        				.setDarkBackground();
	}
	
	public CustomDialogBuilder setIconChoiceItems(final List<CharSequence> titles, List<Integer> icons, final AdapterView.OnItemClickListener itemClick,
			final int selectedIndex) {
    	// Selection is shown by the adapter's row background rather than by a check. icons must
    	// have at least as many entries as titles, because getView reads iconIds by position.
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        IconChoiceAdapter adapt = new IconChoiceAdapter(context, android.R.layout.simple_list_item_1, titles, icons, selectedIndex);
        listView.setAdapter(adapt);

        itemClickListener = itemClick;
        showList();

        return this;
	}

	public CustomDialogBuilder setDefaultWidth() {
		// A negative ratio becomes 0.4 in setWidthRatio.
		return setWidthRatio(-1f);
	}

	/**
	 * Ratio of the smaller screen side, 0.4 if negative.
	 * The width is at least that ratio and at most 0.93 of the smaller screen side;
	 * in between it fits the widest list item + 16dp left and right.
	 */
	public CustomDialogBuilder setWidthRatio(float widthRatio) {
		// Call this after a list setter, since the list adapter is measured. Example: minSize
		// 1080, density 3, ratio 0.4 and widest row 500 give a minimum of 432, a maximum of 1004
		// and a fit of 96 + 535 = 631, so the width is 631.
		Window w = dialog.getWindow();
		if (w != null) {
			WindowManager.LayoutParams wmlp = w.getAttributes();
			if (widthRatio < 0) widthRatio = 0.4f;

			int minSize = getMinScreenSize(context);

			// minimum width
			wmlp.width = Math.max((int) (minSize * widthRatio),
					// maximum width
					Math.min(
							// measured width + padding
							(int) (getDensity() * 16 * 2) + (int) (1.07f * measureMaxWidth(context, listView.getAdapter())),
							(int) (0.93f * minSize)));

			dialog.getWindow().setAttributes(wmlp);
		}

		return this;
	}

	private static int measureMaxWidth(Context context, Adapter adapter) {
		// Rows are measured in a throwaway FrameLayout with no size limits, reusing the previous
		// row as the convert view. The loop runs from the last row, and an empty adapter returns
		// 0.
		ViewGroup mMeasureParent = new FrameLayout(context);
		int maxWidth = 0;
		View itemView = null;

		final int widthMeasureSpec =
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec =
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int count = adapter.getCount();
		for (int i = count - 1; i >= 0; i--) {
			itemView = adapter.getView(i, itemView, mMeasureParent);

			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			final int itemWidth = itemView.getMeasuredWidth();

			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}

		return maxWidth;
	}

	/**
	 * Minimal screen side be it landscape or portrait.
	 */
	public static int getMinScreenSize (Context context) {
		int minSize;
		// The value is cached in a static after the first call, so it is measured once per
		// process. Taking the smaller side makes it the same in both orientations: 1080 by 1920
		// gives 1080.
		if (cachedMinScreenSize>0) {
			minSize = cachedMinScreenSize;
		} else {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Point screenSize = new Point();
			wm.getDefaultDisplay().getSize(screenSize);
			minSize = Math.min(screenSize.x, screenSize.y);
			cachedMinScreenSize = minSize;
		}
		return minSize;
	}
	/**
	 * 0 means the size has not been measured yet.
	 */
	private static int cachedMinScreenSize = 0;

	private float getDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	// single choice items with icons
	private class IconChoiceAdapter extends ArrayAdapter<CharSequence> {
		
		/**
		 * Copied into a primitive array once so getView can index the icons by position.
		 */
		private int[] iconIds;
		private int selectedIndex;
		
		IconChoiceAdapter(Context context, int resource, List<CharSequence> titles, List<Integer> icons,
				int selItemIndex) {
			super(context, resource, titles);
			iconIds = new int[icons.size()];
			for (int i=0, s=icons.size(); i<s; i++) {
				iconIds[i] = icons.get(i);
			}
			selectedIndex = selItemIndex;
		}
	
		/**
		 * Uses the holder pattern so recycled rows skip the view lookups. The context used is the
		 * dialog's, from the outer class.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CharSequence title = getItem(position);
	
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_icon, null);
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.text.setText(title);
			holder.icon.setImageResource(iconIds[position]);
			
			// Non-selected rows are set explicitly, because a recycled row may still carry the
			// selected background.
			convertView.setBackgroundColor(position == selectedIndex ? 0x77B71C1C : 0x00000000);
			
			return convertView;
		}
	
		// holds item views for reuse
		private class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}

    // *****************************************
    //            A N Y   C O N T E N T
    // ******************************************

	/**
	 * Adds or replaces current content with custom view.
	 */
    private CustomDialogBuilder replaceContent(boolean wrapDialog, View customView,
			int width, int height, int gravity) {
		// With wrapDialog true the whole dialog view is replaced inside its parent. Otherwise the
		// title, scroll and list views are taken out of the dialog view and the button row stays.
		// In both cases the custom view goes first, at index 0.
		ViewGroup dialogRoot; // main dialog layout
		if (wrapDialog) {
	    	dialogRoot = (ViewGroup)dialogView.getParent();
	    	dialogRoot.removeView(dialogView);
		} else {
			dialogRoot = (ViewGroup)dialogView;
	    	dialogRoot.removeView(titleView);
			dialogRoot.removeView(scrollView);
			dialogRoot.removeView(listView);
		}
		dialogRoot.addView(customView, 0);

		// Width and height of -3 or less keep the current size, and -1 and -2 match the platform's
		// MATCH_PARENT and WRAP_CONTENT. For example, width -2, height -3 and gravity -1 change
		// only the width.
		if (width>-3 || height>-3 || gravity>-1) { // -3 and less keep the current size
			ViewGroup.LayoutParams vglp = customView.getLayoutParams();
			if (width>-3) vglp.width = width;
			if (height>-3) vglp.height = height;
			if (gravity>-1) {
				// The cast follows the container: a FrameLayout parent when wrapping, otherwise
				// the dialog view itself must be a LinearLayout.
				if (wrapDialog) ((FrameLayout.LayoutParams)vglp).gravity = gravity; else
				((LinearLayout.LayoutParams)vglp).gravity = gravity;
			}
			customView.setLayoutParams(vglp);
		}
		
		return this;
	}

	/**
	 * Replaces the dialog view inside its parent; gravity expects the parent to be a FrameLayout.
	 */
	public CustomDialogBuilder setCustomView(View view, int width, int height, int gravity) {
		return replaceContent(true, view, width, height, gravity);
	}

	// clears backgrounds of all parents of the view
	public CustomDialogBuilder clearParentBackgrounds(View fromView) {
		// Starts at fromView's parent, so fromView keeps its own background. The walk ends at a
		// parent that is not a View, or after clearing the topmost View.
		View loop1View = fromView;
		while (loop1View!=null) { // check all parents up to dialog background
			ViewParent vpp = loop1View.getParent();
			if (vpp!=null) {
				try {
					loop1View = (View)vpp;
				} catch (ClassCastException exOnTop) {
					break;
				}
				loop1View.setBackgroundColor(Color.TRANSPARENT);
				if (loop1View.getParent()==null) {
					break; // already viewed top parent
				}
			} else break;
		}
		
		return this;
	}
}
