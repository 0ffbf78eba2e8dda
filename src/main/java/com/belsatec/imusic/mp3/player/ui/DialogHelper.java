/*
 * Builds the app's about, ad-block and theme-picker dialogs with CustomDialogBuilder, each
 * inflating a layout and wiring its click listeners. The theme picker keeps its working theme
 * mode, color index and highlighted swatch in static fields. Its tab and swatch listeners edit
 * those fields and restyle the open dialog live, and Apply passes them to the activity. Because
 * the fields are static, two pickers open at once would share them. The about dialog uses another
 * static flag so its logo spin starts only once per opening.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

import java.util.Calendar;

public class DialogHelper {
    /**
     * Color being previewed in the theme picker, used as an index into
     * ThemeColors.themeColorValues, so it must stay within that array's bounds.
     */
    private static int colorIndex = -1;
    /**
     * Previewed theme mode: 0 selects the night tab and dark background, 1 selects the day tab and
     * light background.
     */
    private static int themeMode = -1;
    /**
     * Index of the swatch currently highlighted; it is also used as a child position in the swatch
     * group.
     */
    private static int prevColorIndex = -1;

    /**
     * Set once the logo spin has started, so later taps do not stack more animators; it is reset
     * each time the about dialog is built.
     */
    private static boolean iconRotating = false;

    public static void showAboutDialog(final Context context) {
        final int firstYear = 2016;
        String copyrightString = "" + firstYear;


        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // A range joined by an en dash appears only when the clock's year is later than firstYear;
        // in that year, or with an earlier clock, just firstYear is shown.
        if (currentYear > firstYear)
            copyrightString = copyrightString + " \u2013 " + currentYear;

        View aboutLay = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);

        TextView tv1 = (TextView) aboutLay.findViewById(R.id.tv1);
        TextView tv2 = (TextView) aboutLay.findViewById(R.id.tv2);
        Button bEmailMe = (Button) aboutLay.findViewById(R.id.b_email_me);
        TextView tvp = (TextView) aboutLay.findViewById(R.id.tv_privacy_policy);
        Button b1 = (Button) aboutLay.findViewById(R.id.b1);


        final View logoIcon = aboutLay.findViewById(R.id.main_icon);
        iconRotating = false;
        logoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!iconRotating) {
                    // One full turn takes 555 ms and repeats without end; the linear interpolator
                    // keeps the speed even across repeats.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotation", new float[]{0f, 360});
                    anim.setRepeatCount(ObjectAnimator.INFINITE);
                    anim.setStartDelay(0);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(555);
                    anim.start();
                    iconRotating = true;
                }
            }

        });


        tv1.setText(R.string.app_name);


        tv2.setText(Html.fromHtml(context.getString(R.string.app_version, copyrightString, "2017.07.01 beta")));


        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credits open in a second dialog on top of the about dialog and close with their
                // own button.
                new CustomDialogBuilder(context)


                        .setTitle(R.string.credits_button)

                        .setMessage(
                                Html.fromHtml(context.getString(R.string.credits)),

                                true
                        )

                        .setNegativeButton(R.string.dlg_close, null)

                        .show();
            }
        });

        View.OnClickListener emailClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.sendEmail(context, new String[]{"contact@player.example"}, context.getString(R.string.app_name) + " 2017.07.01 beta");
            }
        };


        bEmailMe.setOnClickListener(emailClick);

        TextView tvTranslations = (TextView) aboutLay.findViewById(R.id.thanks_translations);
        tvTranslations.setText(Html.fromHtml(context.getString(R.string._thanks_translations)));

        new CustomDialogBuilder(context)

                .setCustomView(aboutLay)

                .setPositiveButton(R.string.dlg_ok, null)

                .show();

        // The dialog is already shown at this point, but the view is attached to it, so this text
        // still appears.
        tvp.setText(Html.fromHtml(context.getString(R.string.app_privacy_policy)));
        // LinkMovementMethod lets links in the HTML privacy text respond to taps.
        tvp.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns the builder without showing it, so callers can change it before show(). The dialog
     * cannot be cancelled, and its button is delayed by buttonDelayMs.
     */
    public static CustomDialogBuilder createAdBlockDialog(Context context, long buttonDelayMs) {
        View wrapper = LayoutInflater.from(context).inflate(R.layout.bh_lay, null);

        TextView msg = (TextView) wrapper.findViewById(R.id.msg);
        msg.setText(Html.fromHtml(context.getString(R.string.adblock, context.getString(R.string.app_name))));


        return new CustomDialogBuilder(context)

                .setCustomView(wrapper)

                .setPositiveButton(R.string.dlg_gotit, null)
                .setNotCancelable(true)
                .setButtonDelay(buttonDelayMs)

        ;
    }

    public static void showAdBlockDialog(Context context, long buttonDelayMs) {
        createAdBlockDialog(context, buttonDelayMs).show();
    }

    public static void showThemeDialog(final ActivityMain activity) {
        final float dpDensity = activity.getResources().getDisplayMetrics().density;

        final View wrapper = LayoutInflater.from(activity).inflate(R.layout.lay_th, null);
        final Button bThdark = (Button) wrapper.findViewById(R.id.th_night);
        final Button bThlight = (Button) wrapper.findViewById(R.id.th_day);

        // Copies the saved settings. Tabs and swatches edit only these copies, Apply hands them to
        // saveThemeAndRestart, and Cancel leaves Settings2 unchanged.
        themeMode = Settings2.themeMode;
        colorIndex = Settings2.themeIndex;

        final CustomDialogBuilder builder = new CustomDialogBuilder(activity);

        builder

                .setCustomView(wrapper)

                .setPositiveButton(R.string.dlg_apply, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If showPendingDialog() returns true, the theme is not saved and the
                        // activity is not restarted.
                        if (activity.showPendingDialog()) return;
                        activity.saveThemeAndRestart(themeMode, colorIndex);
                    }
                })


                .setNegativeButton(R.string.dlg_cancel, null)

                .show();

        // Until a tab is tapped, Cancel's text color follows the app's current foreground flag.
        // Afterwards it follows the previewed mode: translucent white on dark, translucent black
        // on light.
        builder.getNegativeButton().setTextColor(ThemeColors.isLightForeground ? 0xAAFFFFFF : 0xAA000000);


        View.OnClickListener onTabChange = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newThemeMode = 0;
                int backgroundR = 0;
                Button activeButton = null;
                Button inactiveButton = null;

                // Tapping the tab that is already active leaves both buttons null, so nothing
                // changes. For example, with themeMode 1, tapping night sets mode 0, switches to
                // the dark background and moves the underline to the night button.
                switch (v.getId()) {
                    case R.id.th_night:
                        if (themeMode != 0) {
                            newThemeMode = 0;
                            backgroundR = R.color._background_dark;
                            activeButton = bThdark;
                            inactiveButton = bThlight;
                        }
                        break;

                    case R.id.th_day:
                        if (themeMode != 1) {
                            newThemeMode = 1;
                            backgroundR = R.color._background_light;
                            activeButton = bThlight;
                            inactiveButton = bThdark;
                        }
                        break;
                }

                if (activeButton != null && inactiveButton != null) {
                    themeMode = newThemeMode;

                    builder.getNegativeButton().setTextColor(themeMode == 0 ? 0xAAFFFFFF : 0xAA000000);

                    activeButton.setBackgroundResource(R.drawable.bottom_line);
                    inactiveButton.setBackgroundColor(0);
                    // SRC_IN tints only the underline drawable's shape with the current color.
                    activeButton.getBackground().setColorFilter(ThemeColors.themeColorValues[colorIndex], PorterDuff.Mode.SRC_IN);

                    builder.setBackground(android.support.v4.content.ContextCompat.getColor(v.getContext(), backgroundR));

                }

            }
        };


        bThdark.setOnClickListener(onTabChange);
        bThlight.setOnClickListener(onTabChange);


        if (themeMode == 0) {
            bThdark.setBackgroundResource(R.drawable.bottom_line);
            bThdark.getBackground().setColorFilter(ThemeColors.themeColorValues[colorIndex], PorterDuff.Mode.SRC_IN);
        } else {
            bThlight.setBackgroundResource(R.drawable.bottom_line);
            bThlight.getBackground().setColorFilter(ThemeColors.themeColorValues[colorIndex], PorterDuff.Mode.SRC_IN);
        }

        final ViewGroup group = (ViewGroup) wrapper.findViewById(R.id.th_colors);

        View.OnClickListener onColorClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each swatch's tag is its index in themeColorValues, set when the swatches are
                // built below.
                colorIndex = (Integer) v.getTag();

                int colorPrimary = ThemeColors.themeColorValues[colorIndex];

                builder.getPositiveButton().setTextColor(colorPrimary);
                builder.getNegativeButton().setTextColor(themeMode == 0 ? 0xAAFFFFFF : 0xAA000000);

                ((ThButtonChoose) group.getChildAt(prevColorIndex)).setHighlight(false);
                // The group child at prevColorIndex matches the swatch with that tag only while
                // the group holds nothing but the swatches, added in tag order.
                prevColorIndex = colorIndex;
                ((ThButtonChoose) group.getChildAt(prevColorIndex)).setHighlight(true);

                bThdark.setTextColor(colorPrimary);
                bThlight.setTextColor(colorPrimary);

                // Only the active tab carries the underline drawable, so only its background is
                // retinted.
                if (themeMode == 0)
                    bThdark.getBackground().setColorFilter(ThemeColors.themeColorValues[colorIndex], PorterDuff.Mode.SRC_IN);
                else
                    bThlight.getBackground().setColorFilter(ThemeColors.themeColorValues[colorIndex], PorterDuff.Mode.SRC_IN);
            }
        };

        // Swatches are 48 dp square with 3 dp margins, converted to pixels; at density 2.0 that
        // gives 96 px and 6 px.
        int wh = (int) (dpDensity * 48);

        int margin = (int) (dpDensity * 3);

        // Highlights the saved color rather than an earlier preview; this must be set before any
        // swatch click reads it.
        prevColorIndex = Settings2.themeIndex;

        for (int a = 0; a < ThemeColors.themeColorValues.length; a++) {
            ThButtonChoose button = (ThButtonChoose) View.inflate(activity, R.layout.lay_btn_color, null);

            button.setOnClickListener(onColorClick);

            button.setTag(a);

            button.setColor(ThemeColors.themeColorValues[a]);
            button.setHighlight(a == prevColorIndex);

            group.addView(button);

            // The params are read after addView because the button was inflated without a parent
            // and gets its params from the group; the cast needs the group to supply margin
            // params.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            p.width = p.height = wh;
            p.bottomMargin = p.rightMargin = p.topMargin = p.leftMargin = margin;
        }

    }
}
