/*
 * Stand-in for the host's plugin SPI: the part of an incoming request that the plugin reads.
 */
package mx.raldaro.runway.spi.model;

/** An incoming request, as far as the plugin reads it: the client's address, or null when unknown. */
public record RouteRequest(String clientIp) {
}
