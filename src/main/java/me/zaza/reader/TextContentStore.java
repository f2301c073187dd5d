/*
 * Keeps each normalized text record as its own JSON file in a "content-text" folder under the
 * app's files directory. Each file is named by the record's 64-character hex id. save normalizes
 * the input, stamps it with savedAt and writes it atomically. list and find read files back and
 * check them again: a record is returned only if its id matches the file name, its descriptor kind
 * is TEXT and its body is not empty. Files that cannot be read or fail these checks are skipped
 * without an error.
 */
package me.zaza.reader;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class TextContentStore {
    private final File root;

    TextContentStore(Context context) {
        root = new File(context.getFilesDir(), "content-text");
        // The result of mkdirs is ignored, so a folder that could not be created only shows up as
        // a failure on the first write.
        root.mkdirs();
    }

    JSONObject save(JSONObject source) {
        JSONObject record = TextContentRecord.normalize(source);
        try {
            record.put("savedAt", System.currentTimeMillis());
            write(file(record.getString("id")), record);
            return record;
        } catch (Exception error) {
            // Validation errors from normalize, such as a missing body or one over the limit,
            // reach the caller unchanged. Only checked exceptions are wrapped.
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw new IllegalStateException("Не удалось сохранить текст", error);
        }
    }

    List<JSONObject> list() {
        List<JSONObject> result = new ArrayList<>();
        // Only names in the exact form that TextContentRecord.hash produces are read; temporary or
        // unrelated files are ignored.
        File[] files = root.listFiles((directory, name) -> name.matches("[a-f0-9]{64}\\.json"));
        if (files != null) for (File file : files) {
            try {
                // Text limit plus headroom for the record's metadata fields.
                if (file.length() < 2 || file.length() > TextContentRecord.MAX_BYTES + 65_536L) continue;
                JSONObject record = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                String expected = file.getName().substring(0, 64);
                TextDocument document = TextDocument.from(record);
                if (expected.equals(record.optString("id")) && ContentDescriptor.from(record).kind == ContentKind.TEXT && !document.empty()) result.add(record);
            } catch (Exception ignored) {}
        }
        // Newest first. A record without savedAt counts as 0, so it sorts last.
        result.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("savedAt")).reversed());
        return result;
    }

    JSONObject find(String id) {
        // Only 64 lowercase hex characters reach file(), so the id can never add path separators
        // or point outside root.
        if (id == null || !id.matches("[a-f0-9]{64}")) return null;
        try {
            File candidate = file(id);
            if (!candidate.isFile()) return null;
            JSONObject value = new JSONObject(new String(Files.readAllBytes(candidate.toPath()), StandardCharsets.UTF_8));
            return id.equals(value.optString("id")) && ContentDescriptor.from(value).kind == ContentKind.TEXT && !TextDocument.from(value).empty() ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    boolean delete(String id) {
        if (id == null || !id.matches("[a-f0-9]{64}")) return false;
        File candidate = file(id);
        // An id whose file is already gone counts as deleted, so deleting twice returns true both
        // times.
        return !candidate.exists() || candidate.delete();
    }

    File file(String id) {
        return new File(root, id + ".json");
    }

    /**
     * AtomicFile commits the new bytes only on finishWrite. failWrite throws away a partial write,
     * so any earlier version of the record stays readable.
     */
    private static void write(File file, JSONObject value) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }
}
