/*
 * Finds the whole document words around each occurrence of the query terms. It searches the
 * normalized title, then the description, then the body, and keeps the words in the order they
 * were first seen. The set is shared across fields and terms, and both methods stop once it holds
 * twenty words.
 */
package mx.raldaro.search;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mx.raldaro.search.spi.SearchHit;

/** Recovers the document words that the query's terms matched. */
final class MatchedWords {
  /** How many occurrences of one term are looked at in one field before giving up on it. */
  private static final int MAX_OCCURRENCES_PER_TERM = 200;

  private MatchedWords() {}

  /**
   * The distinct words in the document that one of the query's terms matched.
   *
   * <p>Scanned in the title, description and body, in that order, stopping at twenty words.
   *
   * <p>A term matched only inside a longer word gives the whole word — "fre" gives "freezer". Words
   * longer than 64 characters are skipped.
   */
  static List<String> in(SearchDocument doc, List<String> terms) {
    Set<String> matched = new LinkedHashSet<>();
    for (String field :
        List.of(doc.normTitle(), doc.normDescription(), doc.normBody())) {
      for (String term : terms) {
        collect(field, term, matched);
        if (matched.size() >= SearchHit.MAX_TERMS) {
          return List.copyOf(matched);
        }
      }
    }
    return List.copyOf(matched);
  }

  private static void collect(String text, String term, Set<String> out) {
    if (term.isEmpty()) {
      return;
    }
    int occurrences = 0;
    // Each search resumes after the end of the previous occurrence, so overlapping occurrences are
    // not visited. At most MAX_OCCURRENCES_PER_TERM occurrences are looked at per field and term.
    for (int at = text.indexOf(term); at >= 0 && occurrences < MAX_OCCURRENCES_PER_TERM; ) {
      occurrences++;
      int start = at;
      // The match widens until it reaches a character that is not a letter, digit or non-spacing
      // mark. For "fre" at index 4 of "the freezer", start stays 4 and end grows from 7 to 11,
      // which gives "freezer".
      while (start > 0 && isWordChar(text.charAt(start - 1))) {
        start--;
      }
      int end = at + term.length();
      while (end < text.length() && isWordChar(text.charAt(end))) {
        end++;
      }
      if (end - start <= SearchHit.MAX_TERM_LENGTH) {
        out.add(text.substring(start, end));
        if (out.size() >= SearchHit.MAX_TERMS) {
          return;
        }
      }
      at = text.indexOf(term, at + term.length());
    }
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || Character.getType(c) == Character.NON_SPACING_MARK;
  }
}
