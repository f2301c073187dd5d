/*
 * Parses an update manifest from JSON into fixed fields and holds the URL rules the update flow
 * applies to feeds, APK assets and download hosts. The constructor rejects a manifest unless its
 * schema is 1, its packageName equals the running package, and every field is in range. After
 * that, newer() compares the manifest with the installed version code and the device SDK.
 * feedCandidates() picks the manifest URLs to try, and base(), asset() and transfer() decide which
 * URLs are acceptable.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONObject;

final class UpdatePolicy {
  static final String OWNER = "example-owner";
  static final String LEGACY_REPOSITORY = "zaza-reader-releases";
  static final String SKAZKA_REPOSITORY = "skazka-hub-releases";
  static final String LEGACY_PACKAGE = "me.zaza.reader";
  static final String CANONICAL_PACKAGE = "com.example.skazkahub";
  static final String REPO = "https://github.com/" + OWNER + "/" + LEGACY_REPOSITORY;
  static final String SKAZKA_REPO = "https://github.com/" + OWNER + "/" + SKAZKA_REPOSITORY;
  static final String FEED = "https://github.com/" + OWNER + "/" + LEGACY_REPOSITORY +
      "/releases/latest/download/update.json";
  static final String SKAZKA_FEED = "https://github.com/" + OWNER + "/" + SKAZKA_REPOSITORY +
      "/releases/latest/download/update.json";
  static final String CANONICAL_FEED = "https://github.com/" + OWNER + "/" + SKAZKA_REPOSITORY +
      "/releases/latest/download/update-canonical.json";
  /**
   * 100 × 1024 × 1024 = 104,857,600 bytes, the largest APK size a manifest may declare.
   */
  static final long LIMIT = 100L * 1024 * 1024;

  /**
   * The canonical package gets only its own feed; every other name, including unknown ones, gets
   * the newer repository's feed first and the legacy feed second.
   */
  static String[] feedCandidates(String packageName) {
    return CANONICAL_PACKAGE.equals(packageName) ?
        new String[] { CANONICAL_FEED } :
        new String[] { SKAZKA_FEED, FEED };
  }

  final long code;
  final long size;
  final int minSdk;
  final String name;
  final String sha;
  final String url;
  final String notes;

  UpdatePolicy(JSONObject json) throws Exception {
    this(json, LEGACY_PACKAGE);
  }

  UpdatePolicy(JSONObject json, String packageName) throws Exception {
    if (!LEGACY_PACKAGE.equals(packageName) && !CANONICAL_PACKAGE.equals(packageName)) {
      throw new Exception("Неизвестный package приложения");
    }
    // getInt and getString throw when a key is missing or has the wrong type, so an incomplete
    // manifest is rejected here as well.
    if (json.getInt("schema") != 1 || !json.getString("packageName").equals(packageName)) {
      throw new Exception("Неподходящий файл обновления");
    }
    code = json.getLong("versionCode");
    size = json.getLong("size");
    minSdk = json.getInt("minSdk");
    name = json.getString("versionName");
    sha = json.getString("sha256");
    url = json.getString("apkUrl");
    // optString yields an empty string when notes are absent, so notes is never null and callers
    // can test isEmpty().
    notes = json.optString("notes");
    // A manifest passes only if versionCode ≥ 1, size is 1..LIMIT, minSdk ≥ 28, and the name is
    // 1–64 safe characters. The sha must be exactly 64 lowercase hex digits, so uppercase is
    // rejected; the URL must pass asset() and the notes must be at most 12,000 chars.
    if (code < 1 || size < 1 || size > LIMIT || minSdk < 28 ||
        !name.matches("[0-9A-Za-z._-]{1,64}") || !sha.matches("[a-f0-9]{64}") ||
        !asset(url) || notes.length() > 12_000)
      throw new Exception("Некорректные сведения об обновлении");
  }

  /**
   * Take a manifest with code 42 and minSdk 29: installed 41 on SDK 30 gives true, while installed
   * 42 or SDK 28 gives false.
   */
  boolean newer(long installedCode, int sdk) {
    return code > installedCode && minSdk <= sdk;
  }

  /**
   * A regex fragment matching either repository path under the owner; it is shared by asset() and
   * transfer().
   */
  static String repoPattern() {
    return "/" + OWNER + "/(?:" + LEGACY_REPOSITORY + "|" + SKAZKA_REPOSITORY + ")";
  }

  /**
   * Accepts only an https github.com release-download URL ending in .apk, with exactly one tag
   * segment and one file segment and no query. Requiring the decoded path to equal the raw path
   * rejects any percent-encoded path, so the regex sees what will be requested. A malformed string
   * makes URI.create throw, and that yields false.
   */
  static boolean asset(String value) {
    try {
      URI asset = URI.create(value);
      return base(asset) && "github.com".equals(asset.getHost()) &&
          asset.getRawQuery() == null && asset.getPath().equals(asset.getRawPath()) &&
          asset.getPath().matches(repoPattern() + "/releases/download/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+\\.apk") &&
          !asset.getPath().contains("/../");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * getPort() returns -1 when no port is given, so only an implicit port or 443 passes.
   */
  static boolean base(URI value) {
    return "https".equals(value.getScheme()) && value.getUserInfo() == null &&
        (value.getPort() == -1 || value.getPort() == 443) && value.getFragment() == null;
  }

  /**
   * On github.com a URL passes only if it equals one of the three feed constants, is an APK asset,
   * or is a tagged release manifest named update.json, update-android9.json or
   * update-canonical.json. Any other host passes only when it is one of the three listed
   * release-asset hosts.
   */
  static boolean transfer(String value) {
    try {
      URI item = URI.create(value);
      if (!base(item)) return false;
      if ("github.com".equals(item.getHost()))
        return item.getRawQuery() == null && item.getPath().equals(item.getRawPath()) &&
            !item.getPath().contains("/../") &&
            (value.equals(FEED) || value.equals(SKAZKA_FEED) || value.equals(CANONICAL_FEED) ||
            asset(value) || item.getPath().matches(repoPattern() +
                "/releases/download/[A-Za-z0-9._-]+/update(?:-android9|-canonical)?\\.json"));
      return Arrays.asList("release-assets.githubusercontent.com",
          "objects.githubusercontent.com", "github-releases.githubusercontent.com")
          .contains(item.getHost());
    } catch (Exception e) {
      return false;
    }
  }
}
