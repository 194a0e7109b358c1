/*
 * Downloads a dealer's background image on a background thread and reports it to a listener on the
 * UI thread. doInBackground catches any MelvaLinException into mException instead of letting it
 * escape. onPostExecute then reads that field to choose between the error and success callbacks,
 * so the two methods share state through the task instance. As with any AsyncTask, each instance
 * can be executed only once, so this field never needs resetting.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.melvalin.dealer.Dealer;
import com.melvalin.util.MelvaLinException;
import com.melvalin.webservice.MelvaLinService;

public class DownloadBackgroundImageTask extends AsyncTask<Dealer, Void, BitmapDrawable> {
    private static final String TAG = DownloadBackgroundImageTask.class.getSimpleName();

    /**
     * List of available callbacks.
     */
    public interface OnDownloadBackgroundImageTaskListener {
        /**
         * Callback used to notify the caller when an error has occurred.
         */
        public void onBackgroundImageDownloadError(MelvaLinException melvaLinException);

        /**
         * Callback used to notify the caller when the background image has been downloaded.
         */
        public void onBackgroundImageDownloaded(BitmapDrawable bitmapDrawable);
    }

    private Context mContext;

    private OnDownloadBackgroundImageTaskListener mListener;

    /**
     * Stays null unless the download throws. A non-null value makes onPostExecute report an error
     * instead of delivering the result.
     */
    private MelvaLinException mException = null;

    /**
     * Constructor
     *
     * @param ctx
     * @param listener
     */
    public DownloadBackgroundImageTask(Context ctx, OnDownloadBackgroundImageTaskListener listener) {
        mContext = ctx;
        mListener = listener;
    }

    @Override
    protected BitmapDrawable doInBackground(Dealer... dealer) {
        BitmapDrawable bitmap = null;

        if (!isCancelled()) {
            // execute must be given at least one dealer. Only dealer[0] is used and any further
            // dealers are ignored.
            Dealer currentDealer = dealer[0];
            MelvaLinService amtvService = MelvaLinService.create(mContext);
            try {
                bitmap = amtvService.getBackground(mContext, currentDealer);
            } catch (MelvaLinException e) {
                mException = e;
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(BitmapDrawable result) {
        if (!isCancelled() && mListener != null) {
            // The exception takes precedence. Without one, the result is forwarded as is, even if
            // the service returned null.
            if (mException != null) {
                mListener.onBackgroundImageDownloadError(mException);
            } else {
                mListener.onBackgroundImageDownloaded(result);
            }
        }
    }
}
