/*
 * Stand-in for the host's plugin SPI: the read-only view of a site.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;

/** A site: its id, its default locale and the locales it publishes in. */
public record SiteView(String id, Locale defaultLocale, List<Locale> locales) {
}
