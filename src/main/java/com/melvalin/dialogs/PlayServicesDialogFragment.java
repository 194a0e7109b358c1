/*
 * Wraps the error dialog that GooglePlayServicesUtil builds for a Play services error code in a
 * DialogFragment, so the fragment manager shows and restores it. The error code travels in the
 * fragment arguments.
 */
package com.melvalin.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Shows Google Play services' own dialog for the error it reported.
 */
public class PlayServicesDialogFragment extends DialogFragment {

    public static final String TAG = PlayServicesDialogFragment.class.getSimpleName();

    private static final String ARG_ERROR_CODE = "errorCode";
    /**
     * The request code that the Play services dialog uses when it starts a resolution activity for
     * a result.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    public static PlayServicesDialogFragment newInstance(int errorCode) {
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_CODE, errorCode);
        PlayServicesDialogFragment fragment = new PlayServicesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return GooglePlayServicesUtil.getErrorDialog(getArguments().getInt(ARG_ERROR_CODE), getActivity(),
                REQUEST_RESOLVE_ERROR);
    }
}
