/*
 * Maps the configured results path to the catalog page's URL in the reader's language. pathFor
 * normalizes the path and scans the site's catalog for a page that has any localized URL equal to
 * it, using hasAddress. It then returns that page's URL whose locale language matches. If nothing
 * matches, or a runtime error occurs, it returns the configured path unchanged.
 */
package mx.raldaro.search;

import java.util.Locale;
import java.util.Objects;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.service.ContentCatalogView;

/**
 * Finds the search-results page's address in the reader's language.
 *
 * <p>Given the configured results path, this looks up the catalog page that has that address and
 * returns the page's URL for the reader's language.
 *
 * <p>Best effort: when no page has that address, the page has no URL in the reader's language, or
 * the catalog cannot be read, the configured path is used.
 */
class ResultsPageLinks {

  private final ContentCatalogView catalog;

  ResultsPageLinks(ContentCatalogView catalog) {
    this.catalog = Objects.requireNonNull(catalog, "catalog");
  }

  /**
   * The path of the page at {@code resultsPath} in the language of {@code locale}, or {@code
   * resultsPath} itself when it cannot be found.
   */
  String pathFor(String siteId, String resultsPath, Locale locale) {
    String wanted = SiteSearchCorpus.normalizePath(resultsPath);
    try {
      for (CatalogEntry entry : catalog.entries(siteId)) {
        if (!entry.isPage() || !hasAddress(entry, wanted)) {
          continue;
        }
        for (LocalizedUrl url : entry.urls()) {
          // Only the language is compared, not country or variant.
          if (url.locale().getLanguage().equals(locale.getLanguage())) {
            return url.path();
          }
        }
        // Only the first page with the address is considered; if it lacks the language, the scan
        // ends without trying later pages.
        return resultsPath;
      }
    } catch (RuntimeException ignore) {
      // An unreadable catalog degrades to the configured path; the search box still renders.
    }
    return resultsPath;
  }

  private static boolean hasAddress(CatalogEntry entry, String wanted) {
    for (LocalizedUrl url : entry.urls()) {
      // Both sides go through SiteSearchCorpus.normalizePath, so the configured path and catalog
      // URLs are compared in the same form.
      if (wanted.equals(SiteSearchCorpus.normalizePath(url.path()))) {
        return true;
      }
    }
    return false;
  }
}
