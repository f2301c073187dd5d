/*
 * Presents the image, text and mixed stores as one library. list merges all three with the newest
 * first, find looks up an id across them, and delete routes by the kind that ContentDescriptor
 * reads from the item. Every store is built on the application context, so a ContentStore does not
 * hold an activity. A successful delete also reports the item to DownloadQueue.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class ContentStore {
    final Context context;
    final ChapterStore images;
    final TextContentStore text;
    final MixedContentStore mixed;

    ContentStore(Context context) {
        this.context = context.getApplicationContext();
        images = new ChapterStore(this.context);
        text = new TextContentStore(this.context);
        mixed = new MixedContentStore(this.context);
    }

    List<JSONObject> list() {
        List<JSONObject> out = new ArrayList<>();
        out.addAll(images.list());
        out.addAll(text.list());
        out.addAll(mixed.list());
        // Items without savedAt sort as 0, so they end up last.
        out.sort(Comparator.comparingLong((JSONObject value) -> value.optLong("savedAt")).reversed());
        return out;
    }

    /**
     * The text and mixed stores are asked first. Image items are found by scanning the whole image
     * list for a matching id, and a null id matches nothing there.
     */
    JSONObject find(String requestedId) {
        JSONObject textItem = text.find(requestedId);
        if (textItem != null) return textItem;
        JSONObject mixedItem = mixed.find(requestedId);
        if (mixedItem != null) return mixedItem;
        for (JSONObject item : images.list()) {
            if (requestedId != null && requestedId.equals(item.optString("id"))) return item;
        }
        return null;
    }

    JSONObject saveText(JSONObject job) { return text.save(job); }
    JSONObject saveMixed(JSONObject job, Map<Integer, File> media) { return mixed.save(job, media); }

    File imageFolder(JSONObject item) {
        return item != null && ContentDescriptor.from(item).kind == ContentKind.IMAGE
                ? images.folder(item.optString("id")) : null;
    }

    File mixedFolder(JSONObject item) {
        return item != null && ContentDescriptor.from(item).kind == ContentKind.MIXED
                ? mixed.folder(item.optString("id")) : null;
    }

    boolean delete(JSONObject item) {
        if (item == null) return false;
        ContentKind kind = ContentDescriptor.from(item).kind;
        String id = item.optString("id");
        if (kind == ContentKind.TEXT) {
            boolean deleted = text.delete(id);
            if (deleted) DownloadQueue.deletedContent(context, item);
            return deleted;
        }
        if (kind == ContentKind.MIXED) {
            boolean deleted = mixed.delete(id);
            if (deleted) DownloadQueue.deletedContent(context, item);
            return deleted;
        }
        if (kind == ContentKind.IMAGE) {
            // The image delete returns no result, so success is judged by whether the item's
            // folder is gone afterwards.
            images.delete(id);
            boolean deleted = !images.folder(id).exists();
            if (deleted) DownloadQueue.deletedContent(context, item);
            return deleted;
        }
        // Items of any other kind are never deleted and never reported to the queue.
        return false;
    }
}
