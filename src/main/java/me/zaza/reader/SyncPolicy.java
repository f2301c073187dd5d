/*
 * Decides how to reconcile a local value with a remote one against their last shared base, and
 * rewrites a bookmark link as a chapter URL with an explicit page fragment.
 */
package me.zaza.reader;

import java.net.URI;
import java.util.Objects;

public final class SyncPolicy {
    public enum Action { ACCEPT_REMOTE, SEND_LOCAL, ACKNOWLEDGE, CONFLICT }

    public static Action decide(
            boolean dirty, boolean hasBase, String base, String local, String remote) {
        if (!dirty) return Action.ACCEPT_REMOTE;
        if (Objects.equals(local, remote)) return Action.ACKNOWLEDGE;
        // Dirty local data may be pushed only when its base is known and the remote still equals
        // it; for example, base "a", remote "a" and local "b" give SEND_LOCAL, while remote "c"
        // gives CONFLICT.
        boolean localChanged = hasBase && Objects.equals(base, remote);
        if (localChanged) return Action.SEND_LOCAL;
        if (!hasBase && remote.isEmpty()) return Action.SEND_LOCAL;
        return Action.CONFLICT;
    }

    public static String position(String value) {
        if (value == null || value.isEmpty()) return "";
        if (!UrlPolicy.site(value))
            throw new IllegalArgumentException("Неподдерживаемая ссылка закладки");
        String ref = URI.create(value).getFragment();
        if (ref != null && !ref.isEmpty() && !ref.matches("page=[0-9]{1,6}"))
            throw new IllegalArgumentException("Некорректная страница");
        // A missing fragment becomes page 0, so a bare link and a link ending in "#page=7" both
        // come back with an explicit page; substring(5) skips "page=".
        int page = ref == null || ref.isEmpty() ? 0 : Integer.parseInt(ref.substring(5));
        return UrlPolicy.chapterUrl(value) + "#page=" + page;
    }
    public static String work(String value) { return SourceRuntime.current().canonicalWork(value); }

    private SyncPolicy() {}
}
