/*
 * Keeps the in-memory set of alternative HTTPS hosts for the zazaza source and rewrites canonical
 * URLs onto them. install restores signed state through SourceRegistryStore, loads stored legacy
 * rows only when no signed revision exists and the remoteSourceRegistry feature is off, then
 * schedules the background refresh. applyTrusted and applyLegacy replace the shared rows and call
 * apply, which rebuilds the host set, the ordered base list and the active base that site,
 * activeUrl and requestUrls read. Request outcomes return through the mark methods, which move the
 * active base, record per-host health and feed the store's failure counters.
 */
package me.zaza.reader;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and shared across threads; the volatile fields are always replaced with
 * whole new collections instead of being mutated, so readers see either the old or the new set.
 */
final class SourceRegistry {
    static final String ZAZA = "zazaza";
    static final String ZAZA_CANONICAL = "https://a.zazaza.me";
    private static final String ACTIVE = "sourceRegistryActive.v2";
    private static final String LOCAL = "sourceRegistryLocalVerified.v1";
    private static final String LEGACY_ROWS = "sourceRegistryRows.v1";
    /**
     * Holds only copies made by copyRows or freshly parsed arrays, so later changes to a caller's
     * array never reach apply.
     */
    private static volatile JSONArray trustedRows = new JSONArray();
    /**
     * Zero means the rows came from the legacy path or nothing was restored;
     * markAllEndpointsFailed only counts outages when this is positive.
     */
    private static volatile long trustedRevision;
    private static volatile long trustedGeneratedAt;
    private static volatile int sourceSurvivalScore;
    /**
     * Until apply first runs, only the canonical host is known, listed and active.
     */
    private static volatile List<String> zazaBases = Collections.singletonList(ZAZA_CANONICAL);
    private static volatile Set<String> zazaHosts = Collections.singleton("a.zazaza.me");
    private static volatile String zazaActive = ZAZA_CANONICAL;

    /**
     * Set by install; the mark methods return early while it is null, so outcomes reported before
     * install are dropped.
     */
    private static volatile Context app;

    private SourceRegistry() {}

    static void install(Context context) {
        app = context.getApplicationContext();
        SourceRegistryStore.restore(app);
        // restore always runs apply, so with the feature on and no stored revision the registry
        // holds only local and canonical hosts until a signed refresh arrives.
        if (trustedRevision == 0L && !RuntimePackManager.feature(app, "remoteSourceRegistry", false)) loadLegacy(app);
        SourceRegistryJob.schedule(app, false);
    }

    static String activeBase() { return zazaActive; }
    /**
     * URLs whose host is not in zazaHosts come back unchanged.
     */
    static String activeUrl(String canonical) { return site(canonical) ? rebase(canonical, zazaActive) : canonical; }
    static long revision() { return trustedRevision; }
    /**
     * For legacy rows this is the time they were saved, not a time from the server.
     */
    static long updatedAt(Context context) { return trustedGeneratedAt; }
    static int survivalScore() { return sourceSurvivalScore; }

    static boolean site(String url) {
        final String host = host(url);
        // host yields an empty string for anything other than plain HTTPS on the default port, so
        // such URLs never count as the site even with a matching host name.
        return !host.isEmpty() && zazaHosts.contains(host);
    }

    static List<String> requestUrls(String canonical) {
        if (!site(canonical)) return Collections.singletonList(canonical);
        // Example: active base on host b and bases [b, c, canonical] turn a canonical URL with
        // path /x?y=1 into three URLs on b, c and the canonical host, in that order; the
        // LinkedHashSet drops repeats but keeps first-seen order, so the canonical base is always
        // tried last.
        LinkedHashSet<String> bases = new LinkedHashSet<>();
        bases.add(zazaActive);
        bases.addAll(zazaBases);
        bases.add(ZAZA_CANONICAL);
        ArrayList<String> values = new ArrayList<>();
        for (String base : bases) values.add(rebase(canonical, base));
        return values;
    }

    static void markSuccess(String url) {
        final Context context = app;
        if (context == null) return;
        final String host = host(url);
        if (!zazaHosts.contains(host)) return;
        // Only the active field moves; zazaBases stays as it is until the next apply, but
        // requestUrls puts zazaActive first anyway, and the persisted value makes apply rank it
        // first later.
        zazaActive = "https://" + host;
        AppSettings.prefs(context).edit().putString(ACTIVE, zazaActive).apply();
        SourceLocalHealth.success(context, host, 0L);
        SourceRegistryStore.recordSuccess(context);
        SourceObservationReporter.submit(context, host, true, "ok", 0L);
    }

