/*
 * Gathers, one site at a time, what the admin page shows: whether recording is on and the recorded
 * entries from NoResultsLog, the search setting, the active engine, the corpus size and the
 * installed search page. Every site method accepts a null id and then returns a neutral value, so
 * the page renders without a selected site.
 */
package mx.raldaro.search;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.SitePages;
import mx.raldaro.search.spi.SearchCorpus;
import mx.raldaro.search.spi.SiteSearchEngine;

/** View-ready data for the Search plugin's admin page. */
public class SearchAdminModel {

  /**
   * The zone is the server default read once when the class loads, so times follow the host and
   * not the reader. Midnight UTC shows as 01:00 on a host at UTC+1.
   */
  private static final DateTimeFormatter LAST_SEEN =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

  private final List<SiteSearchEngine> engines;
  private final SearchCorpus corpus;
  private final SitePages pages;
  private final PluginSettings settings;
  private final NoResultsLog noResults;

  public SearchAdminModel(
      List<SiteSearchEngine> engines,
      SearchCorpus corpus,
      SitePages pages,
      PluginSettings settings,
      NoResultsLog noResults) {
    // List.copyOf takes a snapshot and rejects a null list or null elements, so later changes to
    // the caller's list are not seen.
    this.engines = List.copyOf(engines);
    this.corpus = Objects.requireNonNull(corpus, "corpus");
    this.pages = Objects.requireNonNull(pages, "pages");
    this.settings = Objects.requireNonNull(settings, "settings");
    this.noResults = Objects.requireNonNull(noResults, "noResults");
  }

  /** Whether the site records the searches that find nothing. */
  public boolean noResultsRecording(String siteId) {
    return siteId != null && noResults.enabled(siteId);
  }

  /** The recorded no-result searches, most frequent first, within the retention window. */
  public List<NoResultsLog.Entry> noResults(String siteId) {
    return siteId == null ? List.of() : noResults.list(siteId);
  }

  /** The retention window for the list, in days, as the site has it set. */
  public int noResultsRetentionDays(String siteId) {
    return siteId == null ? NoResultsLog.DEFAULT_RETENTION_DAYS : noResults.retentionDays(siteId);
  }

  /** The cap on the recorded list. */
  public int noResultsMaxTerms() {
    return NoResultsLog.MAX_TERMS;
  }

  /** An entry's last-seen time, rendered in the server's default zone. */
  public String lastSeen(NoResultsLog.Entry entry) {
    return entry == null ? "" : LAST_SEEN.format(entry.lastSeen());
  }

  /** Whether search is switched on for the site. On when no site is given. */
  public boolean enabled(String siteId) {
    return siteId == null || SearchSiteConfig.of(settings.site(siteId)).enabled();
  }

  /**
   * The key of the engine that would serve the site, or {@code "none"} when none is available.
   *
   * <p>The highest-priority available engine wins, the same way the search box chooses one.
   */
  public String activeEngineKey(String siteId) {
    if (siteId == null) {
      return "none";
    }
    // The selection matches SearchBoxWidget.search: available engines only, highest priority, so
    // the page names the engine the widget would use.
    return engines.stream()
        .filter(e -> e.available(siteId))
        .max(Comparator.comparingInt(SiteSearchEngine::priority))
        .map(SiteSearchEngine::key)
        .orElse("none");
  }

  /** How many engines the plugin has, available or not. */
  public int engineCount() {
    return engines.size();
  }

  /** The number of searchable items in the site's corpus. */
  public int searchableItems(String siteId) {
    // Zero for no site; otherwise the size of whatever corpus(siteId) returns at call time.
    return siteId == null ? 0 : corpus.corpus(siteId).size();
  }

  /** Whether the site has the search page installed. */
  public boolean pageInstalled(String siteId) {
    // Both page methods look up the page by the key "search"; pagePath gives an empty string, not
    // null, when it is absent.
    return siteId != null && pages.pathOf(siteId, "search").isPresent();
  }

  /** The path of the site's search page, or empty when it is not installed. */
  public String pagePath(String siteId) {
    return siteId == null ? "" : pages.pathOf(siteId, "search").orElse("");
  }
}
