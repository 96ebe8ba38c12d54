/*
 * Escapes dynamic text for HTML, through the same five-character encoding that SearchSnippet uses.
 */
package mx.raldaro.search;

/** HTML escaping for text and attribute values. */
final class Html {

  private Html() {}

  /** {@code s} with {@code & < > " '} encoded, safe in HTML text and in quoted attribute values. */
  static String escape(String s) {
    return SearchSnippet.escape(s);
  }
}
