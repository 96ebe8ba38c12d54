/*
 * Stand-in for the host's plugin SPI: one entry of a site's content catalog.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;

/** A catalog entry: its host-wide id, its content item, whether it is a page, and its addresses. */
public record CatalogEntry(String compositeId, ContentRef ref, boolean isPage, List<LocalizedUrl> urls) {

    /** The entry's path in the language of {@code locale}, else its first path, else {@code ""}. */
    public String pathFor(Locale locale) {
        return urls.stream()
                .filter(u -> u.locale().getLanguage().equals(locale.getLanguage()))
                .findFirst()
                .or(() -> urls.stream().findFirst())
                .map(LocalizedUrl::path)
                .orElse("");
    }
}
