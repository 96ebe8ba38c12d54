/*
 * Stand-in for the host's plugin SPI: the plugin's settings, one set per site.
 */
package mx.raldaro.runway.spi.service;

/** The plugin's settings. */
public interface PluginSettings {

    /** The settings of one site. */
    SiteSettings site(String siteId);
}
