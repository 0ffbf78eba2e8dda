/*
 * Subclasses the support TabLayout to give every tab a fixed width of 99dp. It writes the private
 * requested minimum and maximum tab widths after each measure pass, then makes the tab views
 * re-read them. This depends on those private member names in the support library version in use.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DTabLayout extends TabLayout {

    private Field minWidthField;
    private Field maxWidthField;
    private Method updateTabViewsMethod;

    private int tabWidthPx;

    public DTabLayout(Context context) {
        super(context);
        initReflection();
    }

    public DTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReflection();
    }

    public DTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initReflection();
    }

    /**
     * Initialize reflection fields and methods for accessing TabLayout internals.
     */
    private void initReflection() {
        // Failed lookups are swallowed here, and the affected fields stay null.
        try {
            minWidthField = TabLayout.class.getDeclaredField("requestedTabMinWidth");
            minWidthField.setAccessible(true);

            maxWidthField = TabLayout.class.getDeclaredField("requestedTabMaxWidth");
            maxWidthField.setAccessible(true);

            updateTabViewsMethod = TabLayout.class.getDeclaredMethod("updateTabViews", boolean.class);
            updateTabViewsMethod.setAccessible(true);
        } catch (Throwable ignored) {
            // reflection failures are ignored here
        }

        // Converted once at construction; for example, a density of 2 gives 198px.
        tabWidthPx = dpToPx(99);
    }

    private int dpToPx(int dp) {
        float densityFactor = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, so 99dp at density 1.5 (148.5) becomes 149.
        return Math.round(dp * densityFactor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The widths are forced after the default pass and the tabs are then refreshed through
        // updateTabViews(true); the measured width passed along is not used.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // After the default measurement pass, override tab widths
        applyTabWidth(getMeasuredWidth());
        invokeUpdateTabViews();
    }

    /**
     * Sets both min and max requested tab widths via reflection.
     */
    private void applyTabWidth(int ignoredParentWidth) {
        int targetWidth = tabWidthPx;
        try {
            minWidthField.set(this, targetWidth);
            maxWidthField.set(this, targetWidth);
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Calls the internal updateTabViews(true) to refresh the tabs.
     */
    private void invokeUpdateTabViews() {
        try {
            updateTabViewsMethod.invoke(this, true);
        } catch (Throwable ignored) {
        }
    }
}
