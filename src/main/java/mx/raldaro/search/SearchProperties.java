/*
 * Holds the plugin-wide search properties that the host gives the plugin at its start.
 */
package mx.raldaro.search;

/**
 * Plugin-wide search properties.
 *
 * @param freshnessMillis the age after which SimpleSearchEngine rebuilds a site's index
 */
public record SearchProperties(long freshnessMillis) {}
