/*
 * Builds a Snackbar by calling its hidden constructor through reflection, using a content layout
 * inflated from the support library's snackbar layout, then sets its text and duration. Any
 * failure in that step returns null, so callers must check the result before showing it.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.annotation.SuppressLint;
import android.support.design.snackbar.ContentViewCallback;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SnackbarContentLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatec.imusic.mp3.player.R;

import java.lang.reflect.Constructor;

public class SnackbarUtils {
	
	public static Snackbar makeSnackbar( ViewGroup parent, int messageRes, int duration ) {
		return makeSnackbar( parent, parent.getContext().getString( messageRes ), duration );
	}

	@SuppressLint("RestrictedApi")
	public static Snackbar makeSnackbar( ViewGroup parent, String message, int duration ) {
		Snackbar snackbar = null;

		try {
			Constructor<Snackbar> cs = Snackbar.class.getDeclaredConstructor( ViewGroup.class, View.class, ContentViewCallback.class );
			cs.setAccessible( true );

			LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
			SnackbarContentLayout contentLayout = (SnackbarContentLayout) inflater.inflate( R.layout.design_layout_snackbar_include, parent, false);
			// The inflated layout acts as both the content view and its content view callback.
			snackbar = cs.newInstance( parent, contentLayout, contentLayout );
		} catch (Exception ignored) {}

		if ( snackbar != null ) {
			snackbar.setText( message );

			snackbar.setDuration( duration );
		}

		return snackbar;
	}

}
