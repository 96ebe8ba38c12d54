/*
 * Stand-in for the host's plugin SPI: the host's lookup of its sites.
 */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

/** Finds a site by id. */
public interface Sites {

    /** The site with {@code siteId}, or empty when there is none. */
    Optional<SiteView> find(String siteId);
}
