/*
 * Stand-in for the host's plugin SPI: the content item behind a catalog entry, with its locales and
 * its title and description keyed by language.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A content item: its id, its locales, and its title and description by language code. */
public record ContentRef(
        String id, List<Locale> locales, Map<String, String> title, Map<String, String> description) {

    /**
     * The item's primary locale: the site default when the item has no locales or one in the site default's
     * language, else its first locale.
     */
    public Locale primaryLocale(Locale siteDefault) {
        boolean inDefault = locales.stream().anyMatch(l -> l.getLanguage().equals(siteDefault.getLanguage()));
        return locales.isEmpty() || inDefault ? siteDefault : locales.get(0);
    }
}
