package mx.raldaro.search.spi;

import java.util.List;
import java.util.Locale;

import mx.raldaro.runway.spi.model.CatalogEntry;

/**
 * Per-site corpus source for the search engines. The search module calls it only through this
 * synchronous SPI.
 */
public interface SearchCorpus {

    /** Returns all entries of the site that are eligible for indexing. */
    List<CatalogEntry> corpus(String siteId);

    /** Returns the text of a catalog entry to be indexed. */
    String indexableText(String siteId, CatalogEntry entry, Locale locale);

    /** Hints the source to refresh the site's corpus. */
    void refresh(String siteId);
}
