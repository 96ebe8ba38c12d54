/*
 * Defines the contract for a search engine chosen by key. An implementation must supply key and
 * search, while priority, availability and reindexing have neutral defaults: priority 0, every
 * site available, and nothing reindexed.
 */
package mx.raldaro.search.spi;

import java.util.List;

/** The SPI that key-selected site search engines implement. */
public interface SiteSearchEngine {

    /** Registry key identifying this engine. */
    String key();

    /** Runs the search described by {@code query} and returns the ordered hits. */
    List<SearchHit> search(SearchQuery query);

    /** Engine priority; 0 by default. */
    default int priority() {
        return 0;
    }

    /** Whether this engine can serve the given site; {@code true} by default. */
    default boolean available(String siteId) {
        return true;
    }

    /** Re-indexes the site's corpus and returns the count indexed; 0 by default. */
    default int reindex(String siteId) {
        return 0;
    }
}
