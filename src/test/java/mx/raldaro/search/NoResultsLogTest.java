/*
 * Checks the rules NoResultsLog keeps over its file in the stand-in host's file area: the repeat
 * window, the refusal of personal data, eviction at the cap, and the retention window.
 */
package mx.raldaro.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.host.DirectorySiteFiles;
import mx.raldaro.runway.host.InMemorySite;
import mx.raldaro.runway.spi.model.SiteView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The no-result log's rules, at a fixed time. */
class NoResultsLogTest {

  /**
   * A fixed instant in epoch milliseconds. The clock in open is pinned to it, and every timestamp
   * the tests write is taken from it, so an age such as NOW - 5000 is exact.
   */
  private static final long NOW = 1_800_000_000_000L;

  @TempDir Path dir;

  /**
   * This is a HashMap so that a test can put a setting after construction. InMemorySite wraps this
   * same map and reads it on each lookup, so later puts take effect. recordNoResults is set to
   * true so that terms get logged.
   */
  private final Map<String, String> settings = new HashMap<>(Map.of("recordNoResults", "true"));
  private final InMemorySite site =
      new InMemorySite(new SiteView("s", Locale.ENGLISH, List.of()), settings, Map.of());

  /**
   * Each call opens a new log over the same temporary directory, so a test can write the file
   * first and the log then finds it. The clock stays at NOW.
   */
  private NoResultsLog open() {
    return new NoResultsLog(
        new DirectorySiteFiles(dir), site, Clock.fixed(Instant.ofEpochMilli(NOW), ZoneOffset.UTC), false);
  }

  /**
   * Writes the file at dir/s/FILE, which is where DirectorySiteFiles keeps site s's files. The
   * folder is created first because writeString does not create it.
   */
  private void writeFile(String text) throws Exception {
    Files.createDirectories(dir.resolve("s"));
    Files.writeString(dir.resolve("s").resolve(NoResultsLog.FILE), text);
  }

  /**
   * Turns each listed entry into term=count in list order, so the assertions check order as well
   * as counts.
   */
  private static List<String> counts(NoResultsLog log) {
    return log.list("s").stream().map(e -> e.term() + "=" + e.count()).toList();
  }

  @Test
  void onlyAQuickRepeatOfTheLastTermIsSkipped() {
    NoResultsLog log = open();
    log.record("s", "Kale");
    // Kale and " kale " are expected to be one stripped, lowercased term. This immediate repeat is
    // not counted, but kale after leek counts again, which gives kale=2 listed ahead of leek=1.
    log.record("s", " kale ");
    log.record("s", "leek");
    log.record("s", "kale");

    assertEquals(List.of("kale=2", "leek=1"), counts(log));
  }

  @Test
  void refusesTermsThatLookPersonal() {
    NoResultsLog log = open();
    // The e-mail address and the phone-like run of digits are expected to be refused. part
    // 12a34567 is kept, because a letter breaks its digits.
    log.record("s", "Me@Example.com");
    log.record("s", "call 555-123 4567");
    log.record("s", "part 12a34567");

    assertEquals(List.of("part 12a34567=1"), counts(log));
  }

  @Test
  void atTheCapForgetsTheLeastSeenThenOldest() throws Exception {
    StringBuilder file = new StringBuilder();
    // Writes MAX_TERMS - 2 terms, each seen once at NOW. Then it adds kept (count 2, 5000 ms old)
    // and old (count 1, 1000 ms old), which brings the file to the cap exactly.
    for (int i = 0; i < NoResultsLog.MAX_TERMS - 2; i++) {
      file.append("t").append(i).append('\t').append(1).append('\t').append(NOW).append('\n');
    }
    file.append("kept\t2\t").append(NOW - 5000).append("\nold\t1\t").append(NOW - 1000).append('\n');
    writeFile(file.toString());
    NoResultsLog log = open();

    // A new term at the cap must push one out. The test expects old to go, since it is the oldest
    // of the count-1 entries. kept stays although it is older, because its count is 2. The size
    // stays at MAX_TERMS.
    log.record("s", "fresh");

    List<String> terms = log.list("s").stream().map(NoResultsLog.Entry::term).toList();
    assertEquals(NoResultsLog.MAX_TERMS, terms.size());
    assertTrue(terms.contains("fresh") && terms.contains("kept"));
    assertFalse(terms.contains("old"));
  }

  @Test
  void hidesAndThenPrunesWhatAgedOutOfTheRetentionWindow() throws Exception {
    // The log reads this setting at run time, so this put before open applies. A one-day window
    // keeps recent (one hour old) and drops stale (two days old).
    settings.put("noResultsRetentionDays", "1");
    writeFile("stale\t3\t" + (NOW - Duration.ofDays(2).toMillis())
        + "\nrecent\t1\t" + (NOW - Duration.ofHours(1).toMillis()) + "\n");
    NoResultsLog log = open();

    // stale is already hidden from list before anything is written. After the record and close,
    // the test expects the file to no longer hold stale.
    assertEquals(List.of("recent=1"), counts(log));
    log.record("s", "new");
    log.close();
    assertFalse(Files.readString(dir.resolve("s").resolve(NoResultsLog.FILE)).contains("stale"));
  }
}
