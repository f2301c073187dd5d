/*
 * Opens an https page in a browser tab over the app, built from plain framework intents: an
 * ACTION_VIEW intent that carries the Custom Tabs session extra (a null binder), so a browser
 * that supports tabs shows it as a tab and any other browser opens it normally. Other schemes are
 * refused. Only unchecked exceptions leave it: a bad link or no browser to handle the intent.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

final class SkazkaWebSurface {
    private SkazkaWebSurface() {}

    static void openHttps(Activity activity, String url) {
        openHttps(activity, Uri.parse(url));
    }

    static void openHttps(Activity activity, Uri uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty())
            throw new IllegalArgumentException("Нужна HTTPS-ссылка");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle extras = new Bundle();
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }
}
