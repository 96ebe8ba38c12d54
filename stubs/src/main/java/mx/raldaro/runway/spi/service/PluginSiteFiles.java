/*
 * Stand-in for the host's plugin SPI: the plugin's own file area, one per site.
 */
package mx.raldaro.runway.spi.service;

import java.io.IOException;
import java.util.Optional;

import mx.raldaro.runway.spi.model.FileEntry;

/** Files that the plugin keeps per site, by name. */
public interface PluginSiteFiles {

    /** The file's entry, or empty when it does not exist. */
    Optional<FileEntry> stat(String siteId, String name) throws IOException;

    /** The file's text, or empty when it does not exist. */
    Optional<String> readText(String siteId, String name) throws IOException;

    /** Writes the file's text, replacing what was there. */
    void writeText(String siteId, String name, String text) throws IOException;

    /** Deletes the file; a missing file is not an error. */
    void delete(String siteId, String name) throws IOException;
}
