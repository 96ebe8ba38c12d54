/*
 * Stand-in for the host's plugin SPI: the contract of a content widget that the host places on a
 * page and renders, with only the members that the search plugin calls.
 */
package mx.raldaro.runway.spi;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;

/** A widget that the host renders into a page by its key. */
public interface ContentWidget {

    /** The key the host knows the widget by. */
    String key();

    /** Renders the widget for one view of a page. */
    RenderFragment render(WidgetView view);

    /** What the widget declares to the host. */
    Capabilities capabilities();
}
