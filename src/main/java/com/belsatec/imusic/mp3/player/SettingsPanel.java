/*
 * Shows the settings screen as a panel: setupView inflates a layout with a close button, attaches
 * it to the container and places a new SettingsFragment in its fr_container, and onRemoved takes
 * that fragment out again.
 */
package com.belsatec.imusic.mp3.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.belsatec.imusic.mp3.player.ui.panel.Panel;

public class SettingsPanel extends Panel implements View.OnClickListener
{
    private ImageButton closeButton;
    private SettingsFragment settingsFragment;

    @Override
    public void onRemoved()
    {
        try
        {
            // Failures here are ignored, such as a commit after the activity has saved its state.
            activity.getFragmentManager().beginTransaction().remove(settingsFragment).commit();
        }
        catch(Exception e)
        {
        }
    }

    public SettingsPanel(ActivityMain a, ViewGroup container)
    {
        super(a, container);

        setupView();
    }

    public void setupView()
    {
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = li.inflate(R.layout.fr_settings, null);

        closeButton = (ImageButton)rootView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        // The view is attached before the fragment transaction, so fr_container is in the
        // hierarchy when the fragment is placed.
        container.addView(rootView);

        settingsFragment = new SettingsFragment();
        activity.getFragmentManager().beginTransaction().replace(R.id.fr_container, settingsFragment).commit();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btnClose:
                dismiss();
                break;
        }
    }
}
