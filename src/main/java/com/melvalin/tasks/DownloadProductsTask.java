/*
 * Downloads the products of one category off the UI thread through MelvaLinService.getProducts and
 * hands the outcome to a listener on the UI thread. doInBackground stores the category id and any
 * MelvaLinException in fields. onPostExecute reads those fields afterwards to choose between the
 * error and the completion callback. A cancelled task or one without a listener reports nothing.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.util.MelvaLinException;
import com.melvalin.webservice.MelvaLinService;

public class DownloadProductsTask extends AsyncTask<Integer, Void, Product[]> {
    private static final String TAG = DownloadProductsTask.class.getSimpleName();

    public interface DownloadProductsListener {
        public void onDownloadProductsComplete(int categoryId, Product[] products);
        public void onDownloadProductsError(MelvaLinException melvaLinException);
    }

    private Context mContext;
    private DownloadProductsListener mListener;
    private MelvaLinException mException = null;
    private Dealer mDealer;
    private int mCategoryId;

    public DownloadProductsTask(Context ctx, Dealer dealer, DownloadProductsListener listener) {
        mContext = ctx;
        mDealer = dealer;
        mListener = listener;
    }

    @Override
    protected Product[] doInBackground(Integer... categoryId) {
        Product[] result = null;

        if (!isCancelled()) {
            // Only the first argument is read, so execute must be given at least one category id;
            // it is kept so the completion callback can say which category the products belong to.
            mCategoryId = categoryId[0];

            MelvaLinService amtvService = MelvaLinService.create(mContext);

            try {
                result = amtvService.getProducts(mContext, mDealer, mCategoryId);
            } catch (MelvaLinException e) {
                // The failure is kept rather than rethrown so that onPostExecute, on the UI
                // thread, can pass it on.
                mException = e;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Product[] result) {
        if (!isCancelled() && mListener != null) {
            if (mException != null) {
                mListener.onDownloadProductsError(mException);
            } else {
                mListener.onDownloadProductsComplete(mCategoryId, result);
            }
        }
    }

}
