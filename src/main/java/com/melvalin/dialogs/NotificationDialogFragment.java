/*
 * Shows a notification's title with a button to view it. newInstance stores the dealer in the
 * arguments as a Parcelable and the notification as a Serializable, and onCreateDialog reads both
 * back. On view, the dialog builds the dealer's notification page URL and passes it, together with
 * the notification, to the hosting activity through OnNotificationSelectedListener.
 */
package com.melvalin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melvalin.R;
import com.melvalin.dealer.Dealer;
import com.melvalin.notification.Notification;
import com.melvalin.notification.NotificationUtil;

/**
 * Shows a new notification's title and offers to view it.
 */
public class NotificationDialogFragment extends DialogFragment {

    public static final String TAG = NotificationDialogFragment.class.getSimpleName();

    private static final String ARG_DEALER = "dealer";
    private static final String ARG_NOTIFICATION = "notification";

    /**
     * Implemented by the activity that shows the dialog.
     */
    public interface OnNotificationSelectedListener {
        /**
         * Receives the page URL built from the dealer's id, along with the notification that was
         * shown.
         */
        void onNotificationSelected(String notificationUrl, Notification notification);
    }

    public static NotificationDialogFragment newInstance(Dealer dealer, Notification notification) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEALER, dealer);
        args.putSerializable(ARG_NOTIFICATION, notification);
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dealer dealer = getArguments().getParcelable(ARG_DEALER);
        final Notification notification = (Notification) getArguments().getSerializable(ARG_NOTIFICATION);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(notification.getTitle())
                .setPositiveButton(R.string.view_notification, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Type 0 asks NotificationUtil for the page of a plain notification rather
                        // than a geo one. The dealer id must parse as an int, because
                        // Integer.parseInt throws NumberFormatException otherwise. The activity is
                        // cast to the listener, so it must implement it.
                        String url = NotificationUtil.getNotificationUrl(Integer.parseInt(dealer.getId()), 0);
                        ((OnNotificationSelectedListener) getActivity()).onNotificationSelected(url, notification);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
