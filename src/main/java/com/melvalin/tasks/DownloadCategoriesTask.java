/*
 * Retrieves a dealer's categories from MelvaLinService on a background thread and delivers them to
 * a listener on the UI thread. A failure is caught into mException during doInBackground, and
 * onPostExecute uses that field to pick the error callback, which it also logs. Otherwise the
 * array is passed on unchanged.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.Logger;
import com.melvalin.webservice.MelvaLinService;

public class DownloadCategoriesTask extends AsyncTask<Dealer, Void, Category[]> {
    private static final String TAG = DownloadCategoriesTask.class.getSimpleName();

    public interface OnCategoriesDownloadedListener {
        public void onCategoriesDownloaded(Category[] categories);
        public void onCategoriesDownloadError(MelvaLinException melvaLinException);
    }

    private Context mContext;
    private OnCategoriesDownloadedListener mListener;
    private MelvaLinException mException = null;

    public DownloadCategoriesTask(Context ctx, OnCategoriesDownloadedListener listener) {
        mContext = ctx;
        mListener = listener;
    }

    @Override
    protected Category[] doInBackground(Dealer... dealer) {
        Category[] result = null;

        if (!isCancelled()) {
            MelvaLinService amtvService = MelvaLinService.create(mContext);
            try {
                // Only dealer[0] is read, so execute must be called with at least one dealer.
                result = amtvService.getCategories(mContext, dealer[0]);
            } catch (MelvaLinException e) {
                mException = e;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Category[] result) {
        if (!isCancelled() && mListener != null) {
            // The listener hears about the error before it is logged. On the success path, a null
            // array from the service would be handed to onCategoriesDownloaded as is.
            if (mException != null) {
                mListener.onCategoriesDownloadError(mException);
                Logger.logException(TAG, "Error downloading categories", mException);
            } else {
                mListener.onCategoriesDownloaded(result);
            }
        }
    }
}
