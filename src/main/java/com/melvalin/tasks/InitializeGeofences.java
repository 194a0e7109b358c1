/*
 * Starts LocationService in non-continuous mode, then downloads the given dealer's categories
 * again so that the locations are refreshed, and reports the outcome to a listener. The service is
 * started before the download and is not stopped if the download fails. A download failure is
 * logged and kept in mException, and onPostExecute uses it to pick between the error and the
 * completion callback.
 */
package com.melvalin.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melvalin.dealer.Dealer;
import com.melvalin.location.LocationService;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.Logger;
import com.melvalin.webservice.MelvaLinService;

public class InitializeGeofences extends AsyncTask<Dealer, Void, Void> {
    private static final String TAG = InitializeGeofences.class.getSimpleName();

    public interface InitializeGeofencesListener {
        public void onInitGeofencesComplete();
        public void onInitGeofencesError(MelvaLinException melvaLinException);
    }

    private Context mContext;
    private InitializeGeofencesListener mListener;
    private MelvaLinException mException;

    public InitializeGeofences(Context ctx, InitializeGeofencesListener listener) {
        mContext = ctx;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Dealer... dealers) {
        Intent service = new Intent(mContext, LocationService.class);
        service.putExtra(LocationService.EXTRA_CONTINUOUS, false);
        // The service is started whether or not the category download that follows succeeds.
        mContext.startService(service);

        // Re-downloading the categories refreshes the locations
        MelvaLinService amtvService = MelvaLinService.create(mContext);
        try {
            // Only the first dealer is used, and the returned categories are ignored because the
            // call is made only for its refreshing side effect.
            amtvService.getCategories(mContext, dealers[0]);
        } catch (MelvaLinException e) {
            mException = e;
            Logger.logException(TAG, "Error refreshing locations", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // A cancelled task or a missing listener reports nothing.
        if (mListener != null && !isCancelled()) {
            if (mException != null) {
                mListener.onInitGeofencesError(mException);
            } else {
                mListener.onInitGeofencesComplete();
            }
        }
    }

}
