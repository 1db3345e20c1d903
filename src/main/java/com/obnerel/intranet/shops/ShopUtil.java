package com.obnerel.intranet.shops;

import java.util.Locale;

/** Shared helpers for the mod shop pages. */
public final class ShopUtil {

    /** Maximum quantity in a single offer. */
    public static final int MAX_QTY = 64;
    /** Entries on one page of a website. */
    public static final int PER_PAGE = 24;
    /** Maximum length of a sent URL. */
    public static final int MAX_URL = 512;

    private ShopUtil() {
    }

    /** A usable quantity (1 up to {@link #MAX_QTY}), or -1 if invalid; no text means 1. */
    public static int parseQty(String text) {
        if (text == null) return 1;
        var t = text.trim();
        // Nine digits at most keeps parseInt within the int range. A sign, an inner space or blank
        // text returns -1, and only null means 1.
        if (t.isEmpty() || t.length() > 9 || !t.chars().allMatch(Character::isDigit)) {
            return -1;
        }
        int n = Integer.parseInt(t);
        // "0" passes the digit check and is rejected here. Larger counts are clamped, so "100"
        // gives 64.
        if (n < 1) return -1;
        return Math.min(n, MAX_QTY);
    }

    /** A page within 1..pages (clamped; garbage lands on 1). */
    public static int parsePage(String text, int pages) {
        var t = text == null ? "" : text.trim();
        if (t.isEmpty() || t.length() > 9 || !t.chars().allMatch(Character::isDigit)) {
            return 1;
        }
        int n = Integer.parseInt(t);
        // A page count of 0 or less counts as 1. "7" with 3 pages gives 3.
        return Math.max(1, Math.min(n, Math.max(1, pages)));
    }

    /** Cents as "$1.23", US formatting. */
    public static String usd(long cents) {
        // Locale.US keeps "," grouping and "." decimals whatever the server locale is, so 123456
        // gives "$1,234.56".
        return String.format(Locale.US, "$%,.2f", cents / 100.0);
    }
}
