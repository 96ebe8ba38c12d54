/*
 * Turns the catalog's indexable HTML into the plain text that is searched and snippeted, through
 * jsoup: the body's text with tags dropped, entities decoded and whitespace collapsed.
 */
package mx.raldaro.search;

import org.jsoup.Jsoup;

/** Plain text from HTML. */
final class HtmlText {

  private HtmlText() {}

  /** The text of the HTML's body. */
  static String toText(String html) {
    return Jsoup.parse(html).body().text();
  }
}
