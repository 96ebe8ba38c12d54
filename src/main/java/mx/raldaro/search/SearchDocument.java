/*
 * Holds one indexed document of an item in one language: its address, its display fields, and the
 * same fields lowercased with Locale.ROOT, as the query terms and phrase are, for matching.
 */
package mx.raldaro.search;

import java.util.Locale;

/** An item's document in one language, with the lowercased forms that searches match against. */
record SearchDocument(
    String id,
    String url,
    String title,
    String description,
    String body,
    String normTitle,
    String normDescription,
    String normBody) {

  /** A document whose norm forms are its fields lowercased. */
  static SearchDocument of(String id, String url, String title, String description, String body) {
    return new SearchDocument(
        id,
        url,
        title,
        description,
        body,
        title.toLowerCase(Locale.ROOT),
        description.toLowerCase(Locale.ROOT),
        body.toLowerCase(Locale.ROOT));
  }
}
