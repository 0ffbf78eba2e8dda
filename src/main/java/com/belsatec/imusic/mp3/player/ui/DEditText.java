/*
 * An edit text that, once given a watched view, checks that view's height shortly after a back key
 * or a touch and may then call KeyboardUtils.hideKeyboard. It records the watched view's height
 * when the key or touch goes down. On release it posts a task that runs 111 ms later and compares
 * the current height with the recorded one. Without setWatchedView both handlers pass events
 * through unchanged.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;

public class DEditText extends AppCompatEditText {

    private View watchedView = null;
    private Activity activity= null;

    public DEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEditText(Context context) {
        super(context);
    }

    public void setWatchedView(View watchedView) {
        this.watchedView = watchedView;
        // Walks down the ContextWrapper chain until it meets an Activity; if none is found,
        // activity stays null and that is what hideKeyboard receives.
        for (Context c = getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                this.activity = (Activity) c; break;
            }
        }
    }

    private Runnable imeHideTask = null;
    private int preImeHeight;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (watchedView != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    preImeHeight = watchedView.getHeight();
                } else {
                    // The task is built once and reused, and it reads preImeHeight only when it
                    // runs, so a newer key down moves its baseline.
                    if (imeHideTask == null) {
                        imeHideTask = new Runnable() {
                            @Override
                            public void run() {
                                // Hiding is triggered here when the view is taller than at key
                                // down, the opposite test from the touch path below.
                                if (watchedView.getHeight() > preImeHeight) {
                                    KeyboardUtils.hideKeyboard(activity);
                                }
                            }
                        };

                    }
                    postDelayed(imeHideTask,111);
                }
            }
        }
        // Returning false lets the back key go on to its normal handling.
        return false;
    }


    private Runnable touchHideTask = null;
    private int touchDownHeight;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (watchedView != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownHeight = watchedView.getHeight();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (touchHideTask == null) {
                        touchHideTask = new Runnable() {
                            @Override
                            public void run() {
                                if (watchedView.getHeight() < touchDownHeight) {
                                    KeyboardUtils.hideKeyboard(activity);
                                }
                            }
                        };
                    }
                    postDelayed(touchHideTask, 111);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
