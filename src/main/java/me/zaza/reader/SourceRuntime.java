/*
 * Holds the process-wide active source manifest and keeps SourceAdapters in step with it. It
 * switches between the built-in manifest and one taken from a runtime pack. The fields are
 * volatile, but active and remote are written separately, so a reader may briefly see them out of
 * step.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class SourceRuntime {
    private static final SourceManifest BUILTIN = SourceManifest.builtin();
    private static volatile SourceManifest active = BUILTIN;
    private static volatile boolean remote;

    private SourceRuntime() {}

    static SourceManifest current() {
        return active;
    }

    static SourceAdapter adapter() {
        return SourceAdapters.current();
    }

    static boolean remoteActive() {
        return remote;
    }

    static boolean supports(SourceCapability capability) {
        return adapter().supports(capability);
    }

    static void apply(RuntimePack pack) {
        // Falls back to the built-in manifest when the pack is absent or the feature is off.
        if (pack == null || !pack.feature("sourceDsl", false)) {
            active = BUILTIN;
            SourceAdapters.apply(active);
            remote = false;
            return;
        }
        try {
            JSONObject source = pack.source("zazaza");
            if (source == null) throw new IllegalArgumentException("Source Manifest отсутствует");
            active = SourceManifest.parse(source);
            SourceAdapters.apply(active);
            remote = true;
        } catch (Exception e) {
            active = BUILTIN;
            SourceAdapters.apply(active);
            remote = false;
        }
    }

    static void resetForTests() {
        active = BUILTIN;
        SourceAdapters.reset();
        remote = false;
    }

    static void useForTests(SourceManifest manifest) {
        active = manifest == null ? BUILTIN : manifest;
        SourceAdapters.apply(active);
        // remote reflects only whether a non-null manifest was supplied.
        remote = manifest != null;
    }
}
