/*
 * Shows a yes/no dialog in which yes finishes the hosting activity and no only dismisses the
 * dialog. It takes no arguments, so newInstance just builds an empty fragment.
 */
package com.melvalin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melvalin.R;

/**
 * Asks whether to close the app.
 */
public class CloseAppDialogFragment extends DialogFragment {

    public static final String TAG = CloseAppDialogFragment.class.getSimpleName();

    public static CloseAppDialogFragment newInstance() {
        return new CloseAppDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.close_app_prompt)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing the activity that hosts the dialog is what closes the app
                        // here.
                        getActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
