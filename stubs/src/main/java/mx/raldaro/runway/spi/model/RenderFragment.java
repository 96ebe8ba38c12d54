/*
 * Stand-in for the host's plugin SPI: the HTML a widget hands back for the host to place in a page.
 */
package mx.raldaro.runway.spi.model;

/** A piece of rendered HTML; empty when the widget shows nothing. */
public record RenderFragment(String html) {

    /** A fragment carrying {@code html}. */
    public static RenderFragment of(String html) {
        return new RenderFragment(html);
    }

    /** A fragment that shows nothing. */
    public static RenderFragment empty() {
        return new RenderFragment("");
    }
}
