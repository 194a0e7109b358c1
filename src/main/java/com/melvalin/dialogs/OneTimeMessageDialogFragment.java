package com.melvalin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.melvalin.R;

/**
 * Shows the message of this build once, on the first run or after an update.
 */
public class OneTimeMessageDialogFragment extends DialogFragment {

    public static final String TAG = OneTimeMessageDialogFragment.class.getSimpleName();

    public static OneTimeMessageDialogFragment newInstance() {
        return new OneTimeMessageDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.one_time_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
