package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for App Indexing's Action (not served here): a page view the app reports, kept as given.
 */
public class Action {
    final String type, title;
    final Uri webUrl, appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }
}
