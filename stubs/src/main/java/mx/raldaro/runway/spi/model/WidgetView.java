/*
 * Stand-in for the host's plugin SPI: what the host tells a widget about the render it asks for.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;
import java.util.Map;

/**
 * One render of a widget: the site, the page's locale, the request's query parameters, the widget's own
 * configuration, and whether it is placed in the site's chrome rather than in a content page.
 */
public record WidgetView(
        SiteView site, Locale locale, Map<String, String> query, Map<String, Object> config, boolean isChrome) {
}
