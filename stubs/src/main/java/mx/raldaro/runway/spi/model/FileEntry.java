/*
 * Stand-in for the host's plugin SPI: what a stat of a file in the plugin's file area tells.
 */
package mx.raldaro.runway.spi.model;

/** A file or directory in the plugin's file area, with its size in bytes. */
public record FileEntry(boolean directory, long size) {
}
