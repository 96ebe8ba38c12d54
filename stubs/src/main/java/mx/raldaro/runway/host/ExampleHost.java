/*
 * Stand-in for the host: does the host's part for one site loaded from a folder, so the plugin can
 * be run from the command line. Every *.html file in SITE_DIR is a page (id: the file name less
 * .html; path: /id; title: its <title>), and SITE_DIR/search.properties holds the site's settings
 * (siteId, defaultLocale and the plugin's own keys). It starts SearchPlugin over InMemorySite with
 * its files under FILES_DIR, renders the search box on a content page with q=QUERY, prints the HTML
 * and the admin page's figures for the site, then closes the plugin.
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.model.WidgetView;
import mx.raldaro.search.NoResultsLog;
import mx.raldaro.search.SearchAdminModel;
import mx.raldaro.search.SearchPlugin;
import mx.raldaro.search.SearchProperties;

import org.jsoup.Jsoup;

/** Runs the plugin on a folder of pages: {@code SITE_DIR QUERY [FILES_DIR]}. */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ExampleHost SITE_DIR QUERY [FILES_DIR]");
            System.exit(2);
        }
        Path siteDir = Path.of(args[0]);
        Path filesDir = Path.of(args.length > 2 ? args[2] : "target/plugin-files");
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(siteDir.resolve("search.properties"))) {
            properties.load(in);
        }
        Map<String, String> settings = new HashMap<>();
        properties.stringPropertyNames().forEach(k -> settings.put(k, properties.getProperty(k)));
        String siteId = settings.getOrDefault("siteId", "site");
        Locale locale = Locale.forLanguageTag(settings.getOrDefault("defaultLocale", "en"));

        List<Path> pageFiles;
        try (Stream<Path> files = Files.list(siteDir)) {
            pageFiles = files.filter(p -> p.getFileName().toString().endsWith(".html")).sorted().toList();
        }
        Map<String, String> pages = new HashMap<>();
        SiteView view = new SiteView(siteId, locale, List.of(locale));
        InMemorySite site = new InMemorySite(view, settings, pages);
        for (Path file : pageFiles) {
            String id = file.getFileName().toString().replaceFirst("\\.html$", "");
            String html = Files.readString(file);
            pages.put(id, "/" + id);
            site.putPage(id, Jsoup.parse(html).title(), html);
        }

        try (SearchPlugin plugin = new SearchPlugin(
                site, site, site, site, site, new DirectorySiteFiles(filesDir), new SearchProperties(60_000))) {
            System.out.println(plugin.widget()
                    .render(new WidgetView(view, locale, Map.of("q", args[1]), Map.of(), false)).html());
            SearchAdminModel admin = plugin.adminModel();
            System.out.println();
            System.out.println("search enabled:        " + admin.enabled(siteId));
            System.out.println("active engine:         " + admin.activeEngineKey(siteId));
            System.out.println("engines:               " + admin.engineCount());
            System.out.println("searchable items:      " + admin.searchableItems(siteId));
            System.out.println("search page installed: " + admin.pageInstalled(siteId) + " " + admin.pagePath(siteId));
            System.out.println("recording no-results:  " + admin.noResultsRecording(siteId));
            System.out.println("retention days:        " + admin.noResultsRetentionDays(siteId));
            System.out.println("max terms:             " + admin.noResultsMaxTerms());
            System.out.println("no-result searches:");
            for (NoResultsLog.Entry entry : admin.noResults(siteId)) {
                System.out.println("  " + entry.term() + "\tcount " + entry.count() + "\tlast seen " + admin.lastSeen(entry));
            }
        }
    }
}
