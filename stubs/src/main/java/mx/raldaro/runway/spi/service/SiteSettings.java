/*
 * Stand-in for the host's plugin SPI: one site's view of the plugin's settings, with typed reads.
 */
package mx.raldaro.runway.spi.service;

import java.util.List;

/** Typed reads of one site's plugin settings; each answers its fallback when the key is not set. */
public interface SiteSettings {

    /** A switch. */
    boolean bool(String key, boolean fallback);

    /** A whole number, clamped into {@code [min, max]}. */
    long integer(String key, long fallback, long min, long max);

    /** A text, or {@code fallback} when it is not set or blank. */
    String string(String key, String fallback);

    /** A list of texts; empty when it is not set. */
    List<String> strings(String key);
}
