/*
 * Reads the site's search settings with their defaults. Each accessor reads the site's settings
 * when it is called, under a camelCase key; numbers are bounded through integer(key, default, min,
 * max). The excluded ids are lowercased, as SiteSearchCorpus compares them with the lowercased
 * entry id.
 */
package mx.raldaro.search;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import mx.raldaro.runway.spi.service.SiteSettings;

/** One site's search settings: the box, the results page, the corpus filters and the ranking. */
final class SearchSiteConfig {

  private final SiteSettings site;

  private SearchSiteConfig(SiteSettings site) {
    this.site = Objects.requireNonNull(site, "site");
  }

  static SearchSiteConfig of(SiteSettings site) {
    return new SearchSiteConfig(site);
  }

  /** Whether search is on for the site. On by default. */
  boolean enabled() {
    return site.bool("searchEnabled", true);
  }

  /** The box's placeholder as configured, else {@code fallback}. */
  String placeholder(String fallback) {
    return site.string("placeholder", fallback);
  }

  /** The path of the results page the box submits to. */
  String resultsPath() {
    return site.string("resultsPath", "/search");
  }

  /** How many hits are listed at most. */
  int resultLimit() {
    return (int) site.integer("resultLimit", 10, 1, 100);
  }

  /** Whether hit links carry their matched terms for the linked page to highlight. */
  boolean highlight() {
    return site.bool("highlight", true);
  }

  /** The lowercased ids of the items kept out of search. */
  List<String> excludedIds() {
    return site.strings("excludedIds").stream().map(id -> id.toLowerCase(Locale.ROOT)).toList();
  }

  /** Score for each query term in the title. */
  int titleWeight() {
    return weight("titleWeight", 10);
  }

  /** Score for each query term in the description. */
  int descriptionWeight() {
    return weight("descriptionWeight", 4);
  }

  /** Score for each occurrence of a query term in the body. */
  int bodyWeight() {
    return weight("bodyWeight", 1);
  }

  /** Bonus for an item that has every term of a multi-term query. */
  int allTermsBonus() {
    return weight("allTermsBonus", 5);
  }

  /** Bonus for the whole query in the title. */
  int phraseTitleBonus() {
    return weight("phraseTitleBonus", 8);
  }

  /** Bonus for the whole query in the body. */
  int phraseBodyBonus() {
    return weight("phraseBodyBonus", 3);
  }

  /** The snippet window in characters, at least 20 as SearchSnippet expects. */
  int snippetLength() {
    return (int) site.integer("snippetLength", 160, 20, 1000);
  }

  private int weight(String key, int fallback) {
    return (int) site.integer(key, fallback, 0, 1000);
  }
}
