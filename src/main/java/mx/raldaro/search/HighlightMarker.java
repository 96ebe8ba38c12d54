/*
 * Builds the link for a search hit. When the hit has terms and no fragment yet, the terms are
 * added as a URL fragment under KEY, which the linked page can read; the search box uses this when
 * highlighting is on.
 */
package mx.raldaro.search;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import mx.raldaro.search.spi.SearchHit;

/** Carries a hit's matched terms to the linked page as a URL fragment. */
final class HighlightMarker {
  /** The URL-fragment key. A fragment is never sent to the server, so this cannot affect results. */
  static final String KEY = "rw-hl";

  private HighlightMarker() {}

  /**
   * The address to link for a hit, with the hit's terms appended as a highlight marker.
   *
   * <p>Linked as a fragment so the page address itself is unchanged. A hit that already carries a
   * fragment, or has no terms to mark, is left alone.
   */
  static String link(SearchHit hit) {
    if (hit.terms().isEmpty() || hit.url().indexOf('#') >= 0) {
      return hit.url();
    }
    // URLEncoder writes spaces as plus signs. Replacing them with %20 lets a reader that
    // percent-decodes the fragment see spaces: the terms [a, b] give #rw-hl=a%20b.
    String terms =
        URLEncoder.encode(String.join(" ", hit.terms()), StandardCharsets.UTF_8)
            .replace("+", "%20");
    return hit.url() + '#' + KEY + '=' + terms;
  }
}
