/*
 * Builds a screen where the user proposes a corrected translation for one localization key and
 * sends it for moderation. The language starts from Localization.effectiveLanguage and is kept in
 * the locale field. Picking another language in the dialog changes that field and calls show()
 * again, which rebuilds the whole screen so every shown value follows the new language. Choosing
 * an entry from the search list fills the read-only current text. The send button checks the key
 * and the proposal, passes them to LocalizationClient.submitSuggestion, and rebuilds the screen on
 * success. Earlier submissions are listed at the bottom, and each can be queried for its status.
 */
package me.zaza.reader;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

final class LocalizationSuggestionUi {
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;
    /**
     * Either "ru" or "en". It is used both to read the current values and as the language of the
     * submitted suggestion, and it survives show() calls so a rebuild keeps the choice.
     */
    String locale;

    LocalizationSuggestionUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.ui = activity.library;
        this.back = back;
        locale = Localization.effectiveLanguage(activity);
    }

    void show() {
        LinearLayout root = ui.screen("Исправление перевода",
                "Предложение попадёт на модерацию и не заменит официальный текст автоматически.");
        ui.setBack(back);
        ui.action(root, "Язык: " +
                ("ru".equals(locale) ? "Русский" : "English"), () -> new AlertDialog.Builder(activity)
                .setTitle("Язык предложения")
                .setSingleChoiceItems(new String[]{"Русский", "English"}, "ru".equals(locale) ? 0 : 1,
                        (dialog, item) -> {
                            // Any choice other than the first maps to "en", which matches the
                            // two-item list above.
                            locale = item == 0 ? "ru" : "en";
                            dialog.dismiss();
                            show();
                        })
                .setNegativeButton("Отмена", null)
                .show());

        List<String> keys = Localization.suggestionKeys(activity);
        String[] terms = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            // Each entry reads "key — value", so key greeting with value Hello becomes "greeting —
            // Hello". The click and send handlers cut the key back out at that separator.
            terms[i] = key + " — " + Localization.valueForKey(activity, key, locale);
        }
        AutoCompleteTextView search = new AutoCompleteTextView(activity);
        search.setSingleLine(true);
        // Suggestions appear after a single typed character.
        search.setThreshold(1);
        search.setHint("Начните вводить ключ или текст");
        search.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, terms));
        root.addView(search);

        EditText current = new EditText(activity);
        current.setHint("Текущий текст");
        current.setMinLines(2);
        // The field is selectable but has no key listener, so the official text can be copied but
        // not edited; only code fills it.
        current.setFocusable(false);
        current.setTextIsSelectable(true);
        current.setKeyListener(null);
        root.addView(current);

        EditText suggestion = new EditText(activity);
        suggestion.setHint("Предложенный вариант");
        suggestion.setMinLines(2);
        suggestion.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        root.addView(suggestion);

        EditText comment = new EditText(activity);
        comment.setHint("Комментарий — необязательно");
        comment.setMinLines(2);
        comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        root.addView(comment);

        // A one-element array lets the lambdas below change the chosen key. An empty string means
        // nothing has been picked from the list yet.
        String[] selectedKey = {""};
        search.setOnItemClickListener((parent, view, position, id) -> {
            String value = String.valueOf(parent.getItemAtPosition(position));
            int separator = value.indexOf(" — ");
            // Everything before the first " — " is the key; an entry without the separator is used
            // whole.
            selectedKey[0] = separator >= 0 ? value.substring(0, separator) : value;
            current.setText(Localization.valueForKey(activity, selectedKey[0], locale));
            suggestion.setText("");
            suggestion.requestFocus();
        });

        // The button is created with a no-op action and gets its real listener afterwards, because
        // a lambda in sendButton's own initializer could not refer to sendButton to disable it.
        Button sendButton = ui.action(root, "Отправить на модерацию", () -> {});
        sendButton.setOnClickListener(view -> {
            String key = selectedKey[0];
            // Without a list pick, typed text is accepted only if it equals a known key after
            // being cut at the separator and trimmed. The current field is then refilled so the
            // submitted original text matches that key.
            if (key.isEmpty()) {
                String typed = search.getText().toString();
                int separator = typed.indexOf(" — ");
                key = (separator >= 0 ? typed.substring(0, separator) : typed).trim();
                if (!keys.contains(key)) {
                    activity.toast("Выберите строку из списка");
                    return;
                }
                current.setText(Localization.valueForKey(activity, key, locale));
            }
            String proposed = suggestion.getText().toString().trim();
            if (proposed.isEmpty()) {
                activity.toast("Введите предложенный вариант");
                return;
            }
            // The button stays disabled until the callback arrives, so repeated taps cannot send
            // the same suggestion twice while the request is pending.
            sendButton.setEnabled(false);
            LocalizationClient.submitSuggestion(activity, key, locale, current.getText().toString(),
                    proposed, comment.getText().toString(), (ok, message) -> {
                        sendButton.setEnabled(true);
                        activity.toast(message);
                        // On success, show() rebuilds the screen, which clears all fields and
                        // refreshes the list of earlier suggestion ids.
                        if (ok) show();
                    });
        });

        ui.label(root, "После принятия исправление попадёт в общий словарь и сможет распространиться без пересборки APK.", 13, 0xff9baec7);
        List<String> ids = LocalizationClient.suggestionIds(activity);
        if (!ids.isEmpty()) {
            ui.label(root, "Мои последние предложения", 18, 0xffedf5ff);
            for (String id : ids) {
                // Each id gets its own button, and its status result is shown only as a toast.
                ui.action(root, id + "  ›", () -> LocalizationClient.checkStatus(activity, id,
                        (ok, message) -> activity.toast(message)));
            }
        }
    }
}
