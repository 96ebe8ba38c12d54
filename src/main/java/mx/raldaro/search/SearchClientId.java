/*
 * Returns the request's stripped client IP as a rate-limit key, or the single SHARED bucket when
 * no IP is known.
 */
package mx.raldaro.search;

import mx.raldaro.runway.spi.model.RouteRequest;

/** Extracts a best-effort client identifier for rate-limit keys. */
final class SearchClientId {

  /** Shared anonymous bucket used when no client address is available. */
  static final String SHARED = "shared";

  private SearchClientId() {}

  static String of(RouteRequest request) {
    String ip = request.clientIp();
    return ip == null || ip.isBlank() ? SHARED : ip.strip();
  }
}
