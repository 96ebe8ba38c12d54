/*
 * Runs SimpleSearchEngine over SiteSearchCorpus, joined as the plugin joins them, on the stand-in
 * host's in-memory site: ranking, snippets, per-language views, reindexing and the corpus filters.
 */
package mx.raldaro.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.host.InMemorySite;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.search.spi.SearchHit;
import mx.raldaro.search.spi.SearchQuery;
import org.junit.jupiter.api.Test;

/** The built-in engine on a small site. */
class SimpleSearchEngineTest {

  private static final Locale ES = Locale.forLanguageTag("es");

  /**
   * Empty at first and mutable: corpusDropsExcludedIdsAndTheResultsPage puts excludedIds, which
   * the corpus reads when it is built.
   */
  private final Map<String, String> settings = new HashMap<>();
  private final InMemorySite site =
      new InMemorySite(
          new SiteView("s", Locale.ENGLISH, List.of(Locale.ENGLISH, ES)), settings, Map.of());
  private final SiteSearchCorpus corpus = new SiteSearchCorpus(site, site);
  /**
   * The freshness is one hour, so a page added during a test is expected to be searchable only
   * after reindex.
   */
  private final SimpleSearchEngine engine =
      new SimpleSearchEngine(corpus, site, site, new SearchProperties(3_600_000));

  private List<SearchHit> search(String text, Locale locale, int limit) {
    return engine.search(new SearchQuery("s", text, locale, limit));
  }

  private List<String> urls(String text, Locale locale) {
    return search(text, locale, 10).stream().map(SearchHit::url).toList();
  }

  @Test
  void ranksByFieldsAndBonusesThenLimitsWithMarkedSnippets() {
    // Tied without its bonus, each page would fall below the next one on title order.
    site.putPage("d", "Aardvark", "<p>red and red</p>");
    site.putPage("c", "Apples", "<p>red apples, shoes elsewhere</p>");
    site.putPage("b", "Boots", "<p>red shoes &amp; <b>more</b></p>");
    site.putPage("a", "Red shoes", "<p>Buy them here.</p>");

    // With the default weights from SearchSiteConfig, a scores 10+10 for both terms in its title,
    // 5 for having all terms and 8 for the phrase in its title, which is 33. b scores 1+1+5+3 =
    // 10. c, whose terms are apart, scores 1+1+5 = 7. d scores only 2, for red twice. The limit of
    // 3 cuts d.
    List<SearchHit> hits = search("Red shoes", Locale.ENGLISH, 3);

    assertEquals(List.of("/a", "/b", "/c"), hits.stream().map(SearchHit::url).toList());
    // The mark tags keep the text's own case. &amp; is decoded from the page and then escaped
    // again.
    assertEquals("<mark>red</mark> <mark>shoes</mark> &amp; more", hits.get(1).snippet());
    assertEquals(List.of("red", "shoes"), hits.get(1).terms());

    // A capital whose lowercase is longer, before the term, still marks the term itself.
    site.putPage("e", "Figs", "<p>İzmir figs</p>");
    // Page e came after the index was built, so the index has to be rebuilt before e can be found.
    engine.reindex("s");
    // "İzmir figs" has 10 characters but its Locale.ROOT lowercase has 11, because İ lowercases to
    // two characters. An offset found in the lowercased text is therefore one past the same spot
    // in the original.
    assertEquals("İzmir <mark>figs</mark>", search("figs", Locale.ENGLISH, 1).get(0).snippet());
  }

  @Test
  void eachLanguageSeesOwnDocumentsElsePrimaryOnes() {
    // Page x has English and Spanish titles, bodies and URLs. Page y exists only in English, and
    // flores is in its title.
    site.put(
        new CatalogEntry(
            "page:x",
            new ContentRef(
                "x", List.of(Locale.ENGLISH, ES), Map.of("en", "Garden", "es", "Jardín"), Map.of()),
            true,
            List.of(new LocalizedUrl(Locale.ENGLISH, "/x"), new LocalizedUrl(ES, "/es/x"))),
        Map.of("en", "<p>flowers</p>", "es", "<p>flores</p>"));
    site.putPage("y", "Flores shop", "<p>we sell roses</p>");

    // Spanish readers see y's English document, ranked first by its title match, and x's Spanish
    // one at /es/x. English readers get only y, because x's English body says flowers.
    assertEquals(List.of("/y", "/es/x"), urls("flores", ES));
    assertEquals(List.of("/y"), urls("flores", Locale.ENGLISH));
  }

  @Test
  void reindexPicksUpAChangedCorpus() {
    site.putPage("a", "About", "<p>about us</p>");
    // The first search builds the index before z exists.
    assertEquals(List.of(), urls("zebra", Locale.ENGLISH));

    site.putPage("z", "Zoo", "<p>a zebra</p>");

    // reindex is expected to give 2, matching the two pages now in the corpus.
    assertEquals(2, engine.reindex("s"));
    assertEquals(List.of("/z"), urls("zebra", Locale.ENGLISH));
  }

  @Test
  void corpusDropsExcludedIdsAndTheResultsPage() {
    // The list is split on commas and its ids are compared lowercased, so Secret excludes page
    // secret. Other matches nothing.
    settings.put("excludedIds", "Other, Secret");
    site.putPage("secret", "Secret", "<p>hidden</p>");
    // The page with id search is expected to be dropped too, even though excludedIds does not list
    // it.
    site.putPage("search", "Search", "<p>hidden</p>");
    site.putPage("about", "About", "<p>hidden</p>");

    // The corpus is checked directly and then through the engine. Only about is expected to remain
    // in both.
    assertEquals(
        List.of("about"), corpus.corpus("s").stream().map(e -> e.ref().id()).toList());
    assertEquals(List.of("/about"), urls("hidden", Locale.ENGLISH));
  }
}
