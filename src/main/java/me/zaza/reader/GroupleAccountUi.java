/*
 * Builds the Grouple account screen on the activity's library UI. show picks a signed-in or guest
 * layout from GroupleAccountStore, then polls every 350 ms and rebuilds the screen when the
 * sign-in state flips. The guest layout asks GroupleAuthClient for available providers on
 * CatalogUi.EXEC and posts the result back through the activity handler. Results, and the poll,
 * are dropped once activity.openGeneration no longer matches the value captured when they started.
 * back runs when the user leaves and defaults to reopening SettingsUi.
 */
package me.zaza.reader;

import android.widget.LinearLayout;

final class GroupleAccountUi {
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;

    GroupleAccountUi(MainActivity activity) {
        // The default back action returns to settings.
        this(activity, () -> new SettingsUi(activity).show());
    }

    GroupleAccountUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.ui = activity.library;
        this.back = back;
    }

    void show() {
        LinearLayout content = ui.screen(
                "Аккаунт Grouple",
                "Аккаунт необязателен. Чтение, скачанные главы и подключение источников работают и без него."
        );
        ui.setBack(back);
        activity.status.setText("Skazka Hub · аккаунт Grouple");
        GroupleAccountStore store = new GroupleAccountStore(activity);
        // Both checks are needed. isSignedIn only reads stored fields, while token() decrypts and
        // clears the store on failure, so an unreadable token shows the guest layout.
        boolean authenticated = store.isSignedIn() && !store.token().isEmpty();
        if (authenticated) {
            signedIn(content, store);
        } else {
            guest(content);
        }
        // Passes the generation and the state just drawn, so the poll can detect a change.
        watchSessionState(activity.openGeneration, authenticated);
    }

    // Каждые 350 мс, пока экран открыт, проверяет состояние сессии и перерисовывает экран, если оно изменилось.
    private void watchSessionState(long generation, boolean authenticated) {
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops polling for good once the activity is going away or another screen has
                // changed openGeneration.
                if (activity.isDestroyed() || activity.isFinishing() || generation != activity.openGeneration) return;
                GroupleAccountStore current = new GroupleAccountStore(activity);
                boolean currentlyAuthenticated = current.isSignedIn() && !current.token().isEmpty();
                // The same test as in show. A corrupted token makes token() clear the store, which
                // also reads as a change to signed-out.
                if (currentlyAuthenticated != authenticated) {
                    // show() starts its own poll, so this one returns instead of rescheduling,
                    // keeping a single poll alive.
                    show();
                    return;
                }
                // Re-posts the same Runnable, which keeps the original generation and state for
                // comparison.
                activity.handler.postDelayed(this, 350L);
            }
        }, 350L);
    }

    private void signedIn(LinearLayout content, GroupleAccountStore store) {
        // An empty stored name falls back to a generic label.
        String name = store.displayName().isEmpty() ? "Пользователь Grouple" : store.displayName();
        ui.label(content, name, 20, 0xffEDF5FF);
        ui.label(content, "Вход: " + GroupleAuthClient.providerName(store.provider()), 15, 0xffB5EF86);
        if (!store.username().isEmpty()) ui.label(content, "@" + store.username(), 14, 0xff9BAEC7);
        ui.label(
                content,
                "Аккаунт Grouple отделён от аккаунтов сайтов. Пароли, cookies и токены источников в Grouple не передаются.",
                14,
                0xff9BAEC7
        );
        // show is passed as the callback so the screen can be redrawn after logout.
        ui.action(content, "Выйти из Grouple", () -> GroupleAuthClient.logout(activity, this::show));
        ui.label(
                content,
                "Выход из Grouple не разлогинивает ZazaZa и не удаляет локальную библиотеку.",
                13,
                0xff9BAEC7
        );
    }

    private void guest(LinearLayout content) {
        ui.label(content, "Гостевой режим", 20, 0xffEDF5FF);
        ui.label(
                content,
                "Сейчас данные приложения остаются локальными, а аккаунты источников подключаются отдельно. "
                        + "Grouple понадобится для межустройственной синхронизации и восстановления данных.",
                14,
                0xff9BAEC7
        );
        ui.label(content, "Проверка доступных способов входа…", 14, 0xffB5EF86);
        // Captured before the background task, so a late result can tell whether this screen is
        // still showing.
        long generation = activity.openGeneration;
        CatalogUi.EXEC.execute(() -> {
            try {
                // discover runs on the executor, off the main thread. Any exception it throws
                // switches to the warning branch below.
                GroupleAuthClient.Capabilities capabilities = GroupleAuthClient.discover(activity);
                activity.handler.post(() -> {
                    // Drops the result if the activity was destroyed or the screen changed
                    // meanwhile. Otherwise it appends below the loading label, which stays.
                    if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    renderProviders(content, capabilities);
                });
            } catch (Exception error) {
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    ui.label(
                            content,
                            "Grouple Auth сейчас недоступен. Гостевой режим продолжает работать без ограничений локального чтения.",
                            14,
                            0xffFFCF8C
                    );
                });
            }
        });
    }

    /**
     * Adds sign-in buttons only for providers reported as enabled, with a notice when neither is.
     * Passkey and e-mail are shown only as text when reported as planned. The same capabilities
     * object is handed to begin.
     */
    private void renderProviders(LinearLayout content, GroupleAuthClient.Capabilities capabilities) {
        if (capabilities.enabled("telegram"))
            ui.action(content, "Войти через Telegram", () -> GroupleAuthClient.begin(activity, capabilities, "telegram"));
        if (capabilities.enabled("google"))
            ui.action(content, "Войти через Google", () -> GroupleAuthClient.begin(activity, capabilities, "google"));
        if (!capabilities.enabled("telegram") && !capabilities.enabled("google"))
            ui.label(
                    content,
                    "Telegram и Google подготовлены в приложении, но ещё не включены на сервере.",
                    14,
                    0xffFFCF8C
            );
        if (capabilities.planned("passkey"))
            ui.label(
                    content,
                    "Passkey · следующий этап: привязка защищённого ключа к уже созданному аккаунту Grouple.",
                    14,
                    0xff9BAEC7
            );
        if (capabilities.planned("email"))
            ui.label(
                    content,
                    "E-mail · резервный способ входа, пока без обязательной зависимости основных функций.",
                    14,
                    0xff9BAEC7
            );
        ui.label(
                content,
                "Веб-вход Telegram/Google открывается в защищённой вкладке поверх Skazka Hub. Отдельный браузер и WebView для входа не используются; пароль провайдера приложение не видит и не хранит.",
                13,
                0xff9BAEC7
        );
    }
}
