/*
 * Stand-in for the host's plugin SPI: the host's read-only view of each site's content catalog.
 */
package mx.raldaro.runway.spi.service;

import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.spi.model.CatalogEntry;

/** A site's catalog entries and the text of each that can be indexed. */
public interface ContentCatalogView {

    /** The site's catalog entries, in catalog order. */
    List<CatalogEntry> entries(String siteId);

    /** The entry's indexable HTML in {@code locale}. */
    String indexableText(String siteId, CatalogEntry entry, Locale locale);

    /** Asks the host to reload the site's catalog. */
    void refresh(String siteId);
}
