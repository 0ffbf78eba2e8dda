/*
 * Runs a configuration screen for the home-screen widget, showing a sample widget over the
 * wallpaper while the user picks its background. onCreate seeds four channel fields and three
 * checkboxes from stored preferences. Every seek-bar or checkbox change updates those fields and
 * redraws the sample through updatePreview. Apply packs the fields into preferences, asks
 * WProvider widgets to update and returns the widget id. Cancel only closes the screen.
 */
package com.belsatec.imusic.mp3.player;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.ui.WSeekBar;
import com.belsatec.imusic.mp3.player.widget.WProvider;
import com.belsatec.imusic.mp3.player.widget.WidgetUpdater;

public class ActivityW
    extends AppCompatActivity
    implements
    View.OnClickListener,
    SeekBar.OnSeekBarChangeListener
{
    /**
     * Taken from the launching intent. It stays 0 when there are no extras and becomes
     * INVALID_APPWIDGET_ID when the extras lack the key; it is returned unchanged in the result.
     */
    private int appWidgetId = 0;

    /**
     * Alpha starts at 0 on purpose: onProgressChanged compares against this old value to detect
     * the switch into or out of the transparent mode.
     */
    private int alpha = 0;
    private int red = 0;
    private int green = 0;
    private int blue = 0;

    private View backView;

    private ImageView backgroundImage;

    private View lineTopView, lineBottomView;

    private CheckBox roundCornerCheck, lineTopCheck, lineBottomCheck;

    private ImageButton playButton, prevButton, nextButton;

    private WSeekBar alphaSeekBar, redSeekBar, greenSeekBar, blueSeekBar;

    private Button applyButton, cancelButton;

    public ActivityW()
    {
        super();
    }

    /**
     * Both Apply and Cancel end here, so each leaves with the slide-out-bottom animation.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before setContentView, so the inflated views pick up its styles.
        ThemeColors.refreshTheme(this);
        setTheme(ThemeColors.getThemeStyle());
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try
        {
            // The wallpaper becomes the window background, so the sample widget is seen as on the
            // home screen; any failure is swallowed and the theme background stays.
            window.setBackgroundDrawable(WallpaperManager.getInstance(this).getDrawable());
        }
        catch (Throwable ignored)
        {
        }

        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_w);
        Bundle bd = getIntent().getExtras();
        if (bd != null)
        {
            appWidgetId = bd.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        backView = findViewById(R.id.wi_back);
        backgroundImage = ((ImageView) findViewById(R.id.widget_background_image));
        lineTopView = findViewById(R.id.wi_line_t);
        lineBottomView = findViewById(R.id.wi_line_b);
        playButton = ((ImageButton) findViewById(R.id.wi_btn_play));
        prevButton = ((ImageButton) findViewById(R.id.wi_btn_prev));
        nextButton = ((ImageButton) findViewById(R.id.wi_btn_next));

        // The sample starts with no background; updatePreview paints the real one once the alpha
        // bar is seeded at the end of onCreate.
        clearBackground();
        ((ImageView) findViewById(R.id.wi_art)).setImageResource(R.mipmap.ic_1_3_3);

        findViewById(R.id.lay_buttons).setVisibility(View.VISIBLE);

        applyButton = (Button) findViewById(R.id.bPositive);
        cancelButton = (Button) findViewById(R.id.bNegative);
        applyButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        applyButton.setText(R.string.dlg_apply);

        // The first child of lay_w is the sample widget layout, centred in its frame.
        FrameLayout tpl = ((FrameLayout) ((ViewGroup) findViewById(R.id.lay_w)).getChildAt(0));
        ((FrameLayout.LayoutParams) tpl.getLayoutParams()).gravity = Gravity.CENTER;

        ((TextView) tpl.findViewById(R.id.wi_label_title)).setText(R.string.wi_demo_line_1);
        ((TextView) tpl.findViewById(R.id.wi_label_artist)).setText(getString(R.string.hint_artist));
        ((TextView) tpl.findViewById(R.id.wi_label_album)).setText(getString(R.string.hint_album));

        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        alphaSeekBar = (WSeekBar) findViewById(R.id.wc_back_o);
        redSeekBar = (WSeekBar) findViewById(R.id.wc_back_r);
        greenSeekBar = (WSeekBar) findViewById(R.id.wc_back_g);
        blueSeekBar = (WSeekBar) findViewById(R.id.wc_back_b);

        alphaSeekBar.setFilterColor(0xFFAAAAAA);
        redSeekBar.setFilterColor(0xFFFF4444);
       greenSeekBar.setFilterColor(0xFF99CC00);
        blueSeekBar.setFilterColor(0xFF33B5E5);

        roundCornerCheck = ((CheckBox) findViewById(R.id.w_round_corner));
        lineTopCheck = ((CheckBox) findViewById(R.id.w_line_top));
        lineBottomCheck = ((CheckBox) findViewById(R.id.w_line_bottom));
        final SharedPreferences prefs = Settings2.getPrefs(this);
        int color = WProvider.readBackgroundColor(prefs);

        // Splits the stored ARGB int, e.g. 0x80FF8000 gives red 255, green 128, blue 0; alpha
        // (0x80 = 128) is applied last, below.
        red = (color >> 16) & 0xFF;
        redSeekBar.setProgress(red);
        green = (color >> 8) & 0xFF;
        greenSeekBar.setProgress(green);
        blue = color & 0xFF;
        blueSeekBar.setProgress(blue);

        // Flags are stored as ints, and any value above 0 means on.
        if (WProvider.readRoundedCorners(prefs) > 0)
        {
            roundCornerCheck.setChecked(true);
        }
        if (WProvider.readTopLineVisible(prefs) > 0)
        {
            lineTopCheck.setChecked(true);
        }
        if (WProvider.readBottomLineVisible(prefs) > 0)
        {
            lineBottomCheck.setChecked(true);
        }

        // Listeners are attached only after seeding, so the setProgress and setChecked calls above
        // do not redraw the half-initialised sample.
        alphaSeekBar.setOnSeekBarChangeListener(this);
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);

        final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updatePreview();
            }
        };
        roundCornerCheck.setOnCheckedChangeListener(changeListener);
        lineTopCheck.setOnCheckedChangeListener(changeListener);
        lineBottomCheck.setOnCheckedChangeListener(changeListener);

        // Move away from the stored alpha first so the toggle logic in onProgressChanged runs
        alphaSeekBar.setProgress(1);
        // With stored alpha 128, the two calls go 0→1, which runs the non-zero branch, then 1→128.
        // With stored alpha 0 they go 0→1 and then 1→0, so the transparent-mode setup runs too.
        alphaSeekBar.setProgress(color >>> 24);
    }

    /**
     * Settings are written before the update broadcast, so the widgets are refreshed from the new
     * values. RESULT_OK with the id completes the widget configuration.
     */
    private void applyAndFinish()
    {
        saveSettings();
        WidgetUpdater.sendUpdateBroadcast(this, AppWidgetManager.getInstance(this), WProvider.class);

        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void saveSettings()
    {
        // Writes keys that onCreate reads back through WProvider; the checkboxes are saved as 1 or
        // 0 to match the "> 0" tests there.
        Settings2.edit2(this)
                .putInt("wi_c_back", Color.argb(alpha, red, green, blue))
                .putInt("wi_rounded", roundCornerCheck.isChecked() ? 1 : 0)
                .putInt("wi_line_top", lineTopCheck.isChecked() ? 1 : 0)
                .putInt("wi_line_bottom", lineBottomCheck.isChecked() ? 1 : 0)
                .apply();
    }

    @Override
    public void onClick(View v)
    {
        // Only the Apply and Cancel buttons have this listener attached.
        switch (v.getId())
        {
            case R.id.bPositive:
                applyAndFinish();
                break;
            case R.id.bNegative:
                finish();
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Runs only when alpha crosses zero, as in 0→50 or 50→0, but not 50→80. Alpha 0 is
        // transparent mode: the line options are enabled, while rounded corners and the colour
        // bars are disabled.
        if (seekBar == alphaSeekBar && alpha != progress)
        {
            if (alpha == 0 || progress == 0)
            {
                boolean isZero = progress == 0;
                // The same button background is set in both directions: the theme's borderless
                // ripple on API 21+, plain transparent before that.
                if (Build.VERSION.SDK_INT >= 21)
                {
                    TypedValue o = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, o, true);
                    int res = o.resourceId;
                    playButton.setBackground(getDrawable(res));
                    prevButton.setBackground(getDrawable(res));
                    nextButton.setBackground(getDrawable(res));
                }
                else
                {
                    playButton.setBackgroundColor(Color.TRANSPARENT);
                    prevButton.setBackgroundColor(Color.TRANSPARENT);
                    nextButton.setBackgroundColor(Color.TRANSPARENT);
                }
                // The lines are made visible here; the updatePreview call below then hides any
                // whose checkbox is off.
                lineTopView.setVisibility(isZero ? View.VISIBLE : View.GONE);
                lineBottomView.setVisibility(isZero ? View.VISIBLE : View.GONE);
                roundCornerCheck.setEnabled(!isZero);
                lineTopCheck.setEnabled(isZero);
                lineBottomCheck.setEnabled(isZero);
                redSeekBar.setEnabled(!isZero);
                greenSeekBar.setEnabled(!isZero);
                blueSeekBar.setEnabled(!isZero);

            }
        }

        // The fields are updated after the crossing check, because that check needs the previous
        // alpha.
        switch (seekBar.getId())
        {
            case R.id.wc_back_o:
                alpha = progress;
                break;
            case R.id.wc_back_r:
                red = progress;
                break;
            case R.id.wc_back_g:
                green = progress;
                break;
            case R.id.wc_back_b:
                blue = progress;
                break;
            default:
                break;
        }
        // Called for programmatic changes as well, such as the seeding in onCreate.
        updatePreview();
    }

    private void clearBackground()
    {
        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
        {
            backView.setBackground(null);
        }
        else
        {
            backView.setBackgroundDrawable(null);
        }
    }

    /**
     * Picks one of three renderings from alpha and the rounded flag. Alpha 0 shows no background.
     * Rounded shows the tinted background image at the given alpha. Otherwise backView gets a flat
     * colour, e.g. alpha 128 with rgb (255,0,0) gives 0x80FF0000.
     */
    private void updatePreview()
    {
        final boolean roundedCorners = roundCornerCheck.isChecked();

        if (alpha == 0)
        {
            clearBackground();
            backgroundImage.setVisibility(View.GONE);
        }
        else if (roundedCorners)
        {
            clearBackground();
            backgroundImage.setVisibility(View.VISIBLE);
            // The tint is opaque; the transparency is applied separately as the image alpha.
            int rgb = Color.rgb(red, green, blue);
            backgroundImage.setColorFilter(rgb);
            if (Build.VERSION.SDK_INT >= 16)
            {
                backgroundImage.setImageAlpha(alpha);
            }
            else
            {
                backgroundImage.setAlpha(alpha);
            }
        }
        else
        {
            backgroundImage.setVisibility(View.GONE);
            backView.setBackgroundColor(Color.argb(alpha, red, green, blue));
        }

        // Separator lines are shown only in transparent mode and only when their checkbox is
        // ticked.
        lineTopView.setVisibility(alpha == 0 && lineTopCheck.isChecked() ? View.VISIBLE : View.GONE);
        lineBottomView.setVisibility(alpha == 0 && lineBottomCheck.isChecked() ? View.VISIBLE : View.GONE);
    }
}
