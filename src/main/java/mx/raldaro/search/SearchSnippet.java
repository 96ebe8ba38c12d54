/*
 * Turns plain item text into a short HTML preview. build strips the text and finds the earliest
 * occurrence of any lowercased query term. It opens a fixed-length window a little before that
 * occurrence and adds ellipses wherever the window cuts the text. highlight then walks the window
 * one character at a time: longestTermAt decides where a mark starts and how long it runs, and
 * escape entity-encodes every character, so tags are only ever added around escaped text.
 */
package mx.raldaro.search;

import java.util.List;

/**
 * Builds the short preview shown under a search result title: a window of the item text around its first occurrence of
 * a query term, with every occurrence of every term wrapped in {@code <mark>}.
 *
 * <p>The returned snippet is HTML: the text is escaped piece by piece while the highlight marks are inserted, so the
 * dynamic parts are escaped exactly once.
 */
final class SearchSnippet {

    /** Characters of context kept before the first matched term when the text has to be windowed. */
    private static final int LEAD_IN = 30;

    private SearchSnippet() {
    }

    /**
     * @param text the item text (plain text, not HTML)
     * @param terms the query terms, lowercased
     * @param length the snippet window length in characters (at least 20)
     * @return the windowed, escaped, highlighted snippet, or {@code ""} for empty text
     */
    static String build(String text, List<String> terms, int length) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String source = text.strip();
        // Lengths below 20 are raised to 20, so a zero or negative length still gives a
        // 20-character window.
        int window = Math.max(20, length);
        String lower = lowerCase(source);

        int firstHit = earliestHit(lower, terms);
        // With no hit the window starts at the beginning; otherwise up to LEAD_IN characters of
        // context precede the hit, e.g. a hit at 100 starts at 70 and a hit at 10 starts at 0.
        int start = firstHit < 0 ? 0 : Math.max(0, firstHit - LEAD_IN);
        // Back up to the start of the word the window begins in.
        while (start > 0 && Character.isLetterOrDigit(source.charAt(start - 1)) && start > firstHit - LEAD_IN - 12) {
            start--;
            if (!Character.isLetterOrDigit(source.charAt(start))) {
                break;
            }
        }
        // The window counts source characters, not output characters; escaping and mark tags make
        // the returned string longer than length.
        int end = Math.min(source.length(), start + window);

        String slice = source.substring(start, end);
        StringBuilder out = new StringBuilder(slice.length() + 32);
        // Because the text was stripped, leading whitespace never causes a leading ellipsis on its
        // own.
        if (start > 0) {
            out.append("\u2026"); // ellipsis before a leading cut
        }
        out.append(highlight(slice, terms));
        if (end < source.length()) {
            out.append("\u2026"); // ellipsis after a trailing cut
        }
        return out.toString();
    }

    /** The index of the earliest occurrence of any term in {@code lower}, or {@code -1} when none occurs. */
    private static int earliestHit(String lower, List<String> terms) {
        int best = -1;
        for (String term : terms) {
            if (term.isEmpty()) {
                continue;
            }
            int i = lower.indexOf(term);
            if (i >= 0 && (best < 0 || i < best)) {
                best = i;
            }
        }
        return best;
    }

    /** Escapes {@code slice} for HTML while wrapping every (case-insensitive) term occurrence in {@code <mark>}. */
    private static String highlight(String slice, List<String> terms) {
        // Matching runs on a lowercased copy of the same length while output is cut from the
        // original slice, so marked words keep the item's own case.
        String lower = lowerCase(slice);
        StringBuilder out = new StringBuilder(slice.length() + 16);
        int i = 0;
        while (i < slice.length()) {
            // Prefer the longest term that matches here.
            int matchLen = longestTermAt(lower, i, terms);
            if (matchLen == 0) {
                out.append(escape(slice.charAt(i)));
                i++;
                continue;
            }
            out.append("<mark>").append(escape(slice.substring(i, i + matchLen))).append("</mark>");
            i += matchLen;
        }
        return out.toString();
    }

    /** Length of the longest term that occurs at {@code lower[pos..]}, or {@code 0} when none does. */
    private static int longestTermAt(String lower, int pos, List<String> terms) {
        int best = 0;
        for (String term : terms) {
            int len = term.length();
            // An empty term never wins, since its length is not above 0; among terms of equal
            // length the first one listed is kept, which marks the same span either way.
            if (len > best && lower.startsWith(term, pos)) {
                best = len;
            }
        }
        return best;
    }

    /** Lowercases {@code s} one char at a time, so each index in the result is the same index in {@code s}. */
    private static String lowerCase(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /**
     * Encodes the five characters that are special in HTML text and attribute values; every other
     * character passes through unchanged.
     */
    private static String escape(char c) {
        return switch (c) {
            case '&' -> "&amp;";
            case '<' -> "&lt;";
            case '>' -> "&gt;";
            case '"' -> "&quot;";
            case '\'' -> "&#39;";
            default -> String.valueOf(c);
        };
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            b.append(escape(s.charAt(i)));
        }
        return b.toString();
    }
}
