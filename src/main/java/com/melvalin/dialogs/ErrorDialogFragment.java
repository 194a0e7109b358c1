/*
 * Shows a message with a single OK button. On OK it finishes the hosting activity when the
 * closeApp flag given to newInstance is true. Message and flag are kept in the fragment arguments,
 * so they outlive recreation of the fragment.
 */
package com.melvalin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows an error message; closes the app on OK when asked to.
 */
public class ErrorDialogFragment extends DialogFragment {

    public static final String TAG = ErrorDialogFragment.class.getSimpleName();

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CLOSE_APP = "closeApp";

    public static ErrorDialogFragment newInstance(String message, boolean closeApp) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_CLOSE_APP, closeApp);
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flag is read once into a final local that the click listener captures; when it is
        // false, OK only dismisses the dialog.
        final boolean closeApp = getArguments().getBoolean(ARG_CLOSE_APP);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (closeApp) {
                            getActivity().finish();
                        }
                    }
                })
                .create();
    }
}
