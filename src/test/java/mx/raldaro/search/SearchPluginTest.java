/*
 * Runs SearchPlugin on the stand-in host, one test a job: the search box and its hits, the record
 * of a search that found nothing, a disabled site, the admin figures, and the localized form action.
 */
package mx.raldaro.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.host.DirectorySiteFiles;
import mx.raldaro.runway.host.InMemorySite;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.WidgetView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as the host starts it. */
class SearchPluginTest {

  /**
   * Spanish is the site's second locale. It is used to check that the form follows the reader's
   * language.
   */
  private static final Locale ES = Locale.forLanguageTag("es");

  @TempDir Path files;

  /**
   * The map is mutable so that a test can change settings after the plugin has started, because
   * InMemorySite reads this map on each call. recordNoResults is on so that empty searches are
   * logged.
   */
  private final Map<String, String> settings = new HashMap<>(Map.of("recordNoResults", "true"));
  private final SiteView view = new SiteView("s", Locale.ENGLISH, List.of(Locale.ENGLISH, ES));
  /**
   * Page key search maps to /search. The admin model is expected to report this page as installed
   * at that path.
   */
  private final InMemorySite site = new InMemorySite(view, settings, Map.of("search", "/search"));
  private SearchPlugin plugin;

  /**
   * One InMemorySite serves as catalog, settings, sites, pages and messages. Plugin files go under
   * the temporary directory, and the index freshness is 60 seconds.
   */
  private SearchPlugin start() {
    return new SearchPlugin(
        site, site, site, site, site, new DirectorySiteFiles(files), new SearchProperties(60_000));
  }

  @BeforeEach
  void open() {
    plugin = start();
  }

  @AfterEach
  void close() {
    // recordsASearchThatFoundNothingAcrossARestartUntilCleared reassigns plugin, so this line
    // closes whichever plugin is current.
    plugin.close();
  }

  private String render(String q, Locale locale) {
    // The last WidgetView flag is false and the widget config is empty. SearchRulesTest shows that
    // this combination lists results, so the HTML includes hits.
    return plugin.widget().render(new WidgetView(view, locale, Map.of("q", q), Map.of(), false)).html();
  }

  @Test
  void rendersTheBoxWithRankedHits() {
    // Page b is added first, yet a is expected first. a has shoes in its title, while b has it
    // only in its body; the default titleWeight is 10 against a bodyWeight of 1.
    site.putPage("b", "Boots", "<p>shoes &amp; boots</p>");
    site.putPage("a", "Shoes", "<p>all our shoes</p>");

    // The query is padded with spaces. The input value and the count line are expected to show it
    // stripped.
    String html = render(" shoes ", Locale.ENGLISH);

    assertTrue(html.contains("<form class=\"rw-search-box\" method=\"get\" action=\"/search\""), html);
    assertTrue(html.contains("value=\"shoes\""), html);
    assertTrue(html.contains("<p class=\"rw-search-count\">2 result(s) for “shoes”</p>"), html);
    // Highlight is on by default, so each hit's link carries its term in an rw-hl fragment.
    int first = html.indexOf("href=\"/a#rw-hl=shoes\">Shoes</a>");
    int second = html.indexOf("href=\"/b#rw-hl=shoes\">Boots</a>");
    assertTrue(first > 0 && second > first, html);
    // b's snippet is its body text: tags are dropped, the entity is decoded and escaped again, and
    // the term is wrapped in mark.
    assertTrue(html.contains("<p class=\"rw-search-hit-snippet\"><mark>shoes</mark> &amp; boots</p>"), html);
  }

  @Test
  void recordsASearchThatFoundNothingAcrossARestartUntilCleared() throws Exception {
    site.putPage("a", "About", "<p>about us</p>");

    // Zucchini matches no page, so the output is expected to end with the empty line, which keeps
    // the query's original case.
    assertTrue(render("Zucchini", Locale.ENGLISH)
        .endsWith("<p class=\"rw-search-empty\">No results for “Zucchini”.</p>"));
    // Closing writes the log out, so the file exists before the restart.
    plugin.close();
    assertTrue(Files.exists(files.resolve("s").resolve(NoResultsLog.FILE)));

    // A new plugin over the same directory reads the file back. The term is stored lowercased,
    // with count 1.
    plugin = start();
    List<NoResultsLog.Entry> recorded = plugin.adminModel().noResults("s");
    assertEquals(1, recorded.size());
    assertEquals("zucchini", recorded.get(0).term());
    assertEquals(1, recorded.get(0).count());

    // Clearing is expected to empty the list and delete the site's file.
    plugin.noResults().clear("s");
    assertEquals(List.of(), plugin.adminModel().noResults("s"));
    assertFalse(Files.exists(files.resolve("s").resolve(NoResultsLog.FILE)));
  }

  @Test
  void aDisabledSiteRendersNothingAndRecordsNothing() {
    // The plugin has already started, yet this put still applies because settings are read on each
    // call. A disabled site gives empty HTML and logs nothing.
    settings.put("searchEnabled", "false");

    assertEquals("", render("Zucchini", Locale.ENGLISH));
    assertEquals(List.of(), plugin.adminModel().noResults("s"));
  }

  @Test
  void adminModelGivesTheSiteFigures() {
    settings.put("noResultsRetentionDays", "30");
    site.putPage("a", "About", "<p>about us</p>");
    site.putPage("b", "Blog", "<p>news</p>");
    // There are three pages, but searchableItems is expected to be 2, because the page with id
    // search is left out of the corpus.
    site.putPage("search", "Search", "<p>results</p>");
    SearchAdminModel admin = plugin.adminModel();

    assertTrue(admin.enabled("s"));
    // SearchPlugin creates exactly one engine, the built-in one, whose key is expected to be
    // search/simple. The log's term cap is expected to be 500.
    assertEquals("search/simple", admin.activeEngineKey("s"));
    assertEquals(1, admin.engineCount());
    assertEquals(2, admin.searchableItems("s"));
    assertTrue(admin.pageInstalled("s"));
    assertEquals("/search", admin.pagePath("s"));
    assertTrue(admin.noResultsRecording("s"));
    // 30 comes from the put before the pages were added, read live.
    assertEquals(30, admin.noResultsRetentionDays("s"));
    assertEquals(500, admin.noResultsMaxTerms());
  }

  @Test
  void formSubmitsToTheResultsPageInTheReadersLanguage() {
    // A catalog entry with id search and a URL per language. The form's action is expected to be
    // the URL for the reader's language, with the trailing slash kept.
    site.put(
        new CatalogEntry(
            "page:search",
            new ContentRef("search", List.of(Locale.ENGLISH, ES), Map.of(), Map.of()),
            true,
            List.of(new LocalizedUrl(Locale.ENGLISH, "/search/"), new LocalizedUrl(ES, "/es/buscar"))),
        Map.of());

    // An empty query still renders the form.
    assertTrue(render("", ES).contains("action=\"/es/buscar\""));
    assertTrue(render("", Locale.ENGLISH).contains("action=\"/search/\""));
  }
}
