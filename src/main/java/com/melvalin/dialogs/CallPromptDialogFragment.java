/*
 * Shows a yes/no dialog asking whether to call a named number. On yes it logs the call through
 * FlurryEvents and opens the phone dialer with the number filled in. Name and number travel in the
 * fragment arguments set by newInstance, so they are still there when the fragment is recreated.
 */
package com.melvalin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvalin.R;
import com.melvalin.analytics.FlurryEvents;

/**
 * Asks whether to call a phone category's number, and opens the dialer on it.
 */
public class CallPromptDialogFragment extends DialogFragment {

    public static final String TAG = CallPromptDialogFragment.class.getSimpleName();

    private static final String ARG_NAME = "name";
    private static final String ARG_NUMBER = "number";

    public static CallPromptDialogFragment newInstance(String name, String number) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_NUMBER, number);
        CallPromptDialogFragment fragment = new CallPromptDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These are final locals so that the click listener can still use them after
        // onCreateDialog has returned.
        final String name = getArguments().getString(ARG_NAME);
        final String number = getArguments().getString(ARG_NUMBER);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.call_prompt, name, number))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logPhoneCall(name, number);
                        // ACTION_DIAL only opens the dialer with the number entered; the user
                        // still has to place the call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
