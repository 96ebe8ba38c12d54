/*
 * Carries one ranked search result and canonicalizes it on construction. The url is required, a
 * missing title or snippet becomes an empty string, and normalize turns the matched terms into an
 * immutable, lower-cased, de-duplicated list of at most twenty short terms.
 */
package mx.raldaro.search.spi;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** One ranked search result. */
public record SearchHit(String url, String title, String snippet, double score, List<String> terms) {

    /** Maximum number of terms kept per hit. */
    public static final int MAX_TERMS = 20;

    /** Maximum length of a kept term; longer terms are dropped. */
    public static final int MAX_TERM_LENGTH = 64;

    public SearchHit {
        Objects.requireNonNull(url, "url");
        title = title == null ? "" : title;
        snippet = snippet == null ? "" : snippet;
        terms = normalize(terms);
    }

    /** Convenience constructor for engines that do not report which terms matched. */
    public SearchHit(String url, String title, String snippet, double score) {
        this(url, title, snippet, score, List.of());
    }

    /**
     * Canonicalizes the terms: null entries and blanks are dropped, terms are stripped and lower-cased,
     * over-length terms are dropped, duplicates collapse (first occurrence wins, order preserved), and the
     * list is capped at {@link #MAX_TERMS}. The result is an immutable copy; an empty or all-rejected input
     * yields {@code List.of()}.
     */
    private static List<String> normalize(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> kept = new LinkedHashSet<>();
        for (String term : raw) {
            if (term == null) {
                continue;
            }
            // Lower-casing with Locale.ROOT keeps the result independent of the default locale, so
            // the same input always yields the same term.
            String t = term.strip().toLowerCase(Locale.ROOT);
            // The length is measured after stripping, so "  abc  " counts as three characters and
            // is kept.
            if (t.isEmpty() || t.length() > MAX_TERM_LENGTH) {
                continue;
            }
            kept.add(t);
            // The check comes after add, so duplicates never use up a slot: twenty-five distinct
            // terms keep only the first twenty, while repeats of one term leave room for later
            // ones.
            if (kept.size() == MAX_TERMS) {
                break;
            }
        }
        return List.copyOf(kept);
    }
}
