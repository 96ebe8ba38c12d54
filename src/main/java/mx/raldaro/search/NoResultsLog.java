/*
 * Counts distinct no-result search terms per site in memory and stores them as a tab-separated
 * file through PluginSiteFiles. record normalizes and filters the query, then updates a SiteTerms
 * while holding that object's monitor; list, clear and flush use the same monitor. site loads a
 * site's list through load on first use and caches it in the map. The scheduled task, or close,
 * calls flush. flush prunes entries older than the retention window, serializes the rest, and
 * clears the dirty flag only after a successful write.
 */
package mx.raldaro.search;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mx.raldaro.runway.spi.model.FileEntry;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records, per site, the distinct searches that found nothing.
 *
 * <p>Each site keeps its own file, so one site can be cleared without reaching another.
 *
 * <h3>Bounds</h3>
 *
 * The list is capped at {@value #MAX_TERMS} distinct terms. When the cap is reached the least
 * useful entry is forgotten first: the one seen least often, then the oldest. Entries older than
 * the retention window are dropped when the list is written out.
 *
 * <h3>Concurrency</h3>
 *
 * {@link #record} is called on the request path, so it does not write to disk. The list is kept
 * in memory and written out by a single background flusher.
 *
 * <p>Threading: the site map is a {@link ConcurrentHashMap}; a site's term list is guarded by its
 * own lock, shared with the flusher. {@link #close()} stops the flusher and writes out what was
 * still buffered.
 */
public class NoResultsLog implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(NoResultsLog.class);

  /** Whether the site records at all. Off by default. */
  static final String ENABLED_KEY = "recordNoResults";

  /** Retention in days. Older entries are dropped on the next flush. */
  static final String RETENTION_KEY = "noResultsRetentionDays";

  /**
   * retentionDays uses this as the default when the setting is absent, with 1 and
   * MAX_RETENTION_DAYS passed as the bounds.
   */
  static final int DEFAULT_RETENTION_DAYS = 90;
  static final int MAX_RETENTION_DAYS = 365;

  /** Hard cap on distinct terms kept per site. */
  static final int MAX_TERMS = 500;

  /** Longest term recorded, counted in characters. */
  static final int MAX_TERM_CHARS = 100;

  /** A repeat of the same query within this window is not counted again. */
  static final Duration REPEAT_WINDOW = Duration.ofSeconds(1);

  /** How often buffered changes are written out. */
  static final Duration FLUSH_INTERVAL = Duration.ofSeconds(30);

  /** The backing file in the site's plugin file area. */
  static final String FILE = "no-results.tsv";

  /** Largest file that is read or written. */
  static final long MAX_FILE_BYTES = 512 * 1024;

  /** One recorded term as the admin page shows it. */
  public record Entry(String term, long count, Instant lastSeen) {}

  private final PluginSiteFiles files;
  private final PluginSettings settings;
  private final Clock clock;

  /** Per-site term lists, loaded from disk on first use. */
  private final ConcurrentMap<String, SiteTerms> sites = new ConcurrentHashMap<>();

  /**
   * Null when the log is built with background false; close checks for that before shutting it
   * down.
   */
  private final ScheduledExecutorService flusher;

  /** Opens the log over the plugin's own file area, with the background flusher running. */
  public NoResultsLog(PluginSiteFiles files, PluginSettings settings) {
    this(files, settings, Clock.systemUTC(), true);
  }

  /**
   * @param background start the periodic flusher
   */
  NoResultsLog(PluginSiteFiles files, PluginSettings settings, Clock clock, boolean background) {
    this.files = files;
    this.settings = settings;
    this.clock = clock;
    // With background false nothing reaches disk unless flush or close is called.
    if (background) {
      this.flusher =
          Executors.newSingleThreadScheduledExecutor(
              r -> {
                Thread t = new Thread(r, "search-no-results-flush");
                // A daemon thread does not keep the JVM alive, so buffered counts are written at
                // exit only if close runs.
                t.setDaemon(true);
                return t;
              });
      long period = FLUSH_INTERVAL.toMillis();
      // Uses fixed delay, so each run starts 30 s after the previous one ends; the first run comes
      // 30 s after construction.
      flusher.scheduleWithFixedDelay(
          this::flushQuietly, period, period, TimeUnit.MILLISECONDS);
    } else {
      this.flusher = null;
    }
  }

  /** Whether this site records the searches that find nothing. */
  public boolean enabled(String siteId) {
    return settings.site(siteId).bool(ENABLED_KEY, false);
  }

  /** The effective retention window for the site, in days. */
  public int retentionDays(String siteId) {
    return (int)
        settings
            .site(siteId)
            .integer(RETENTION_KEY, DEFAULT_RETENTION_DAYS, 1, MAX_RETENTION_DAYS);
  }

  /**
   * Records one search term that found nothing.
   *
   * <p>A consecutive repeat of the same query shortly after is not counted again. Terms that look
   * like personal data are not recorded.
   *
   * <p>Never throws: losing a count must not fail a search.
   */
  public void record(String siteId, String rawQuery) {
    try {
      // Checked before normalizing, so a disabled site costs only a settings lookup.
      if (siteId == null || !enabled(siteId)) {
        return;
      }
      String term = normalize(rawQuery);
      if (term == null || looksPersonal(term)) {
        return;
      }
      long now = clock.millis();
      SiteTerms site = site(siteId);
      // The per-site monitor orders record against list, clear and flush for the same site;
      // different sites never contend.
      synchronized (site) {
        // Only a repeat of the last recorded term is skipped. A, B, A within a second counts A
        // twice; A, A 300 ms apart counts once. A skipped repeat does not update lastAtMillis, so
        // A sent every 600 ms is counted every other time.
        if (term.equals(site.lastTerm) && now - site.lastAtMillis < REPEAT_WINDOW.toMillis()) {
          return;
        }
        site.lastTerm = term;
        site.lastAtMillis = now;
        MutableEntry entry = site.terms.get(term);
        if (entry == null) {
          // Evicting before the insert keeps the map at no more than MAX_TERMS entries. A new term
          // can push out an old count-one term and then starts at one itself.
          if (site.terms.size() >= MAX_TERMS) {
            evictOne(site.terms);
          }
          site.terms.put(term, new MutableEntry(1, now));
        } else {
          entry.count++;
          // Math.max keeps lastSeen from moving backwards when the clock steps back.
          entry.lastSeenMillis = Math.max(entry.lastSeenMillis, now);
        }
        // Only marks the list for the next flush; nothing touches disk on the request path.
        site.dirty = true;
      }
    } catch (RuntimeException e) {
      // Only the exception class is logged, so neither the query nor the exception message reaches
      // the log.
      log.warn("could not record a no-result search for site '{}': {}", siteId,
          e.getClass().getSimpleName());
    }
  }

  /**
   * The recorded terms for a site, most frequent first, within the retention window.
   *
   * <p>Ties break on recency and then on the term itself, so the order is stable.
   */
  public List<Entry> list(String siteId) {
    // Filtering on the cutoff here hides aged entries that the next flush has not yet pruned.
    long cutoff = cutoffMillis(siteId);
    SiteTerms site = site(siteId);
    List<Entry> out = new ArrayList<>();
    synchronized (site) {
      site.terms.forEach(
          (term, e) -> {
            if (e.lastSeenMillis >= cutoff) {
              out.add(new Entry(term, e.count, Instant.ofEpochMilli(e.lastSeenMillis)));
            }
          });
    }
    // Sorting happens outside the lock, on a private list. Example: two terms with count 5, last
    // seen at 10:00 and 11:00, come out with the 11:00 one first, and a count-3 term comes after
    // both.
    out.sort(
        Comparator.comparingLong(Entry::count)
            .reversed()
            .thenComparing(Entry::lastSeen, Comparator.reverseOrder())
            .thenComparing(Entry::term));
    return List.copyOf(out);
  }

  /** Forgets everything recorded for a site, including the file on disk. */
  public void clear(String siteId) throws IOException {
    SiteTerms site = site(siteId);
    synchronized (site) {
      // Memory is emptied and dirty is cleared before the delete, so a later flush will not
      // rewrite the file. If delete throws, the in-memory list stays empty anyway.
      site.terms.clear();
      // Resetting lastTerm means the same term recorded right after a clear is counted.
      site.lastTerm = null;
      site.dirty = false;
      files.delete(siteId, FILE);
    }
  }

  /**
   * Writes every changed site's term list to disk and prunes what has aged out of the window.
   *
   * <p>Called by the background flusher. A failure is logged and the term list stays in memory, so
   * the next flush retries: a transient I/O error does not discard counts.
   */
  public void flush() {
    for (Map.Entry<String, SiteTerms> e : sites.entrySet()) {
      String siteId = e.getKey();
      SiteTerms site = e.getValue();
      synchronized (site) {
        // Clean sites are skipped, so an idle site causes no writes.
        if (!site.dirty) {
          continue;
        }
        long cutoff = cutoffMillis(siteId);
        // Pruning changes the in-memory list as well, so aged entries leave memory even if the
        // write below fails.
        site.terms.values().removeIf(entry -> entry.lastSeenMillis < cutoff);
        String text = serialize(site.terms);
        // An oversized list is not written and stays dirty, so each flush checks it again and logs
        // again.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_FILE_BYTES) {
          log.warn("not writing an oversized no-result search list for site '{}'", siteId);
          continue;
        }
        try {
          files.writeText(siteId, FILE, text);
          // dirty is cleared only after a successful write, so a failed write is retried on the
          // next flush.
          site.dirty = false;
        } catch (IOException | RuntimeException ex) {
          log.warn("could not write the no-result search list for site '{}': {}", siteId,
              ex.toString());
        }
      }
    }
  }

  /** Drops a site's term list from memory; the next use loads it from disk again. */
  void forget(String siteId) {
    // The next site call rereads the file, so any unflushed changes for this site are lost.
    sites.remove(siteId);
  }

  @Override
  public void close() {
    if (flusher != null) {
      // shutdownNow interrupts a running scheduled flush. The final flush below runs on the
      // calling thread, and the site monitors keep the two from interleaving on one site.
      flusher.shutdownNow();
    }
    // Best effort: write out what is still buffered.
    flushQuietly();
  }

  private void flushQuietly() {
    try {
      flush();
    } catch (RuntimeException e) {
      log.warn("no-result search flush failed: {}", e.toString());
    }
  }

  /** The cutoff for a site's retention window, in epoch millis. */
  private long cutoffMillis(String siteId) {
    // Example: with 90 days this is now minus 7,776,000,000 ms, and an entry is kept when its
    // lastSeen is at or after that value.
    return clock.millis() - Duration.ofDays(retentionDays(siteId)).toMillis();
  }

  /** A site's term list, loading it from disk on first use. */
  private SiteTerms site(String siteId) {
    SiteTerms known = sites.get(siteId);
    if (known != null) {
      return known;
    }
    // Loading happens outside the map, so two threads may both read the file. putIfAbsent keeps
    // the first list stored, and the other copy is thrown away.
    SiteTerms loaded = load(siteId);
    if (loaded == null) {
      // The file could not be read (an I/O error, logged in load). An uncached empty list is used
      // instead, so the next use for this site tries again.
      return new SiteTerms();
    }
    SiteTerms raced = sites.putIfAbsent(siteId, loaded);
    return raced != null ? raced : loaded;
  }

  private SiteTerms load(String siteId) {
    SiteTerms site = new SiteTerms();
    String text;
    try {
      Optional<FileEntry> stat = files.stat(siteId, FILE);
      // A missing file, a directory or an empty file gives an empty list, which is cached like a
      // loaded one.
      if (stat.isEmpty() || stat.get().directory() || stat.get().size() <= 0) {
        return site;
      }
      if (stat.get().size() > MAX_FILE_BYTES) {
        log.warn(
            "ignoring an oversized no-result search list for site '{}' ({} bytes)",
            siteId,
            stat.get().size());
        return site;
      }
      text = files.readText(siteId, FILE).orElse("");
    } catch (IOException | RuntimeException e) {
      log.warn("could not read the no-result search list for site '{}': {}", siteId, e.toString());
      // Null only for a read failure, so site does not cache it; parse problems below only skip
      // lines.
      return null;
    }
    // A line is used only when it splits into exactly three tab fields. Blank lines give one field
    // and are skipped.
    for (String line : text.split("\n")) {
      String[] parts = line.split("\t");
      if (parts.length != 3) {
        continue;
      }
      // Stored terms are normalized again, so lines that normalize alike merge. "Foo" with count 2
      // and "foo" with count 3 become foo with count 5 and the later time.
      String term = normalize(parts[0]);
      if (term == null) {
        continue;
      }
      try {
        long count = Long.parseLong(parts[1].strip());
        long lastSeen = Long.parseLong(parts[2].strip());
        // Counts below one are dropped. The time is not checked here, so aged entries are loaded
        // and then hidden by list or pruned at the next flush.
        if (count < 1) {
          continue;
        }
        MutableEntry existing = site.terms.get(term);
        if (existing != null) {
          existing.count += count;
          existing.lastSeenMillis = Math.max(existing.lastSeenMillis, lastSeen);
        } else {
          // Eviction while loading keeps the MAX_TERMS cap even for a file with more lines.
          if (site.terms.size() >= MAX_TERMS) {
            evictOne(site.terms);
          }
          site.terms.put(term, new MutableEntry(count, lastSeen));
        }
      } catch (NumberFormatException ignored) {
        // A corrupt line is skipped; the rest of the file still loads.
      }
    }
    return site;
  }

  /**
   * The file form: one tab-separated {@code term, count, lastSeenMillis} line per term, sorted by
   * term so the output is stable. A term never contains a tab or newline, as {@link #normalize}
   * turns whitespace into single spaces.
   */
  private static String serialize(Map<String, MutableEntry> terms) {
    StringBuilder b = new StringBuilder(terms.size() * 32);
    // Sorting by key makes the output depend only on the contents, not on HashMap iteration order.
    terms.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            e ->
                b.append(e.getKey())
                    .append('\t')
                    .append(e.getValue().count)
                    .append('\t')
                    .append(e.getValue().lastSeenMillis)
                    .append('\n'));
    return b.toString();
  }

  /**
   * Forgets the term least worth keeping: the one seen fewest times, oldest among ties.
   *
   * <p>Remaining ties fall to the greatest term, so the choice does not depend on hash order.
   */
  private static void evictOne(Map<String, MutableEntry> terms) {
    String victim = null;
    MutableEntry worst = null;
    for (Map.Entry<String, MutableEntry> e : terms.entrySet()) {
      MutableEntry m = e.getValue();
      // Example: a(2, t1), b(1, t5) and c(1, t3) pick c, because it has the lowest count and then
      // the older time. Equal count and equal time pick the term that compares greater.
      if (worst == null
          || m.count < worst.count
          || (m.count == worst.count && m.lastSeenMillis < worst.lastSeenMillis)
          || (m.count == worst.count
              && m.lastSeenMillis == worst.lastSeenMillis
              && e.getKey().compareTo(victim) > 0)) {
        victim = e.getKey();
        worst = m;
      }
    }
    // Null only when the map is empty.
    if (victim != null) {
      terms.remove(victim);
    }
  }

  /**
   * A term in its storable form.
   *
   * <p>Whitespace runs collapse to one space, control characters and format characters (bidi
   * controls, zero widths) are removed, and the result is lowercased so the same search counts the
   * same whatever the case. The length is capped at {@value #MAX_TERM_CHARS} characters.
   *
   * @return the normalized term, or {@code null} when nothing storable remains
   */
  static String normalize(String raw) {
    if (raw == null) {
      return null;
    }
    // NFC comes first, so composed and decomposed spellings of the same letter store as one term.
    String s = Normalizer.normalize(raw, Normalizer.Form.NFC);
    StringBuilder b = new StringBuilder(Math.min(s.length(), MAX_TERM_CHARS * 2));
    boolean pendingSpace = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Whitespace only sets pendingSpace, and a space is written only before the next kept
      // character. Leading and trailing whitespace vanish, so "  a \t b " becomes "a b".
      if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
        pendingSpace = b.length() > 0;
      } else if (Character.isISOControl(c) || Character.getType(c) == Character.FORMAT) {
        // Control and format characters are dropped.
      } else {
        if (pendingSpace) {
          b.append(' ');
          pendingSpace = false;
        }
        b.append(c);
      }
    }
    // Locale.ROOT makes lowercasing independent of the server's default locale.
    String term = b.toString().toLowerCase(Locale.ROOT);
    // The cap is applied after lowercasing. If character 100 is a high surrogate the cut falls at
    // 99, and strip removes a space left at the end.
    if (term.length() > MAX_TERM_CHARS) {
      // Never split a surrogate pair in half.
      int end = MAX_TERM_CHARS;
      if (Character.isHighSurrogate(term.charAt(end - 1))) {
        end--;
      }
      term = term.substring(0, end).strip();
    }
    // Null for null, all-whitespace or all-control input; record and load treat that as nothing to
    // store.
    return term.isEmpty() ? null : term;
  }

  /**
   * Whether a term looks like personal data, and so is not recorded.
   *
   * <p>A term that looks like an e-mail address, or that has seven or more digits separated only by
   * spaces, dashes, dots, slashes, parentheses or plus signs, is refused. Such a query is still
   * answered; it simply is not remembered.
   */
  static boolean looksPersonal(String term) {
    int at = term.indexOf('@');
    if (at > 0 && term.indexOf('.', at) > at + 1) {
      return true;
    }
    int digits = 0;
    for (int i = 0; i < term.length(); i++) {
      char c = term.charAt(i);
      // The digit count carries across the listed separators and resets on any other character.
      // "555-123 4567" reaches seven; "12a34567" stops at five.
      if (Character.isDigit(c)) {
        if (++digits >= 7) {
          return true;
        }
      } else if (c != ' ' && c != '-' && c != '.' && c != '/' && c != '(' && c != ')' && c != '+') {
        digits = 0;
      }
    }
    return false;
  }

  /** A site's recorded terms. Mutable and guarded by its own lock. */
  private static final class SiteTerms {
    /**
     * A HashMap has no order of its own; list and serialize sort explicitly, and evictOne breaks
     * ties by term.
     */
    final Map<String, MutableEntry> terms = new HashMap<>();

    /** Whether anything changed since the last flush. */
    boolean dirty;

    /** The last recorded term and when, to skip a quick repeat of it. */
    String lastTerm;

    /**
     * Compared against REPEAT_WINDOW in record. It is not stored in the file, so the repeat check
     * starts fresh after a reload.
     */
    long lastAtMillis;
  }

  /**
   * Changed only under the owning SiteTerms monitor, or on a list that load has not yet published.
   */
  private static final class MutableEntry {
    long count;
    long lastSeenMillis;

    MutableEntry(long count, long lastSeenMillis) {
      this.count = count;
      this.lastSeenMillis = lastSeenMillis;
    }
  }
}
