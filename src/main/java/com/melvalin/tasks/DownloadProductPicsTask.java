/*
 * Downloads the pictures of one product in the background and attaches them to that same Product
 * object, then optionally notifies a listener on the UI thread. The work shows up as a change to
 * the product rather than as a return value, so the result type is Void. Success is signalled only
 * by mException staying null. The loadProductPicsView flag governs the notification, not the
 * download itself.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.melvalin.dealer.Product;
import com.melvalin.util.MelvaLinException;
import com.melvalin.webservice.MelvaLinService;

public class DownloadProductPicsTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = DownloadProductPicsTask.class.getSimpleName();

    public interface onProductPicsDownloadedListener {
        public void onProductPicsDownloaded();
        public void onProductPicsDownloadError(MelvaLinException melvaLinException);
    }

    private Context mContext;
    private onProductPicsDownloadedListener mListener;
    private MelvaLinException mException = null;
    private Product mActiveProduct;
    /**
     * When false, the pictures are still fetched and set on the product, but neither listener
     * method is called, not even on error.
     */
    private boolean mLoadProductPicsView;

    public DownloadProductPicsTask(Context ctx, Product product, boolean loadProductPicsView, onProductPicsDownloadedListener listener) {
        mContext = ctx;
        mActiveProduct = product;
        mLoadProductPicsView = loadProductPicsView;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!isCancelled()) {
            MelvaLinService amtvService = MelvaLinService.create(mContext);
            try {
                Drawable[] productImages = amtvService.getPics(mContext, mActiveProduct);
                // The product receives the images first. The loop below then calls recycle on
                // every bitmap-backed drawable, which frees its pixel memory. Drawables of other
                // types are left untouched.
                mActiveProduct.setPics(mContext, productImages);
                for (Drawable draw : productImages) {
                    if (draw instanceof BitmapDrawable) {
                        Bitmap bmp = ((BitmapDrawable)draw).getBitmap();
                        bmp.recycle();
                    }
                }
            } catch (MelvaLinException e) {
                mException = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // All of these conditions must hold before any callback runs. If they do, a caught
        // exception selects the error callback over the success one.
        if (!isCancelled() && mListener != null && mLoadProductPicsView) {
            if (mException != null) {
                mListener.onProductPicsDownloadError(mException);
            } else {
                mListener.onProductPicsDownloaded();
            }
        }
    }
}
