/*
 * Gives this installation a stable anonymous id for source reports: a random UUID kept in private
 * preferences, sent only as its SHA-256 hex digest.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

final class SourceClientIdentity {
    private static final String PREFS = "source-client-identity-v1";

    private SourceClientIdentity() {}

    static synchronized String hash(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8)))
            out.append(String.format("%02x", b));
        return out.toString();
    }
}
