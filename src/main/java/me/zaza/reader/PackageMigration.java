/*
 * Holds the constants shared with the older installation for the data move, and records the move's
 * outcome in a private preferences file. legacy and canonical tell which installation is running
 * by comparing package names. complete reads the flag that markComplete writes along with the
 * restored counts. markError and clearError keep the last failure text and the attempt time.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

final class PackageMigration {
    static final String LEGACY_PACKAGE = "me.zaza.reader";
    static final String CANONICAL_PACKAGE = UpdatePolicy.CANONICAL_PACKAGE;
    /**
     * This equals the authority in the content URIs that the activity queries for status and for
     * the bundle.
     */
    static final String AUTHORITY = LEGACY_PACKAGE + ".migration";
    static final String PERMISSION = Manifest.permission.MIGRATE;
    static final String EXPECTED_CERT_SHA256 = "3406c89a905b7af6d94dd377311cdb22c3d8b4f71b46a037e8f53f667de3ba31";
    static final int VERSION = 1;
    static final String FORMAT = "skazka-hub-package-migration";
    static final String PREFS = "package-migration-v1";
    private PackageMigration(){}
    static boolean legacy(Context context){return LEGACY_PACKAGE.equals(context.getPackageName());}
    static boolean canonical(Context context){return CANONICAL_PACKAGE.equals(context.getPackageName());}
    static SharedPreferences prefs(Context context){return context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);}
    static boolean complete(Context context){return prefs(context).getBoolean("complete",false);}
    /**
     * The archive counts and the storage-regrant flag are stored beside the completion flag. apply
     * writes asynchronously.
     */
    static void markComplete(Context context,PackageMigrationArchive.Result result){prefs(context).edit().putBoolean("complete",true).putLong("completedAt",System.currentTimeMillis()).putInt("records",result.records).putInt("imageChapters",result.imageChapters).putInt("textChapters",result.textChapters).putInt("mixedChapters",result.mixedChapters).putInt("covers",result.covers).putBoolean("needsStorageRegrant",result.needsStorageRegrant).apply();}
    /**
     * A null message is stored as migration_failed. Line breaks become spaces so the text stays on
     * one line, and anything past 240 characters is dropped, so a 300-character message keeps its
     * first 240.
     */
    static void markError(Context context,String message){String clean=message==null?"migration_failed":message.replace('\n',' ').replace('\r',' ').trim(); if(clean.length()>240)clean=clean.substring(0,240); prefs(context).edit().putLong("lastAttemptAt",System.currentTimeMillis()).putString("lastError",clean).apply();}
    /**
     * The attempt time is still updated when the error is removed.
     */
    static void clearError(Context context){prefs(context).edit().remove("lastError").putLong("lastAttemptAt",System.currentTimeMillis()).apply();}
}
