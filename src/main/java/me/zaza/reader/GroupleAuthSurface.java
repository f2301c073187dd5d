/*
 * Sends the Grouple Auth start URI to SkazkaWebSurface.openHttps, which is how begin leaves the
 * app.
 */
package me.zaza.reader;

import android.net.Uri;

/**
 * Открывает страницу входа Grouple Auth через внешнюю HTTPS-поверхность.
 */
final class GroupleAuthSurface {
    private GroupleAuthSurface() {}

    static void openWebAuth(MainActivity activity, Uri startUri) {
        SkazkaWebSurface.openHttps(activity, startUri);
    }
}
