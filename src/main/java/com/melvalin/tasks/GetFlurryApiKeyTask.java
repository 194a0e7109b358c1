/*
 * Fetches a dealer's API key from MelvaLinService in the background and hands the key string, or
 * any MelvaLinException raised, to a listener on the UI thread. doInBackground and onPostExecute
 * communicate through mException. Both methods treat a null listener as a reason to do nothing.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.melvalin.dealer.Dealer;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.Logger;
import com.melvalin.webservice.MelvaLinService;

public class GetFlurryApiKeyTask extends AsyncTask<Dealer, Void, String> {
    private static final String TAG = GetFlurryApiKeyTask.class.getSimpleName();

    public interface OnFlurryKeyDownloadListener {
        public void onFlurryKeyDownloaded(String result);
        public void onFlurryKeyDownloadError(MelvaLinException melvaLinException);
    }

    private Context mContext;
    private OnFlurryKeyDownloadListener mListener;
    private MelvaLinException mException = null;

    public GetFlurryApiKeyTask(Context ctx, OnFlurryKeyDownloadListener listener) {
        mContext = ctx;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Dealer... dealer) {
        String result = null;
        // With no listener the service is never called, because nobody could receive the key. The
        // task then returns null.
        if (!isCancelled() && mListener != null) {
            Logger.logDebug(TAG, "> doInBackground(Dealer) dealer=" + dealer);
            MelvaLinService amtvService = MelvaLinService.create(mContext);

            try {
                // Only dealer[0] is used, so execute needs at least one dealer.
                result = amtvService.getDealerApiKey(mContext, dealer[0]);
            } catch (MelvaLinException e) {
                mException = e;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        Logger.logDebug(TAG, "> onPostExecute(String)");
        // Here only a missing listener stops delivery. When mException was set, the error callback
        // runs instead of passing on the null key.
        if (mListener == null) {
            return;
        }
        if (mException != null) {
            mListener.onFlurryKeyDownloadError(mException);
        } else {
            mListener.onFlurryKeyDownloaded(result);
        }
    }

}
