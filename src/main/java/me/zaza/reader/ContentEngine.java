/*
 * Maps a content descriptor's kind to one of a fixed set of renderers and reports which renderers
 * exist now. AUDIO and VIDEO share MEDIA, which availableNow reports as unavailable, and any other
 * kind gets UNSUPPORTED.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class ContentEngine {
    enum Renderer {
        TEXT, IMAGE, MEDIA, MIXED, UNSUPPORTED
    }

    private ContentEngine() {
    }

    static ContentDescriptor describe(JSONObject content) {
        return ContentDescriptor.from(content);
    }

    static Renderer rendererFor(JSONObject content) {
        return rendererFor(describe(content));
    }

    static Renderer rendererFor(ContentDescriptor descriptor) {
        // A null descriptor gives UNSUPPORTED instead of throwing in the switch.
        if (descriptor == null) return Renderer.UNSUPPORTED;
        switch (descriptor.kind) {
            case TEXT:
                return Renderer.TEXT;
            case IMAGE:
                return Renderer.IMAGE;
            case AUDIO:
            case VIDEO:
                return Renderer.MEDIA;
            case MIXED:
                return Renderer.MIXED;
            default:
                return Renderer.UNSUPPORTED;
        }
    }

    /**
     * Only the TEXT, IMAGE and MIXED renderers return true; MEDIA and UNSUPPORTED return false.
     */
    static boolean availableNow(Renderer renderer) {
        return renderer == Renderer.IMAGE || renderer == Renderer.TEXT
                || renderer == Renderer.MIXED;
    }

    static boolean usesMediaCore(ContentKind kind) {
        return kind == ContentKind.AUDIO || kind == ContentKind.VIDEO;
    }
}
