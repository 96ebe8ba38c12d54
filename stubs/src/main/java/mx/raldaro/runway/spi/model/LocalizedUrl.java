/*
 * Stand-in for the host's plugin SPI: one address of a catalog entry in one locale.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;

/** The path of an entry in one locale. */
public record LocalizedUrl(Locale locale, String path) {
}
