/*
 * Translates visible UI text between Russian and English at runtime, using catalogs bundled in
 * assets plus an optional overrides file in app storage. install attaches a pre-draw hook to a
 * window root, and the hook repeatedly walks the view tree, rewriting text, hints and content
 * descriptions through text(). Lookup tries an exact match in either language, then prefix entries
 * longest first with phrase substitution on the tail, then a few fixed fallbacks. Catalogs load
 * once into static collections under the class lock, and overrides are re-read at most every five
 * seconds, only when the file's modification time changes.
 */
package me.zaza.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.LocaleList;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Localization {
    static final String RU = "ru";
    static final String EN = "en";

    private static final String CATALOG = "i18n/catalog.json";
    private static final String LANGUAGE_CATALOG = "i18n/catalog-language.json";
    private static final String OVERRIDES = "i18n/overrides.json";
    private static final String LANGUAGE_TAG = "skazka:i18n:language";
    private static final String LANGUAGE_SUMMARY_TAG = "skazka:i18n:language-summary";

    /**
     * Non-prefix entries are keyed by both their Russian and their English text, so a string in
     * either language finds the same entry; a later entry with the same text replaces an earlier
     * one.
     */
    private static final Map<String, Entry> RU_EXACT = new HashMap<>();
    private static final Map<String, Entry> EN_EXACT = new HashMap<>();
    /**
     * PREFIXES holds prefix entries, sorted longest first once loading ends, while ALL keeps every
     * entry in load order for lookups by key.
     */
    private static final List<Entry> PREFIXES = new ArrayList<>();
    private static final List<Entry> ALL = new ArrayList<>();
    /**
     * Override maps are keyed by entry key rather than by text, and copy stores only non-blank
     * values in them.
     */
    private static final Map<String, String> RU_OVERRIDE = new HashMap<>();
    private static final Map<String, String> EN_OVERRIDE = new HashMap<>();
    /**
     * Keys are weak and each hook holds its root only weakly, so a registration does not keep a
     * discarded window alive; explicit synchronized blocks make the check-then-put atomic.
     */
    private static final Map<View, RootHook> HOOKS =
        Collections.synchronizedMap(new WeakHashMap<View, RootHook>());
    private static boolean loaded;
    /**
     * Starting at Long.MIN_VALUE means the first check never equals a real timestamp or the -1
     * used for a missing file, so the maps are always initialised once.
     */
    private static long overrideModified = Long.MIN_VALUE;
    private static long overrideCheck;

    private Localization() {
    }

    /**
     * Registers one hook per decor view; a repeat call for the same decor view only rebinds the
     * hook to the given activity.
     */
    static void install(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        synchronized (HOOKS) {
            RootHook existing = HOOKS.get(root);
            // This return also skips the posted pass below, because the existing hook covers the
            // next frame anyway.
            if (existing != null) {
                existing.activity(activity);
                return;
            }
            RootHook hook = new RootHook(root, activity);
            HOOKS.put(root, hook);
            root.getViewTreeObserver().addOnPreDrawListener(hook);
        }
        // Posting defers the first pass until the views queued on this root have been attached.
        root.post(() -> {
            injectLanguageRow(activity, root);
            translateTree(root);
        });
    }

    /**
     * Used for roots without an activity, such as dialog windows; the hook gets no activity, so it
     * never injects the language row.
     */
    static void install(View root) {
        if (root == null) {
            return;
        }
        synchronized (HOOKS) {
            if (HOOKS.containsKey(root)) {
                return;
            }
            RootHook hook = new RootHook(root, null);
            HOOKS.put(root, hook);
            root.getViewTreeObserver().addOnPreDrawListener(hook);
        }
        root.post(() -> translateTree(root));
    }

    /**
     * Per-app locales win over the system configuration, and any language other than Russian maps
     * to English, so "de" gives EN; any exception falls back to RU.
     */
    static String effectiveLanguage(Context context) {
        try {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            LocaleList locales = manager == null ? LocaleList.getEmptyLocaleList() :
                manager.getApplicationLocales();
            Locale locale = !locales.isEmpty() ? locales.get(0)
                : context.getResources().getConfiguration().getLocales().get(0);
            return RU.equals(locale.getLanguage()) ? RU : EN;
        } catch (Exception error) {
            return RU;
        }
    }

    /**
     * Returns the raw language code of the per-app locale, or "" when the app follows the system
     * language, so values other than ru or en can appear.
     */
    static String explicitLanguage(Context context) {
        try {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            LocaleList locales = manager == null ? LocaleList.getEmptyLocaleList() :
                manager.getApplicationLocales();
            return !locales.isEmpty() ? locales.get(0).getLanguage() : "";
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Language names stay untranslated, and any explicit language other than ru is summarised as
     * English.
     */
    static String languageSummary(Context context) {
        String language = explicitLanguage(context);
        if (language.isEmpty()) {
            return text(context, "Системный язык");
        }
        return RU.equals(language) ? "Русский" : "English";
    }

    static void showLanguagePicker(Activity activity) {
        String current = explicitLanguage(activity);
        // Maps "" to 0, ru to 1 and anything else to 2, matching the order of labels.
        int checked = current.isEmpty() ? 0 : RU.equals(current) ? 1 : 2;
        String[] labels = new String[] {
            text(activity, "Системный язык"),
            "Русский",
            "English"
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(text(activity, "Язык приложения"))
            .setSingleChoiceItems(labels, checked, (picker, choice) -> {
                LocaleManager manager = activity.getSystemService(LocaleManager.class);
                if (manager == null) {
                    return;
                }
                // Choice 0 clears the per-app locales, returning the app to the system language.
                LocaleList selection = choice == 0 ? LocaleList.getEmptyLocaleList() :
                    LocaleList.forLanguageTags(choice == 1 ? RU : EN);
                manager.setApplicationLocales(selection);
                picker.dismiss();
            })
            .setNegativeButton(text(activity, "Отмена"), null)
            .create();
        // The dialog's window content exists only once it is shown, so its root is hooked from the
        // show listener and its own texts get translated.
        dialog.setOnShowListener(ignored -> {
            if (dialog.getWindow() != null) {
                install(dialog.getWindow().getDecorView());
            }
        });
        dialog.show();
    }

    /**
     * Flattens to String, which drops any spans; null becomes "".
     */
    static String text(Context context, CharSequence source) {
        return text(context, source == null ? "" : source.toString());
    }

    /**
     * Each line is translated on its own; the -1 limit keeps trailing empty lines, so "A\n" splits
     * into "A" and "" and rejoins with its final newline.
     */
    static String text(Context context, String source) {
        if (source == null || source.isEmpty()) {
            return source == null ? "" : source;
        }
        ensureLoaded(context);
        refreshOverrides(context);
        String language = effectiveLanguage(context);
        String[] lines = source.split("\\n", -1);
        if (lines.length == 1) return line(language, source);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            out.append(line(language, lines[i]));
        }
        return out.toString();
    }

    /**
     * Tries, in order: the arrow decorator, exact entries, prefix entries, then the fixed English
     * fallbacks; unmatched text is returned unchanged.
     */
    private static String line(String language, String source) {
        String decorator = "  ›";
        // Button labels carry a trailing "  ›"; it is stripped, the base translated and the arrow
        // put back, while an unchanged base returns the original string as is.
        if (source.endsWith(decorator)) {
            String base = source.substring(0, source.length() - decorator.length());
            String translated = line(language, base);
            return translated.equals(base) ? source : translated + decorator;
        }
        // Both maps are checked whatever the target, so text already shown in either language
        // converts to the target.
        Entry exact = RU_EXACT.get(source);
        if (exact == null) exact = EN_EXACT.get(source);
        if (exact != null) return value(language, exact);
        // With PREFIXES sorted longest first, a prefix "AB" wins over "A" for "ABC", leaving tail
        // "C"; the sort key is the longer of the two texts, and per entry ru is tried before en.
        for (Entry entry : PREFIXES) {
            String prefix = null;
            if (source.startsWith(entry.ru)) {
                prefix = entry.ru;
            } else if (source.startsWith(entry.en)) {
                prefix = entry.en;
            }
            if (prefix != null) {
                String suffix = source.substring(prefix.length());
                return value(language, entry) + translateTail(language, suffix);
            }
        }
        // These fallbacks apply only when the target is English; Russian output keeps the source.
        if (EN.equals(language)) {
            if (source.endsWith(" · чтение на сайте")) {
                return source.substring(0, source.length() - " · чтение на сайте".length()) +
                    " · reading on website";
            }
            if (source.equals("Skazka Hub · настройки")) {
                return "Skazka Hub · settings";
            }
            if (source.equals("Skazka Hub · аккаунт Grouple")) {
                return "Skazka Hub · Grouple account";
            }
        }
        return source;
    }

    /**
     * Plain substring replacements anywhere in the tail; order matters, since " подключён" first
     * would turn " не подключён" into " не connected", and " глав" before " глава " would produce
     * " chaptersа ".
     */
    private static String translateTail(String language, String tail) {
        if (!EN.equals(language)) return tail;
        return tail
            .replace(" не подключён", " not connected")
            .replace(" подключён", " connected")
            .replace(" из ", " of ")
            .replace(" глава ", " chapter ")
            .replace(" глав", " chapters")
            .replace(" стр. ", " p. ")
            .replace(" · дочитано", " · finished")
            .replace(" · завершён", " · complete")
            .replace(" · ошибок: ", " · errors: ")
            .replace(" · конфликтов: ", " · conflicts: ")
            .replace(" · без изменений: ", " · unchanged: ")
            .replace(" · закладки аккаунта: ", " · account bookmarks: ")
            .replace(" · позиции аккаунта: ", " · account positions: ")
            .replace(" · неподдерживаемых: ", " · unsupported: ")
            .replace(" · ошибок разбора: ", " · parse errors: ");
    }

    /**
     * A non-blank override for the entry's key wins; any language other than RU yields the English
     * text.
     */
    private static String value(String language, Entry entry) {
        Map<String, String> overrides = RU.equals(language) ? RU_OVERRIDE : EN_OVERRIDE;
        String override = overrides.get(entry.key);
        if (override != null && !override.trim().isEmpty()) {
            return override;
        }
        return RU.equals(language) ? entry.ru : entry.en;
    }

    /**
     * EditText is tested first because it is also a TextView, so only its hint is translated and
     * text the user typed is left alone; children are visited depth first.
     */
    static void translateTree(View root) {
        if (root == null) return;
        Context context = root.getContext();
        if (root instanceof EditText) {
            EditText edit = (EditText) root;
            CharSequence hint = edit.getHint();
            if (hint != null) setHint(edit, text(context, hint));
        } else if (root instanceof TextView) {
            TextView text = (TextView) root;
            CharSequence value = text.getText();
            if (value != null) setText(text, text(context, value));
            CharSequence hint = text.getHint();
            if (hint != null) setHint(text, text(context, hint));
        }
        CharSequence description = root.getContentDescription();
        if (description != null) {
            String translated = text(context, description);
            // Writing only on change avoids setting the same description again on every pass.
            if (!translated.contentEquals(description)) {
                root.setContentDescription(translated);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                translateTree(group.getChildAt(i));
            }
        }
    }

    /**
     * Comparing first avoids re-setting identical text, which would trigger layout work each
     * throttled pass; when text changes, the plain String replaces any styled text.
     */
    private static void setText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) {
            view.setText(value);
        }
    }

    private static void setHint(TextView view, String value) {
        CharSequence current = view.getHint();
        if (current == null || !value.contentEquals(current)) {
            view.setHint(value);
        }
    }

    /**
     * Entries of the second catalog follow the first, so exact maps prefer its text on a clash
     * while key scans over ALL find the first catalog's entry; List.sort is stable, so
     * equal-length prefixes keep load order.
     */
    private static void ensureLoaded(Context context) {
        synchronized (Localization.class) {
            if (loaded) return;
            loadCatalog(context, CATALOG);
            loadCatalog(context, LANGUAGE_CATALOG);
            PREFIXES.sort(Comparator
                .comparingInt((Entry entry) -> Math.max(entry.ru.length(), entry.en.length()))
                .reversed());
            loaded = true;
        }
    }

    /**
     * Any failure, such as a missing asset or a missing key/ru/en field, stops this catalog
     * silently and keeps the entries added so far; "prefix" defaults to false.
     */
    private static void loadCatalog(Context context, String asset) {
        try (InputStream stream = context.getAssets().open(asset)) {
            JSONObject document = new JSONObject(read(stream));
            JSONArray entries = document.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.getJSONObject(i);
                Entry entry = new Entry(
                    item.getString("key"),
                    item.getString("ru"),
                    item.getString("en"),
                    item.optBoolean("prefix")
                );
                ALL.add(entry);
                if (entry.prefix) {
                    PREFIXES.add(entry);
                } else {
                    RU_EXACT.put(entry.ru, entry);
                    EN_EXACT.put(entry.en, entry);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Throttled by wall-clock time: calls at 1000 and 4000 ms do one check. A missing file reads
     * as -1, so deleting it clears the maps once; a parse failure leaves both maps empty until the
     * modification time changes again.
     */
    private static void refreshOverrides(Context context) {
        long now = System.currentTimeMillis();
        synchronized (Localization.class) {
            if (now - overrideCheck < 5000) return;
            overrideCheck = now;
            File file = new File(context.getFilesDir(), OVERRIDES);
            long modified = file.isFile() ? file.lastModified() : -1;
            if (modified == overrideModified) return;
            overrideModified = modified;
            RU_OVERRIDE.clear();
            EN_OVERRIDE.clear();
            if (!file.isFile()) return;
            try (InputStream stream = new FileInputStream(file)) {
                JSONObject document = new JSONObject(read(stream));
                copy(document.optJSONObject(RU), RU_OVERRIDE);
                copy(document.optJSONObject(EN), EN_OVERRIDE);
            } catch (Exception ignored) {
                RU_OVERRIDE.clear();
                EN_OVERRIDE.clear();
            }
        }
    }

    /**
     * A missing language object leaves the target map empty, and blank values are skipped so
     * catalog text stays in effect.
     */
    private static void copy(JSONObject object, Map<String, String> target) {
        if (object == null) return;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = object.optString(key, "");
            if (!value.trim().isEmpty()) target.put(key, value);
        }
    }

    /**
     * Only exact-entry keys are listed, sorted; a key defined in both catalogs appears twice.
     */
    static List<String> suggestionKeys(Context context) {
        ensureLoaded(context);
        List<String> result = new ArrayList<>();
        for (Entry entry : ALL) {
            if (!entry.prefix) result.add(entry.key);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Linear scan where the first entry with the key wins; an unknown key gives "", and any
     * language other than RU reads English.
     */
    static String valueForKey(Context context, String key, String language) {
        ensureLoaded(context);
        refreshOverrides(context);
        for (Entry entry : ALL) {
            if (entry.key.equals(key)) {
                Map<String, String> overrides = RU.equals(language) ? RU_OVERRIDE : EN_OVERRIDE;
                String override = overrides.get(key);
                if (override != null && !override.trim().isEmpty()) return override;
                return RU.equals(language) ? entry.ru : entry.en;
            }
        }
        return "";
    }

    /**
     * Collects all bytes before decoding, so UTF-8 characters split across 8 KB chunk boundaries
     * decode intact.
     */
    private static String read(InputStream stream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int read;
        while ((read = stream.read(data)) >= 0) buffer.write(data, 0, read);
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * When both tagged views already exist, only their label and summary are refreshed, so
     * repeated hook passes never add duplicate rows.
     */
    private static void injectLanguageRow(Activity activity, View root) {
        LinearLayout list = findSettingsList(root);
        if (list == null) return;
        Button existing = findTaggedButton(list, LANGUAGE_TAG);
        TextView existingSummary = findTaggedText(list, LANGUAGE_SUMMARY_TAG);
        if (existing != null && existingSummary != null) {
            String label = text(activity, "Язык приложения") + "  ›";
            if (!label.contentEquals(existing.getText())) existing.setText(label);
            setText(existingSummary, languageSummary(activity));
            return;
        }

        // Sizes are in dp scaled by density and truncated, so at density 2.75 the 14 dp padding
        // becomes 38 px.
        float density = activity.getResources().getDisplayMetrics().density;
        int horizontal = (int) (14 * density);
        int vertical = (int) (8 * density);
        Button button = new Button(activity);
        button.setTag(LANGUAGE_TAG);
        button.setText(text(activity, "Язык приложения") + "  ›");
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        button.setMinHeight((int) (48 * density));
        button.setTextColor(0xffedf5ff);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff243047));
        button.setOnClickListener(ignored -> showLanguagePicker(activity));

        TextView summary = new TextView(activity);
        summary.setTag(LANGUAGE_SUMMARY_TAG);
        summary.setText(languageSummary(activity));
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        summary.setTextColor(0xff9baec7);
        summary.setPadding(0, (int) (5 * density), 0, (int) (9 * density));

        // Inserts after the first two children when present: with five children the button lands
        // at 2 and the summary at 3, with one child at 1 and 2.
        int index = Math.min(2, list.getChildCount());
        list.addView(button, index,
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        list.addView(summary, index + 1,
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Depth-first search for a ScrollView whose first child is a LinearLayout containing a
     * settings heading; both heading languages are checked because earlier passes may already have
     * translated it.
     */
    private static LinearLayout findSettingsList(View root) {
        if (root instanceof ScrollView) {
            ScrollView scroll = (ScrollView) root;
            if (scroll.getChildCount() > 0 && scroll.getChildAt(0) instanceof LinearLayout) {
                LinearLayout content = (LinearLayout) scroll.getChildAt(0);
                if (hasSettingsHeading(content)) return content;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout found = findSettingsList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only the first three children at each level are inspected, so a heading further down the
     * list is not recognised.
     */
    private static boolean hasSettingsHeading(View root) {
        if (root instanceof TextView) {
            String value = ((TextView) root).getText().toString();
            if (value.equals("Настройки") || value.equals("Settings")) return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < Math.min(group.getChildCount(), 3); i++) {
                if (hasSettingsHeading(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * findTag returns the first view with the tag; a view of the wrong type yields null rather
     * than a later match.
     */
    private static Button findTaggedButton(ViewGroup group, String tag) {
        View found = findTag(group, tag);
        return found instanceof Button ? (Button) found : null;
    }

    private static TextView findTaggedText(ViewGroup group, String tag) {
        View found = findTag(group, tag);
        return found instanceof TextView ? (TextView) found : null;
    }

    /**
     * Checks the root itself before its children, depth first.
     */
    private static View findTag(View root, String tag) {
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTag(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The key links an entry to overrides and key lookups; prefix entries match the start of a
     * string instead of the whole string.
     */
    private static final class Entry {
        final String key;
        final String ru;
        final String en;
        final boolean prefix;

        Entry(String key, String ru, String en, boolean prefix) {
            this.key = key;
            this.ru = ru;
            this.en = en;
            this.prefix = prefix;
        }
    }

    /**
     * Always returns true so drawing is never cancelled; activity and root are held weakly so the
     * hook does not keep them alive.
     */
    private static final class RootHook implements ViewTreeObserver.OnPreDrawListener {
        final WeakReference<View> root;
        WeakReference<Activity> activity;
        long lastPass;

        RootHook(View root, Activity activity) {
            this.root = new WeakReference<>(root);
            this.activity = new WeakReference<>(activity);
        }

        void activity(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreDraw() {
            // uptimeMillis is monotonic, so clock changes cannot stall or speed up the throttle
            // below.
            long now = SystemClock.uptimeMillis();
            // Bound translation scans to a few passes per second; a skipped pass asks for one more
            // frame when the interval ends, so text changed in between is still translated.
            if (now - lastPass < 250) {
                View pending = root.get();
                if (pending != null) pending.postInvalidateDelayed(250 - (now - lastPass));
                return true;
            }
            lastPass = now;
            View view = root.get();
            if (view == null) return true;
            Activity current = activity.get();
            // Row injection needs a live activity, so dialog hooks and finishing or destroyed
            // activities only get translation.
            if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                injectLanguageRow(current, view);
            }
            translateTree(view);
            return true;
        }
    }
}
