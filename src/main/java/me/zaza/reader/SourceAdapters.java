/*
 * Holds the process-wide source adapter. It starts as an adapter over the built-in manifest;
 * apply swaps in one over another manifest and reset goes back to the built-in one. all lists the
 * adapters by source id.
 */
package me.zaza.reader;

import java.util.Collections;
import java.util.Map;

final class SourceAdapters {
    private static final SourceAdapter BUILTIN = new ManifestSourceAdapter(SourceManifest.builtin());
    private static volatile SourceAdapter current = BUILTIN;

    private SourceAdapters() {}

    static SourceAdapter current() {
        return current;
    }

    static void apply(SourceManifest manifest) {
        current = new ManifestSourceAdapter(manifest);
    }

    static void reset() {
        current = BUILTIN;
    }

    static Map<String, SourceAdapter> all() {
        SourceAdapter adapter = current;
        return Collections.singletonMap(adapter.id(), adapter);
    }
}
