/*
 * The things a source adapter can do; callers check one before using that part of the source.
 */
package me.zaza.reader;

enum SourceCapability {
    SEARCH, CATALOG, METADATA, CHAPTER_LIST, CHAPTER_CONTENT, AUTH, BOOKMARK_SYNC, PROGRESS_SYNC, COVERS
}
