/*
 * Stand-in for the host's plugin SPI: the set of capability names a plugin part declares.
 */
package mx.raldaro.runway.spi.model;

import java.util.Set;

/** The capabilities a plugin part declares to the host. */
public record Capabilities(Set<String> names) {

    /** The capabilities with the given names. */
    public static Capabilities of(String... names) {
        return new Capabilities(Set.of(names));
    }
}
