/*
 * Keeps a persistent per-package record in private SharedPreferences so that each verified package
 * is processed by only one run at a time and is not processed again after it succeeds. A caller
 * claims a package with begin, then calls complete on success or abandon on failure so the package
 * can be retried. All three calls hold one static lock and validate the id first. A record stores
 * the package's kind, signer id and payload hash, so reusing an id for a different package fails.
 * complete also prunes old finished records once their count passes a soft limit.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

final class GrouplePackageLedger {
    private static final String PREFS = "grouple-package-ledger";
    private static final String KEY_PREFIX = "package:";
    private static final int SOFT_LIMIT = 10_000;
    /**
     * The lease is 15 minutes (900,000 ms). A processing record older than this counts as
     * abandoned, and begin may claim it again.
     */
    private static final long LEASE_MS = 15 * 60_000L;
    /**
     * Guards every read-modify-write of the preferences, so two callers in this process cannot
     * both claim the same package.
     */
    private static final Object LOCK = new Object();

    private GrouplePackageLedger() {}

    /**
     * Returns true only when the caller now owns the package: there is no record, the lease has
     * expired, or the stored record is unreadable. Returns false when the package is done or still
     * leased.
     */
    static boolean begin(Context context, GrouplePackage.Verified package_) throws Exception {
        synchronized (LOCK) {
            String id = package_.packageId();
            validate(id);
            SharedPreferences prefs = prefs(context);
            String key = KEY_PREFIX + id;
            JSONObject record = parse(prefs.getString(key, ""));
            String state = record.optString("state");
            if (!state.isEmpty()) ensureSamePackage(record, package_);
            if ("done".equals(state)) return false;
            long now = System.currentTimeMillis();
            // A record started 10 minutes ago gives 600,000 < 900,000, so the result is false. A
            // missing started_at reads as 0, so such a lease always counts as expired.
            if ("processing".equals(state)
                    && now - record.optLong("started_at", 0L) < LEASE_MS) return false;
            JSONObject processing = identity(package_)
                    .put("state", "processing")
                    .put("started_at", now);
            // commit is synchronous, so the claim is on disk before true is returned. A failed
            // write throws instead of letting two runs proceed.
            if (!prefs.edit().putString(key, processing.toString()).commit()) {
                throw new IOException("Не удалось зафиксировать обработку пакета");
            }
            return true;
        }
    }

    static void complete(Context context, GrouplePackage.Verified package_) throws Exception {
        synchronized (LOCK) {
            String id = package_.packageId();
            validate(id);
            SharedPreferences prefs = prefs(context);
            JSONObject existing = parse(prefs.getString(KEY_PREFIX + id, ""));
            if (!existing.optString("state").isEmpty()) ensureSamePackage(existing, package_);
            // Overwrites whatever state was stored, even when there is no record, so complete also
            // works without an earlier begin.
            JSONObject done = identity(package_)
                    .put("state", "done")
                    .put("completed_at", System.currentTimeMillis());
            if (!prefs.edit().putString(KEY_PREFIX + id, done.toString()).commit()) {
                throw new IOException("Не удалось отметить пакет обработанным");
            }
            prune(prefs);
        }
    }

    /**
     * Removes only a processing record. Done records and unknown ids are left as they are, so
     * abandon never reopens a finished package.
     */
    static void abandon(Context context, String packageId) throws Exception {
        synchronized (LOCK) {
            validate(packageId);
            SharedPreferences prefs = prefs(context);
            String key = KEY_PREFIX + packageId;
            JSONObject existing = parse(prefs.getString(key, ""));
            if ("processing".equals(existing.optString("state"))
                    && !prefs.edit().remove(key).commit()) {
                throw new IOException("Не удалось освободить пакет для повтора");
            }
        }
    }

    private static JSONObject identity(GrouplePackage.Verified package_) throws Exception {
        return new JSONObject()
                .put("kind", package_.kind())
                .put("signer_id", package_.signerId())
                .put("payload_sha256", package_.manifest.getString("payload_sha256"));
    }

    private static void ensureSamePackage(JSONObject existing,
                                          GrouplePackage.Verified package_) throws Exception {
        if (!existing.optString("kind").equals(package_.kind())
                || !existing.optString("signer_id").equals(package_.signerId())
                || !existing.optString("payload_sha256").equals(package_.manifest.getString("payload_sha256"))) {
            throw new IOException("Коллизия package_id: один ID используется для разных пакетов");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject parse(String value) {
        // Missing or corrupt JSON yields an empty object, which every caller treats as no record.
        if (value == null || value.isEmpty()) return new JSONObject();
        try { return new JSONObject(value); } catch (Exception unused) { return new JSONObject(); }
    }

    // Rejects ids that are not valid package file names.
    private static void validate(String packageId) throws Exception {
        GrouplePackage.fileName(packageId);
    }

    /**
     * Once there are more than 10,000 package records, each call removes the single done record
     * with the smallest completed_at. Processing records are never removed. Done records without
     * completed_at read as Long.MAX_VALUE and are never chosen. The removal uses apply, so it is
     * written asynchronously.
     */
    private static void prune(SharedPreferences prefs) {
        Map<String, ?> all = prefs.getAll();
        int count = 0;
        for (String key : all.keySet()) if (key.startsWith(KEY_PREFIX)) count++;
        if (count <= SOFT_LIMIT) return;
        String oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (!entry.getKey().startsWith(KEY_PREFIX) || !(entry.getValue() instanceof String)) continue;
            JSONObject record = parse((String) entry.getValue());
            if (!"done".equals(record.optString("state"))) continue;
            long completed = record.optLong("completed_at", Long.MAX_VALUE);
            if (completed < oldestTime) {
                oldestTime = completed;
                oldest = entry.getKey();
            }
        }
        if (oldest != null) prefs.edit().remove(oldest).apply();
    }
}
