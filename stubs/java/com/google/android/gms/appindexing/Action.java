/*
 * Stand-in for Google Play services' App Indexing Action (no registry serves play-services-appindexing):
 * a view of a page of the app, with its web and app URIs.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    private final String mType;
    private final String mTitle;
    private final Uri mWebUri;
    private final Uri mAppUri;

    private Action(String type, String title, Uri webUri, Uri appUri) {
        mType = type;
        mTitle = title;
        mWebUri = webUri;
        mAppUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUri, Uri appUri) {
        return new Action(type, title, webUri, appUri);
    }

    @Override
    public String toString() {
        return mType + " \"" + mTitle + "\" " + mAppUri + " (" + mWebUri + ")";
    }
}