    static void markEndpointFailure(String url, String code, long elapsedMs) {
        final Context context = app;
        if (context == null) return;
        final String host = host(url);
        if (host.isEmpty() || !zazaHosts.contains(host)) return;
        // A failure does not change the active base; callers move on by trying the next URL from
        // requestUrls.
        SourceLocalHealth.failure(context, host, code, elapsedMs);
        SourceObservationReporter.submit(context, host, false, code, elapsedMs);
    }

    static void markAllEndpointsFailed() {
        final Context context = app;
        // Legacy rows have revision zero and no stored history, so only signed revisions feed the
        // rollback counter.
        if (context != null && trustedRevision > 0L) SourceRegistryStore.recordAllEndpointsFailure(context);
    }

    static void observeUnknownRedirect(String url) {
        final Context context = app;
        if (context == null) return;
        final String host = host(url);
        // Known hosts and hosts rejected by safeHost are never reported as candidates.
        if (!host.isEmpty() && !zazaHosts.contains(host) && safeHost(host)) {
            SourceCandidateReporter.observe(context, url);
        }
    }

    static void addLocalVerified(Context context, String host) {
        // Merges host into the stored LOCAL list, keeping existing order and dropping stored
        // entries that fail safeHost, and persists it as the active base.
        if (!safeHost(host)) return;
        try {
            final JSONArray current = new JSONArray(AppSettings.prefs(context).getString(LOCAL, "[]"));
            final LinkedHashSet<String> values = new LinkedHashSet<>();
            for (int i = 0; i < current.length(); i++) if (safeHost(current.optString(i))) values.add(current.optString(i));
            values.add(host);
            final JSONArray array = new JSONArray();
            for (String item : values) array.put(item);
            AppSettings.prefs(context).edit()
                    .putString(LOCAL, array.toString())
                    .putString(ACTIVE, "https://" + host)
                    .apply();
        } catch (Exception ignored) {}
        // Runs even when the preferences read or write threw, and the assignment after it makes
        // the new host active in memory regardless of what apply chose.
        apply(context);
        zazaActive = "https://" + host;
    }

    /**
     * Synchronized with applyLegacy so two replacements of the shared rows cannot interleave;
     * negative revision or time is clamped to zero, which makes markAllEndpointsFailed ignore the
     * rows.
     */
    static synchronized void applyTrusted(Context context, JSONArray array, long revision, long generatedAt) {
        trustedRows = copyRows(array);
        trustedRevision = Math.max(0L, revision);
        trustedGeneratedAt = Math.max(0L, generatedAt);
        apply(context.getApplicationContext());
    }

    static synchronized void applyLegacy(Context context, JSONArray array) {
        // Returns early when the signed registry feature is on, so legacy data never replaces
        // signed rows.
        if (RuntimePackManager.feature(context, "remoteSourceRegistry", false)) return;
        final JSONArray copy = copyRows(array);
        final long now = System.currentTimeMillis();
        // Saves the rows with the current time so loadLegacy can restore them at the next install.
        AppSettings.prefs(context).edit()
                .putString(LEGACY_ROWS, copy.toString())
                .putLong(LEGACY_ROWS + ".updated", now)
                .apply();
        trustedRows = copy;
        trustedRevision = 0L;
        trustedGeneratedAt = now;
        apply(context.getApplicationContext());
    }

    private static JSONArray copyRows(JSONArray array) {
        // Copies by serialising and parsing again; null or unparsable input becomes an empty
        // array, which leaves only local and canonical hosts.
        if (array == null) return new JSONArray();
        try { return new JSONArray(array.toString()); }
        catch (Exception ex) { return new JSONArray(); }
    }

    private static void loadLegacy(Context context) {
        try {
            trustedRows = new JSONArray(AppSettings.prefs(context).getString(LEGACY_ROWS, "[]"));
            trustedRevision = 0L;
            trustedGeneratedAt = AppSettings.prefs(context).getLong(LEGACY_ROWS + ".updated", 0L);
            apply(context);
        } catch (Exception ignored) { apply(context); }
    }

