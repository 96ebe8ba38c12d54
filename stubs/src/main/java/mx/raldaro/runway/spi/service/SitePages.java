/*
 * Stand-in for the host's plugin SPI: the host's record of the plugin pages installed on a site.
 */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

/** Where a plugin page is installed on a site. */
public interface SitePages {

    /** The path of the page installed under {@code pageKey}, or empty when it is not installed. */
    Optional<String> pathOf(String siteId, String pageKey);
}
