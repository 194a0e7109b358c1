/*
 * Loads the list of dealers through DealerServiceUtil on a background thread and delivers it, or
 * the MelvaLinException it threw, to a listener on the UI thread. The exception travels from
 * doInBackground to onPostExecute in mException, which decides which of the two callbacks runs.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.melvalin.dealer.Dealer;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.DealerServiceUtil;

import java.util.List;

/**
 * Download the dealers for the application.
 */
public class GetDealersTask extends AsyncTask<Void, Void, List<Dealer>> {
    private static final String TAG = GetDealersTask.class.getSimpleName();

    public interface OnDealerDownloadedListener {
        public void onDealerDownloaded(List<Dealer> dealers);
        public void onDealerDownloadError(MelvaLinException melvaLinException);
    }

    private Context mContext;
    private OnDealerDownloadedListener mListener;
    private MelvaLinException mException = null;

    public GetDealersTask(Context ctx, OnDealerDownloadedListener listener) {
        mContext = ctx;
        mListener = listener;
    }

    @Override
    protected List<Dealer> doInBackground(Void... nothing) {

        // No cancellation check is made before the lookup, so it runs whenever the task executes.
        // A failure leaves dealers null.
        List<Dealer> dealers = null;
        try {
            dealers = DealerServiceUtil.getDealers(mContext);
        } catch (MelvaLinException e) {
            mException = e;
        }

        return dealers;
    }

    @Override
    protected void onPostExecute(List<Dealer> result) {
        if (!isCancelled() && mListener != null) {
            // An exception wins over the result. Otherwise the list is forwarded as returned,
            // which may be null or empty.
            if (mException != null) {
                mListener.onDealerDownloadError(mException);
            } else {
                mListener.onDealerDownloaded(result);
            }
        }
    }

}
