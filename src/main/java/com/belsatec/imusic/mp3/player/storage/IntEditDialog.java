/*
 * Shows a modal dialog for entering a number, prefilled with a starting value. The integer is
 * parsed when the user applies it, and the callback runs only if the parsed value differs from the
 * start. The view is inflated from a layout and configured, then handed to the custom dialog
 * builder, which also opens the keyboard once the dialog appears.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.ui.CustomDialogBuilder;

public class IntEditDialog {

    public static void showIntEditDialog(final Activity activity, int title, int hint, final long initValue, final OnIntSetListener listener) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.lay_dialog_textedit, null);
        TextInputLayout inputLayout = view.findViewById(R.id.edit_field_lay);
        final EditText editText = inputLayout.getEditText();
        inputLayout.setHint(activity.getString(hint));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(""+ initValue);
        // Places the cursor after the prefilled digits so that typing appends to them instead of
        // inserting at the start.
        editText.setSelection(editText.getText().length());

        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setTitle(title)
                .setCustomView(view)
                .setNegativeButton(R.string.dlg_cancel, null)
                .setPositiveButton(R.string.dlg_apply, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String s = editText.getText().toString().trim();
                        // An empty or blank field counts as zero, so with initValue 5 a cleared
                        // field reports 0 to the listener.
                        int v = 0;
                        if (!s.isEmpty())
                            try {
                                // Text that does not fit in an int, such as eleven nines, throws
                                // here, and the listener is then not called.
                                v = Integer.parseInt(s);
                            } catch (Exception e) {
                                // ignore
                                return;
                            }

                        // initValue is a long, so v is widened for the comparison. Applying the
                        // unchanged value sends nothing.
                        if (v != initValue)
                            listener.onValueSet(v);
                    }
                })
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        KeyboardUtils.showKeyboard(activity, editText);
                    }
                })
                .show();
    }

    public interface OnIntSetListener {
        void onValueSet(int value);
    }

}
