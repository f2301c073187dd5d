/*
 * Adapts a SourceManifest to the SourceAdapter interface. The id and manifest come straight from
 * the wrapped manifest. Every instance reports the same fixed capability set, built once in the
 * constructor as an unmodifiable EnumSet so callers cannot change it. A null manifest is refused
 * at construction.
 */
package me.zaza.reader;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

final class ManifestSourceAdapter implements SourceAdapter {
    private final SourceManifest manifest;
    private final Set<SourceCapability> capabilities;

    ManifestSourceAdapter(SourceManifest manifest) {
        if (manifest == null) throw new IllegalArgumentException("Source Manifest обязателен");
        this.manifest = manifest;
        this.capabilities = Collections.unmodifiableSet(EnumSet.of(
                SourceCapability.SEARCH, SourceCapability.CATALOG, SourceCapability.METADATA,
                SourceCapability.CHAPTER_LIST, SourceCapability.CHAPTER_CONTENT,
                SourceCapability.AUTH, SourceCapability.BOOKMARK_SYNC,
                SourceCapability.PROGRESS_SYNC, SourceCapability.COVERS));
    }

    @Override public String id() { return manifest.id; }
    @Override public SourceManifest manifest() { return manifest; }
    @Override public Set<SourceCapability> capabilities() { return capabilities; }
}
