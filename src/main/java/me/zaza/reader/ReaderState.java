/*
 * Holds a reader's content progress together with an opaque JSON blob of renderer view state, and
 * converts both to and from one JSON object with "progress" and "visual" keys.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class ReaderState {
    final ContentProgress progress;
    final JSONObject visual;

    ReaderState(ContentProgress progress, JSONObject visual) {
        this.progress = progress == null ? ContentProgress.fromJson(null) : progress;
        try {
            // Copies visual by reparsing its text, so later edits to the caller's object do not
            // alter this state.
            this.visual = visual == null ? new JSONObject() : new JSONObject(visual.toString());
        } catch (Exception error) {
            throw new IllegalArgumentException("Некорректное состояние renderer");
        }
    }

    JSONObject toJson() {
        try {
            return new JSONObject()
                .put("progress", progress.toJson())
                .put("visual", visual);
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось сохранить состояние чтения", error);
        }
    }

    static ReaderState fromJson(JSONObject value) {
        if (value == null) return new ReaderState(ContentProgress.fromJson(null), null);
        JSONObject progressJson = value.optJSONObject("progress");
        // A top-level position or page means the whole object is read as the progress itself.
        if (progressJson == null && (value.has("position") || value.has("page"))) {
            progressJson = value;
        }
        return new ReaderState(ContentProgress.fromJson(progressJson), value.optJSONObject("visual"));
    }
}
