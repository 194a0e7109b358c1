/*
 * Shows a searchable list of dealers downloaded in the background, and once one is tapped, fetches
 * that dealer's Flurry key before saving the dealer and moving on to MainActivity. onCreate wires
 * the views and starts the dealer download. On success, displayDealers builds the adapter and the
 * click handler. A tap starts the key download, and both its success and error callbacks store the
 * dealer and launch MainActivity. onPause cancels and clears both tasks so that onResume can tell
 * whether the dealer download must be restarted.
 */
package com.melvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvalin.R;
import com.melvalin.adapter.DealerListAdapter;
import com.melvalin.dealer.Dealer;
import com.melvalin.dialogs.ErrorDialogFragment;
import com.melvalin.tasks.GetDealersTask;
import com.melvalin.tasks.GetFlurryApiKeyTask;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.DealerServiceUtil;

import java.util.List;

public class DealerSelectActivity extends Activity {

    @SuppressWarnings("unused")
    private static final String TAG = DealerSelectActivity.class.getSimpleName();

    private View mProgressDialog;
    private ListView mDealerListView;
    private ImageView mMyDealerLogo;
    private ImageView mSelectYourDealerHere;
    /**
     * Stays null until the dealers arrive, so it also serves as the "dealers loaded" flag checked
     * by the search box and onResume.
     */
    private DealerListAdapter mDealerListAdapter;
    /**
     * Non-null only while a dealer download started by loadDealers has not been cleared by
     * onPause.
     */
    private GetDealersTask mGetDealersTask;
    private GetFlurryApiKeyTask mGetFlurryApiKeyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.dealer_select);


        initializeViews();
        // The progress view is shown once here and hidden by either dealer callback.
        showProgressDialog();
        loadDealers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the download is cancelled when the screen pauses before the dealers arrive
        if (mGetDealersTask == null && mDealerListAdapter == null) {
            // After onCreate the task field is already set, so the first onResume does not start a
            // second download. A download is restarted only if onPause cleared the task before any
            // adapter existed.
            loadDealers();
        }
    }

    @Override
    protected void onPause() {
        if (mGetDealersTask != null) {
            // Clearing the field after cancelling is what lets onResume detect that the download
            // never finished.
            mGetDealersTask.cancel(true);
            mGetDealersTask = null;
        }

        if (mGetFlurryApiKeyTask != null) {
            mGetFlurryApiKeyTask.cancel(true);
            mGetFlurryApiKeyTask = null;
        }
        super.onPause();
    }

    /**
     * Initialize views for this Activity
     */
    private void initializeViews() {
        mProgressDialog = findViewById(R.id.progress);
        mSelectYourDealerHere = (ImageView) findViewById(R.id.select_your_dealer_here_image);
        mMyDealerLogo = (ImageView) findViewById(R.id.my_dealer_logo);

        mDealerListView = (ListView) findViewById(R.id.dealer_list);

        EditText searchBox = (EditText) findViewById(R.id.enter_dealer_name);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the search text swaps the two images for the list, even before the
                // dealers have loaded.
                mSelectYourDealerHere.setVisibility(View.INVISIBLE);
                mMyDealerLogo.setVisibility(View.INVISIBLE);
                mDealerListView.setVisibility(View.VISIBLE);

                // the adapter only exists once the dealers have been loaded
                if (mDealerListAdapter != null) {
                    // The adapter's filter narrows the shown rows to match the typed text.
                    mDealerListAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no op
            }
        });
    }

    /**
     * Load all dealers for which this app is available.
     */
    private void loadDealers() {
        mGetDealersTask = new GetDealersTask(this, new GetDealersTask.OnDealerDownloadedListener() {
            @Override
            public void onDealerDownloaded(List<Dealer> dealers) {
                // The list is populated before the spinner is hidden, so the user never sees an
                // empty screen without a spinner.
                displayDealers(dealers);
                hideProgressDialog();
            }

            @Override
            public void onDealerDownloadError(MelvaLinException exception) {
                hideProgressDialog();
                // The dealer list stays empty after this error, and nothing here retries the
                // download.
                ErrorDialogFragment
                        .newInstance(getString(R.string.error_loading_dealers), true)
                        .show(getFragmentManager(), ErrorDialogFragment.TAG);
            }
        });

        mGetDealersTask.execute();
    }

    /**
     * Load the flurry api key for the given dealer.
     *
     * @param selectedDealer the dealer which tapped on in the list
     */
    private void loadFlurryKey(final Dealer selectedDealer) {
        // Cancelling the earlier key download stops a second tap from causing two callbacks that
        // would each save a dealer and start MainActivity.
        if (mGetFlurryApiKeyTask != null) {
            mGetFlurryApiKeyTask.cancel(true);
        }
        mGetFlurryApiKeyTask = new GetFlurryApiKeyTask(this,
                new GetFlurryApiKeyTask.OnFlurryKeyDownloadListener() {
                    @Override
                    public void onFlurryKeyDownloaded(String flurryApiKey) {
                        hideProgressDialog();
                        // The key is set before saving, so the stored dealer carries it.
                        selectedDealer.setFlurryApiKey(flurryApiKey);
                        DealerServiceUtil.setAppDealer(DealerSelectActivity.this, selectedDealer);
                        startMainActivity();
                    }

                    @Override
                    public void onFlurryKeyDownloadError(MelvaLinException exception) {
                        hideProgressDialog();
                        // On failure the dealer is saved without a key, so picking a dealer always
                        // leads to MainActivity.
                        DealerServiceUtil.setAppDealer(DealerSelectActivity.this, selectedDealer);
                        startMainActivity();
                    }
                });

        mGetFlurryApiKeyTask.execute(selectedDealer);
    }

    /**
     * Display the given list of dealers currently available for this app.
     *
     * @param dealers the dealers to show in the list
     */
    private void displayDealers(List<Dealer> dealers) {
        mMyDealerLogo.setVisibility(View.VISIBLE);

        mDealerListAdapter = new DealerListAdapter(this, dealers);
        mDealerListView.setAdapter(mDealerListAdapter);

        mDealerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // get the dealer that was clicked on in the list
                Dealer selectedDealer = (Dealer) mDealerListAdapter.getItem(position);

                loadFlurryKey(selectedDealer);
            }
        });
    }

    /**
     * Start the MainActivity Activity.
     */
    private void startMainActivity() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        startActivity(mainActivity);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void showProgressDialog() {
        // This null check keeps the show and hide calls harmless if the layout lacks a view with
        // this id.
        if (mProgressDialog != null) {
            mProgressDialog.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.setVisibility(View.INVISIBLE);
        }
    }
}
