/*
 * Runs a started, unbound service that asks the fused location provider for high-accuracy fixes
 * and logs each one it receives. Each start request builds the Google API client once, connects it
 * and may update the continuous flag from the intent. When the client connects, onConnected
 * registers this service for updates, and the connection callbacks keep a flag recording whether
 * the client is connected. In single-fix mode the first fix stops the service, and onDestroy then
 * unregisters the updates if the client is still connected, disconnects the client and quits the
 * background thread.
 */
package com.melvalin.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.melvalin.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = LocationService.class.getSimpleName();
	public static final String EXTRA_CONTINUOUS = "com.melvalin.location.EXTRA_CONTINUOUS";
	/**
	 * Defaults to repeated updates; a start intent without the extra keeps whatever value an
	 * earlier start set.
	 */
	private boolean mContinuous = true;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Read only by onDestroy, to decide whether updates are still registered and must be removed.
	 */
	private boolean mLocationClientConnected;
	private HandlerThread mThread;

	@Override
	public void onCreate()
	{
		// Start a handler thread with background priority.
		mThread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		mThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// Building the GoogleApi client, once for the service's life
		if (mGoogleApiClient == null) {
	      mGoogleApiClient = new GoogleApiClient.Builder(this)
	              .addApi(LocationServices.API)
	              .addConnectionCallbacks(this)
	              .addOnConnectionFailedListener(this).build();
		}
	      // Connect runs on every start request, not only the first; the listener is registered
	      // later, in onConnected.
	      mGoogleApiClient.connect();

		if (intent.hasExtra(EXTRA_CONTINUOUS))
		{
			mContinuous = intent.getBooleanExtra(EXTRA_CONTINUOUS,true);
		}

		// If the process is killed, the system restarts the service with the last intent, so the
		// continuous flag is read again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		mLocationClientConnected = false;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		mLocationClientConnected = true;

		// Updates come about every 10 s, and never faster than every 5 s even when other requests
		// produce fixes sooner.
		LocationRequest req = LocationRequest.create();
		req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		req.setFastestInterval(5000);
		req.setInterval(10000);

		// The results go to onLocationChanged on this service.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, req,this);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		mLocationClientConnected = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Disconnecting the client invalidates it.
		if (mLocationClientConnected)
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		mGoogleApiClient.disconnect();
		mThread.quit();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		Logger.logDebug(TAG,"Current location: "+ location);

		// In single-fix mode the first fix stops the service, and onDestroy then removes the
		// updates.
		if(!mContinuous)
		{
			Logger.logDebug(TAG,"Single location requested and received");
			stopSelf();
		}
	}

}
