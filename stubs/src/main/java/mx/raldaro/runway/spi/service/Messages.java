/*
 * Stand-in for the host's plugin SPI: the host's translated message lookup.
 */
package mx.raldaro.runway.spi.service;

import java.util.Locale;

/** A site's translated messages. */
public interface Messages {

    /** The site's message for {@code key} in {@code locale}, or {@code fallback} when it has none. */
    String site(String siteId, Locale locale, String key, String fallback);
}
