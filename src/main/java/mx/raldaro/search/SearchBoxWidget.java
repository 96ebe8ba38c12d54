/*
 * Renders the search widget. It reads the site's search config and builds a GET form whose action
 * is the results page, localized through ResultsPageLinks when one was given. When q is non-blank
 * and listsResults allows it, the widget runs the highest-priority available engine and appends
 * the hits. An empty hit list is reported to NoResultsLog when one was given. The query, link,
 * title and message text pass through Html.escape.
 */
package mx.raldaro.search;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.search.spi.SearchHit;
import mx.raldaro.search.spi.SearchQuery;
import mx.raldaro.search.spi.SiteSearchEngine;

/**
 * The {@code search} content widget. Renders a search box that submits to the site's results page
 * as a plain GET form, and, when results are to be listed, runs the search in-process and lists
 * the hits under the box.
 *
 * <p>Whether the widget lists results is governed by the {@code results} setting: {@code always},
 * {@code never}, or {@code auto} (the default), which lists them on content pages and not in
 * chrome (marked {@link WidgetView#isChrome()}).
 */
public class SearchBoxWidget implements ContentWidget {

  /** Widget-config key choosing whether hits are listed under the box. */
  static final String RESULTS_SETTING = "results";

  static final String RESULTS_AUTO = "auto";

  private final List<SiteSearchEngine> engines;
  private final PluginSettings settings;
  private final Messages messages;
  private final NoResultsLog noResults;

  /** Finds the results page's path in the reader's language. */
  private final ResultsPageLinks resultsPages;

  public SearchBoxWidget(
      List<SiteSearchEngine> engines,
      PluginSettings settings,
      Messages messages,
      NoResultsLog noResults) {
    // The public constructor passes no ResultsPageLinks, so the form submits to the configured
    // results path unchanged.
    this(engines, settings, messages, noResults, null);
  }

  SearchBoxWidget(
      List<SiteSearchEngine> engines,
      PluginSettings settings,
      Messages messages,
      NoResultsLog noResults,
      ResultsPageLinks resultsPages) {
    // A snapshot of the engine list; a null list or null element is rejected here.
    this.engines = List.copyOf(engines);
    this.settings = Objects.requireNonNull(settings, "settings");
    this.messages = Objects.requireNonNull(messages, "messages");
    // May be null: without it, searches that find nothing are not recorded.
    this.noResults = noResults;
    // May be null too: without it the form submits to the configured results path.
    this.resultsPages = resultsPages;
  }

  @Override
  public String key() {
    return "search";
  }

  @Override
  public RenderFragment render(WidgetView view) {
    String siteId = view.site().id();
    SearchSiteConfig cfg = SearchSiteConfig.of(settings.site(siteId));
    // A disabled site renders nothing, not even the box, and records nothing.
    if (!cfg.enabled()) {
      return RenderFragment.empty();
    }

    // The page's locale, used for the messages, the results link and the search.
    Locale locale = view.locale();
    String placeholder = cfg.placeholder(msg(siteId, "search.box.placeholder", "Search…", locale));
    String submit = msg(siteId, "search.box.submit", "Search", locale);
    // The results page's path in the reader's language, or the configured path when it cannot be
    // found.
    String action =
        resultsPages == null ? cfg.resultsPath() : resultsPages.pathFor(siteId, cfg.resultsPath(), locale);
    // The stripped q both prefills the box and is what gets searched and recorded.
    String query = view.query().getOrDefault("q", "").strip();

    StringBuilder b = new StringBuilder(512);
    // The stylesheet link is written by every render, so a page with several boxes links it more
    // than once.
    b.append("<link rel=\"stylesheet\" href=\"/__plugin/search/static/search.css")
        .append("?v=2.3.1").append("\">")
        .append("<form class=\"rw-search-box\" method=\"get\" action=\"").append(Html.escape(action)).append("\" role=\"search\">")
        .append("<input class=\"rw-search-box-input\" type=\"search\" name=\"q\" value=\"")
        .append(Html.escape(query)).append("\" placeholder=\"").append(Html.escape(placeholder))
        .append("\" aria-label=\"").append(Html.escape(placeholder)).append("\">")
        .append("<button class=\"rw-search-box-submit\" type=\"submit\">").append(Html.escape(submit)).append("</button>")
        .append("</form>");

    // A blank query skips both the search and recording. A render that does not list results runs
    // no search, so it records nothing either.
    if (!query.isBlank() && listsResults(view)) {
      List<SearchHit> hits = search(siteId, query, locale, cfg.resultLimit());
      // No available engine also gives an empty list, so that case is recorded as a no-result
      // search too.
      if (hits.isEmpty() && noResults != null) {
        noResults.record(siteId, query);
      }
      b.append(renderResults(siteId, query, hits, locale, cfg.highlight()));
    }
    return RenderFragment.of(b.toString());
  }

  /** Whether to list hits under the box for this render, per the {@code results} setting. */
  static boolean listsResults(WidgetView view) {
    Object setting = view.config().get(RESULTS_SETTING);
    // Case and surrounding spaces are ignored, so " Always " means always; any unknown value falls
    // to the default branch and acts as auto.
    String mode = setting == null ? RESULTS_AUTO : setting.toString().strip().toLowerCase(Locale.ROOT);
    return switch (mode) {
      case "always" -> true;
      case "never" -> false;
      default -> !view.isChrome(); // auto: content pages list, chrome does not
    };
  }

  private String renderResults(
      String siteId, String query, List<SearchHit> hits, Locale locale, boolean highlight) {
    StringBuilder b = new StringBuilder(512);
    // Both the no-results line and the count line echo the escaped query inside curly quotes.
    // Three hits for q show 3, the count message, then “q”.
    if (hits.isEmpty()) {
      return b.append("<p class=\"rw-search-empty\">")
          .append(Html.escape(msg(siteId, "search.results.none", "No results for", locale))).append(" “")
          .append(Html.escape(query)).append("”.</p>").toString();
    }
    b.append("<p class=\"rw-search-count\">").append(hits.size()).append(' ')
        .append(Html.escape(msg(siteId, "search.results.count", "result(s) for", locale))).append(" “")
        .append(Html.escape(query)).append("”</p><ol class=\"rw-search-hits\">");
    for (SearchHit hit : hits) {
      b.append("<li class=\"rw-search-hit\"><a class=\"rw-search-hit-link\" href=\"")
          .append(Html.escape(highlight ? HighlightMarker.link(hit) : hit.url())).append("\">")
          .append(Html.escape(hit.title())).append("</a>");
      if (!hit.snippet().isBlank()) {
        b.append("<p class=\"rw-search-hit-snippet\">").append(hit.snippet()).append("</p>");
      }
      b.append("</li>");
    }
    return b.append("</ol>").toString();
  }

  /** Runs the highest-priority available engine for the site. */
  private List<SearchHit> search(String siteId, String query, Locale locale, int limit) {
    SiteSearchEngine engine =
        engines.stream()
            .filter(e -> e.available(siteId))
            .max(Comparator.comparingInt(SiteSearchEngine::priority))
            .orElse(null);
    return engine == null ? List.of() : engine.search(new SearchQuery(siteId, query, locale, limit));
  }

  private String msg(String siteId, String key, String fallback, Locale locale) {
    return messages.site(siteId, locale, key, fallback);
  }

  @Override
  public Capabilities capabilities() {
    return Capabilities.of("widget.search");
  }
}
