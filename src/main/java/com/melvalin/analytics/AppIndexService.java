/*
 * Reports to Google App Indexing which category or product screen is being viewed, pairing a web
 * URI with an android-app deep link. One instance, created by initialize, holds the API client and
 * the action currently open; getInstance returns null until initialize runs. Each start call ends
 * the previous action first, and stopClient ends the last one before disconnecting, so at most one
 * view is open at a time. startClient connects the client that the start and end calls use.
 */
package com.melvalin.analytics;

import android.content.Context;
import android.net.Uri;

import com.melvalin.R;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Product;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexService {

    private static final String ANDROID_APP = "android-app://";

    private static final String MENU = "menu";
    private static final String SHOWROOM = "showroom";

    private GoogleApiClient mClient;
    private Action mCurrentAction;

    private static AppIndexService sAppIndexService;

    private AppIndexService() {}

    public static void initialize(Context ctx) {
        if (sAppIndexService == null) {
            sAppIndexService = new AppIndexService();
            // Later initialize calls keep the first instance and client and ignore the new
            // context.
            sAppIndexService.mClient = new GoogleApiClient.Builder(ctx).addApi
                    (AppIndex.APP_INDEX_API).build();
        }
    }

    public static AppIndexService getInstance() {
        return sAppIndexService;
    }

    private static Uri buildCategoryUri(Context ctx, Category category) {
        return Uri.parse(ANDROID_APP + ctx.getPackageName() + "/" +
                ctx.getString(R.string.deep_link_scheme) + "/" + MENU + "/" +
                category.getName().replace(" ", "_"));
    }

    private static Uri buildProductUri(Context ctx, Category category, Product product) {
        return Uri.parse(ANDROID_APP + ctx.getPackageName() + "/" +
                ctx.getString(R.string.deep_link_scheme) + "/" + SHOWROOM + "/" +
                category.getName().replace(' ', '_') + "/" + product.getName().replace(" ", "_"));
    }

    public void startClient() {
        mClient.connect();
    }

    public void stopClient() {
        endLastView();
        mClient.disconnect();
    }

    public void startCategoryView(Context ctx, Category category, String searchTitle) {
        endLastView();
        Uri appUri = buildCategoryUri(ctx, category);
        // The category's web URI is parsed from its action target, while products supply a Uri
        // directly.
        Uri webUri = Uri.parse(category.getAction().getTarget());
        Action viewAction = Action.newAction("http://schema.org/ViewAction", searchTitle, webUri,
                appUri);
        AppIndex.AppIndexApi.start(mClient, viewAction);
        mCurrentAction = viewAction;
    }

    public void startProductView(Context ctx, Category category, Product product,
            String searchTitle) {
        endLastView();
        Uri appUri = buildProductUri(ctx, category, product);
        Uri webUri = product.getAction();
        Action viewAction = Action.newAction("http://schema.org/ViewAction", searchTitle, webUri,
                appUri);
        AppIndex.AppIndexApi.start(mClient, viewAction);
        mCurrentAction = viewAction;
    }

    private void endLastView() {
        if (mCurrentAction != null) {
            // The field is cleared after ending, so a second call does nothing.
            AppIndex.AppIndexApi.end(mClient, mCurrentAction);
            mCurrentAction = null;
        }
    }
}
