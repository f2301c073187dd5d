/*
 * Serves the verified update APK, or the migration APK, to other apps through read-only content
 * URIs under the authority "<package>.updates". getType, openFile and query all start by resolving
 * the URI through file(). That method accepts exactly two paths and rejects any query string. The
 * insert, delete and update calls always throw.
 */
package me.zaza.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  @Override public boolean onCreate() {
    return true;
  }

  /**
   * The encoded path must match exactly, so encoded spellings of the same name are rejected.
   * "/migration.apk" resolves only while PackageMigration.legacy() is true; every other URI throws
   * IllegalArgumentException.
   */
  private File file(Uri uri) {
    Context context = getContext();
    String prefix = context == null ? "" : context.getPackageName() + ".updates";
    if (!prefix.equals(uri.getAuthority()) || uri.getQuery() != null)
      throw new IllegalArgumentException("Unknown update file");
    String path = uri.getEncodedPath();
    if ("/update.apk".equals(path)) return UpdateClient.file(context);
    if ("/migration.apk".equals(path) && PackageMigration.legacy(context))
      return PackageMigrationInstall.apk(context);
    throw new IllegalArgumentException("Unknown update file");
  }

  @Override public String getType(Uri uri) {
    // Called only to validate the URI, so an unknown URI throws instead of being given a MIME
    // type.
    file(uri);
    return "application/vnd.android.package-archive";
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    File file;
    try {
      file = file(uri);
    } catch (IllegalArgumentException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    // Only mode "r" is served; "w", "rw" and similar modes are refused, as is a path whose file
    // does not exist yet.
    if (!"r".equals(mode) || !file.isFile())
      throw new FileNotFoundException("Read only verified APK");
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] arguments, String sort) {
    File file = file(uri);
    // A null projection means the caller wants the defaults, so the two OpenableColumns that
    // installers typically read are supplied.
    if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    boolean migration = "/migration.apk".equals(uri.getEncodedPath());
    // Builds the single row. Columns other than name and size are left null, and File.length()
    // reports 0 for a missing file.
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
        row[i] = migration ? "SkazkaHub-canonical.apk" : "SkazkaHub-update.apk";
      else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
      else row[i] = null;
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
