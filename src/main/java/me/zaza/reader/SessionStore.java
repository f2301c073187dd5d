/*
 * Keeps the site account's session: the account id and the bearer token captured from the site
 * page, in private SharedPreferences. A generation counter in the same file changes whenever a
 * different account or token is saved and whenever a stored session is cleared, so work started
 * under one sign-in can tell when it is no longer current. Saving the same account and token again
 * changes nothing. Only the canonical site host ever has a session. This is not the Grouple
 * account, which GroupleAccountStore keeps.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

final class SessionStore {
    /**
     * Visible because SyncStatus reads the "generation" value directly.
     */
    final SharedPreferences prefs;

    SessionStore(Context context) {
        prefs = context.getSharedPreferences("site-session", Context.MODE_PRIVATE);
    }

    /**
     * The stored account id, or an empty string when signed out.
     */
    String account() {
        return prefs.getString("account", "");
    }

    /**
     * Sessions are captured only on the canonical site, so any other host has no account.
     */
    String account(String host) {
        return SourceRegistry.host(SourceRegistry.ZAZA_CANONICAL).equals(host) ? account() : "";
    }

    /**
     * Returns null unless both an account and a token are stored.
     */
    Session get() {
        synchronized (SessionStore.class) {
            String account = account(), token = prefs.getString("token", "");
            if (account.isEmpty() || token.isEmpty()) return null;
            return new Session(account, token, prefs.getLong("generation", 0L));
        }
    }

    /**
     * True while the same sign-in is stored: same account and generation.
     */
    boolean current(Session session) {
        Session stored = get();
        return session != null && stored != null && stored.generation == session.generation
                && stored.account.equals(session.account);
    }

    void save(String account, String token) {
        synchronized (SessionStore.class) {
            if (account.equals(account()) && token.equals(prefs.getString("token", ""))) return;
            if (!prefs.edit().putString("account", account).putString("token", token)
                    .putLong("generation", prefs.getLong("generation", 0L) + 1).commit())
                throw new IllegalStateException("Не удалось сохранить вход");
        }
    }

    void clear() {
        synchronized (SessionStore.class) {
            if (!prefs.contains("account") && !prefs.contains("token")) return;
            prefs.edit().remove("account").remove("token")
                    .putLong("generation", prefs.getLong("generation", 0L) + 1).commit();
        }
    }

    static final class Session {
        final String account, token;
        final long generation;

        Session(String account, String token, long generation) {
            this.account = account; this.token = token; this.generation = generation;
        }
    }
}
