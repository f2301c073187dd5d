/*
 * Orders chapter URLs of one work by volume number, then chapter number, both parsed from the URL
 * path.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.net.URI;

final class ReadOrder {
    /**
     * Normalizes through UrlPolicy.chapterUrl and strips trailing slashes; a malformed URL yields
     * an empty key and never compares.
     */
    static String key(String url) { try { return URI.create(UrlPolicy.chapterUrl(url)).getPath().replaceAll("/+$",""); } catch(Exception e) { return ""; } }

    static Integer compare(String left, String right) { try {
        if (!SyncPolicy.work(left).equals(SyncPolicy.work(right)))return null;
        String[] a=key(left).split("/"), b=key(right).split("/");
        // The leading slash produces an empty first piece, so "/w/vol2/10.5" splits into "", "w",
        // "vol2", "10.5"; any other shape is incomparable.
        if(a.length!=4||b.length!=4||!a[2].startsWith("vol")||!b[2].startsWith("vol"))return null;
        int volume=new BigDecimal(a[2].substring(3)).compareTo(new BigDecimal(b[2].substring(3)));
        // BigDecimal handles fractional numbers, so chapter 1.5 falls between 1 and 2, and "1.0"
        // equals "1".
        return volume==0?new BigDecimal(a[3]).compareTo(new BigDecimal(b[3])):volume; } catch(Exception e){ return null; } }

    /**
     * A null (incomparable) result counts as not before.
     */
    static boolean before(String left, String right) { Integer value=compare(left,right); return value!=null&&value<0; }
}