    // Rebuilds the known hosts and ordered base URLs from local and trusted rows.
    private static void apply(Context context) {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        // The canonical host is always known, so site and requestUrls still work with no rows at
        // all.
        hosts.add("a.zazaza.me");
        LinkedHashSet<String> local = new LinkedHashSet<>();
        try {
            final JSONArray array = new JSONArray(AppSettings.prefs(context).getString(LOCAL, "[]"));
            for (int i = 0; i < array.length(); i++) {
                final String host = array.optString(i);
                if (safeHost(host)) { local.add(host); hosts.add(host); }
            }
        } catch (Exception ignored) {}
        ArrayList<SourceEndpoint> remote = new ArrayList<>();
        int best = 0;
        for (int i = 0; i < trustedRows.length(); i++) {
            JSONObject object = trustedRows.optJSONObject(i);
            if (object == null) continue;
            SourceEndpoint endpoint = SourceEndpoint.fromJson(object);
            // Rows for other sources, rows SourceEndpoint does not mark as trusted and hosts
            // failing safeHost are skipped.
            if (!ZAZA.equals(endpoint.sourceId) || !endpoint.trusted() || !safeHost(endpoint.host)) continue;
            remote.add(endpoint);
            hosts.add(endpoint.host);
            best = Math.max(best, endpoint.survivalScore);
        }
        // Highest survival score among accepted rows, or zero when none qualify.
        sourceSurvivalScore = best;
        // Highest combined score first: global priority plus local health priority, so endpoints
        // scoring 5+0 and 3+4 are ordered with the second ahead.
        remote.sort((a, b) -> Integer.compare(b.globalPriority() + SourceLocalHealth.priority(context, b.host),
                a.globalPriority() + SourceLocalHealth.priority(context, a.host)));
        LinkedHashSet<String> values = new LinkedHashSet<>();
        final String persisted = AppSettings.prefs(context).getString(ACTIVE, ZAZA_CANONICAL);
        // The persisted active base leads only while its host is still known; otherwise the
        // ordered list below decides.
        if (siteHostAllowed(persisted, hosts)) values.add(persisted);
        ArrayList<String> sortedLocal = new ArrayList<>(local);
        sortedLocal.sort((a, b) -> Integer.compare(SourceLocalHealth.priority(context, b), SourceLocalHealth.priority(context, a)));
        for (String host : sortedLocal) values.add("https://" + host);
        for (SourceEndpoint endpoint : remote) values.add("https://" + endpoint.host);
        // Appending the canonical base keeps the list non-empty, so the get(0) below always has an
        // element.
        values.add(ZAZA_CANONICAL);
        zazaBases = Collections.unmodifiableList(new ArrayList<>(values));
        zazaHosts = Collections.unmodifiableSet(hosts);
        zazaActive = zazaBases.get(0);
    }

    private static boolean siteHostAllowed(String url, Set<String> hosts) {
        final String host = host(url);
        return !host.isEmpty() && hosts.contains(host);
    }

    /**
     * Returns the lowercased host only for https URLs without user info on the default port or
     * 443; anything else, including malformed URLs, gives an empty string that callers treat as
     * unknown.
     */
    static String host(String url) {
        try {
            URI uri = URI.create(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getHost() == null) return "";
            return uri.getHost().toLowerCase(Locale.ROOT);
        } catch (Exception ex) { return ""; }
    }

    // Rejects IP literals, local/internal names and anything outside lowercase DNS characters.
    static boolean safeHost(String host) {
        // 253 characters is the DNS limit for a full name; a colon catches IPv6 literals and
        // host:port text.
        if (host == null || host.isEmpty() || host.length() > 253 || host.contains("..") || !host.contains(".")
                || host.matches("\\d{1,3}(?:\\.\\d{1,3}){3}") || host.contains(":")
                || host.equals("localhost") || host.equals("metadata.google.internal")) return false;
        String[] blocked = {".local", ".localhost", ".internal", ".home", ".lan"};
        for (String suffix : blocked) if (host.endsWith(suffix)) return false;
        // Uppercase letters fail this match, so callers must pass hosts already lowercased, as
        // host returns them.
        return host.matches("[a-z0-9.-]+");
    }

    /**
     * Keeps the canonical path, query and fragment but takes only the host of base, dropping its
     * path and forcing https on the default port; base b with path /z and canonical path /p?q give
     * https on b with /p?q, and any parse failure returns canonical unchanged.
     */
    private static String rebase(String canonical, String base) {
        try {
            URI original = URI.create(canonical);
            URI replacement = URI.create(base);
            return URI.create("https://" + replacement.getHost() + original.getRawPath()
                    + (original.getRawQuery() == null ? "" : "?" + original.getRawQuery())
                    + (original.getRawFragment() == null ? "" : "#" + original.getRawFragment())).toString();
        } catch (Exception ex) { return canonical; }
    }
}
