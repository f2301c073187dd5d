/*
 * Talks to the translation moderation service. submitSuggestion posts one proposed text for a
 * localization key and remembers the id the server returns; suggestionIds lists the remembered ids,
 * newest first; checkStatus asks the server for one id's moderation state. The service base is
 * taken from GroupleAuthClient.trustedBases (runtime pack primaryApi, then fallbacks): a base that
 * cannot be reached is skipped, and the first one that answers decides. Requests run on
 * CatalogUi.EXEC, and every Callback is delivered on the main thread.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalizationClient {
    interface Callback {
        void done(boolean ok, String message);
    }

    /**
     * How many of the newest suggestion ids are remembered.
     */
    private static final int KEEP = 10;

    private LocalizationClient() {}

    static void submitSuggestion(Context context, String key, String locale, String original,
                                 String proposed, String comment, Callback callback) {
        Context app = context.getApplicationContext();
        CatalogUi.EXEC.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("key", key).put("locale", locale)
                        .put("original", original).put("proposed", proposed).put("comment", comment);
                GroupleAuthClient.HttpJson reply = request(app, "POST", "/api/localization/suggestions", body);
                String id = reply.body.optString("id");
                if (reply.status < 200 || reply.status >= 300 || !reply.body.optBoolean("ok") || id.isEmpty()) {
                    deliver(callback, false, "Сервер не принял предложение (HTTP " + reply.status + ")");
                    return;
                }
                remember(app, id);
                deliver(callback, true, "Предложение отправлено на модерацию");
            } catch (Exception error) {
                deliver(callback, false, "Не удалось отправить предложение. Проверьте интернет.");
            }
        });
    }

    static List<String> suggestionIds(Context context) {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs(context).getString("ids", "[]"));
            for (int i = 0; i < stored.length(); i++) ids.add(stored.getString(i));
        } catch (Exception ignored) { }
        return ids;
    }

    static void checkStatus(Context context, String id, Callback callback) {
        Context app = context.getApplicationContext();
        CatalogUi.EXEC.execute(() -> {
            try {
                GroupleAuthClient.HttpJson reply = request(app, "GET", "/api/localization/suggestions/" + Uri.encode(id), null);
                if (reply.status == HttpURLConnection.HTTP_NOT_FOUND) {
                    deliver(callback, false, "Предложение " + id + " не найдено");
                    return;
                }
                String status = reply.body.optString("status");
                if (reply.status != HttpURLConnection.HTTP_OK || !reply.body.optBoolean("ok")) {
                    deliver(callback, false, "Не удалось узнать статус (HTTP " + reply.status + ")");
                } else if ("accepted".equals(status)) {
                    deliver(callback, true, "Предложение " + id + " принято");
                } else if ("rejected".equals(status)) {
                    deliver(callback, true, "Предложение " + id + " отклонено");
                } else {
                    deliver(callback, true, "Предложение " + id + " ждёт модерации");
                }
            } catch (Exception error) {
                deliver(callback, false, "Не удалось узнать статус. Проверьте интернет.");
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("localization-suggestions", Context.MODE_PRIVATE);
    }

    /**
     * Puts the id first and keeps the KEEP newest, without duplicates.
     */
    private static synchronized void remember(Context context, String id) {
        JSONArray ids = new JSONArray().put(id);
        for (String old : suggestionIds(context)) {
            if (ids.length() < KEEP && !old.equals(id)) ids.put(old);
        }
        prefs(context).edit().putString("ids", ids.toString()).apply();
    }

    private static void deliver(Callback callback, boolean ok, String message) {
        new Handler(Looper.getMainLooper()).post(() -> callback.done(ok, message));
    }

    /**
     * Sends to the first trusted base that answers at all; only an IOException moves on to the
     * next base, and the last one is rethrown.
     */
    private static GroupleAuthClient.HttpJson request(Context context, String method, String path, JSONObject body) throws IOException {
        IOException last = null;
        for (String base : GroupleAuthClient.trustedBases(context)) {
            try {
                return GroupleAuthClient.requestStatus(method, base + path, body, null);
            } catch (IOException error) {
                last = error;
            }
        }
        throw last == null ? new IOException("Сервис модерации недоступен") : last;
    }
}
