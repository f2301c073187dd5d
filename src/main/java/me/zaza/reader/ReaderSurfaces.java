/*
 * Picks a reader surface for a content object from ContentEngine's renderer choice and wraps the
 * matching native reader; any case whose inputs are missing returns null, so callers must handle
 * null.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

final class ReaderSurfaces {
    static ReaderSurface create(Context context, JSONObject content, File imageFolder) {
        ContentEngine.Renderer renderer = ContentEngine.rendererFor(content);
        if (renderer == ContentEngine.Renderer.IMAGE) {
            if (imageFolder == null) return null;
            return new ImageReaderSurface(new NativeReader(context, content, imageFolder));
        }
        if (renderer == ContentEngine.Renderer.TEXT) {
            TextDocument document = TextDocument.from(content);
            if (document.empty()) return null;
            return new TextReaderSurface(new NativeTextReader(context, document));
        }
        if (renderer == ContentEngine.Renderer.MIXED) {
            MixedContentStore store = new MixedContentStore(context);
            File folder = store.folder(content.optString("id"));
            // The mixed case needs the content to be found in MixedContentStore; the folder is
            // computed before that check but only used after it.
            if (store.find(content.optString("id")) == null) return null;
            return new MixedReaderSurface(new NativeMixedReader(context, content, folder));
        }
        return null;
    }

    private ReaderSurfaces() {}
}
