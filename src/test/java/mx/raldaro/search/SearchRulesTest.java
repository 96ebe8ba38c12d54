/*
 * Checks the rules the search box's output rests on: when it lists results, how a hit's link
 * carries its terms, and how a hit canonicalizes its terms.
 */
package mx.raldaro.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.search.spi.SearchHit;
import org.junit.jupiter.api.Test;

/** The search box's listing switch, the highlight link and the hit's terms. */
class SearchRulesTest {

  private static boolean lists(Object setting, boolean chrome) {
    // The config holds the results setting only when one is given. chrome is passed to WidgetView
    // as its last flag, the placement.
    Map<String, Object> config =
        setting == null ? Map.of() : Map.of(SearchBoxWidget.RESULTS_SETTING, setting);
    return SearchBoxWidget.listsResults(
        new WidgetView(new SiteView("s", Locale.ENGLISH, List.of()), Locale.ENGLISH, Map.of(), config, chrome));
  }

  @Test
  void listsResultsFollowsTheSettingElseThePlacement() {
    // The setting is stripped and case-folded, so " Always " lists even in chrome. Without a
    // setting, listing follows the placement: on outside chrome, off in it. An unknown value such
    // as sometimes does not list in chrome.
    assertTrue(lists(" Always ", true));
    assertFalse(lists("never", false));
    assertTrue(lists(null, false));
    assertFalse(lists(null, true));
    assertFalse(lists("sometimes", true));
  }

  @Test
  void highlightLinkAddsTheTermsAsAFragmentOnlyWhereItCan() {
    // Terms are joined by a space, encoded as %20, into an rw-hl fragment. A URL that already has
    // a fragment is kept as it is, and a hit with no terms gets no fragment.
    assertEquals("/p#rw-hl=red%20shoes", HighlightMarker.link(new SearchHit("/p", "", "", 1, List.of("red", "shoes"))));
    assertEquals("/p#top", HighlightMarker.link(new SearchHit("/p#top", "", "", 1, List.of("red"))));
    assertEquals("/p", HighlightMarker.link(new SearchHit("/p", "", "", 1)));
  }

  @Test
  void hitTermsAreStrippedLowercasedDeduplicatedAndCapped() {
    // Each term is stripped and lowercased. null and blank entries are dropped, Red and red become
    // one, and the 65-character term is dropped. Terms keep the order in which they first appear.
    List<String> raw = new ArrayList<>(Arrays.asList(" Red ", null, " ", "red", "x".repeat(65), "Shoes"));
    assertEquals(List.of("red", "shoes"), new SearchHit("/p", null, null, 1, raw).terms());

    // 25 distinct terms are cut to the first MAX_TERMS, in input order.
    List<String> many = IntStream.range(0, 25).mapToObj(i -> "t" + i).toList();
    assertEquals(many.subList(0, SearchHit.MAX_TERMS), new SearchHit("/p", "", "", 1, many).terms());
  }
}
