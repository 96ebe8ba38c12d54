/*
 * Holds one search request, rejecting a null site or text and clamping the limit, so a limit of 0
 * or -5 becomes 1.
 */
package mx.raldaro.search.spi;

import java.util.Locale;
import java.util.Objects;

/** One search request; locale defaults to English and limit is at least 1. */
public record SearchQuery(String siteId, String text, Locale locale, int limit) {

    public SearchQuery {
        Objects.requireNonNull(siteId, "siteId");
        Objects.requireNonNull(text, "text");
        locale = locale == null ? Locale.ENGLISH : locale;
        limit = Math.max(1, limit);
    }
}
