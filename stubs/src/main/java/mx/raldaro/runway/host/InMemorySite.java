/*
 * Stand-in for the host: one site held in memory, answering the host services that the search
 * plugin is given. It holds the site's catalog entries with their indexable HTML by language, the
 * plugin's settings for the site as plain strings, and the paths of its installed plugin pages.
 * Messages answer their fallback. Any other site id is unknown: no entries, no settings, no pages.
 */
package mx.raldaro.runway.host;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.ContentRef;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.SitePages;
import mx.raldaro.runway.spi.service.SiteSettings;
import mx.raldaro.runway.spi.service.Sites;

/** A single in-memory site that serves as the host's catalog, sites, pages, settings and messages. */
public final class InMemorySite implements ContentCatalogView, Sites, SitePages, PluginSettings, Messages {

    private final SiteView site;
    private final SiteSettings settings;
    private final Map<String, String> pages;
    private final List<CatalogEntry> entries = new CopyOnWriteArrayList<>();
    /** Indexable HTML by composite id, then by language code. */
    private final Map<String, Map<String, String>> html = new ConcurrentHashMap<>();

    /**
     * @param settings the plugin's settings for the site, read live
     * @param pages the installed plugin pages: page key to path
     */
    public InMemorySite(SiteView site, Map<String, String> settings, Map<String, String> pages) {
        this.site = Objects.requireNonNull(site, "site");
        this.settings = new MapSettings(Objects.requireNonNull(settings, "settings"));
        this.pages = Objects.requireNonNull(pages, "pages");
    }

    /** Adds an entry, or replaces the one with the same composite id, with its HTML by language code. */
    public void put(CatalogEntry entry, Map<String, String> htmlByLanguage) {
        entries.removeIf(e -> e.compositeId().equals(entry.compositeId()));
        entries.add(entry);
        html.put(entry.compositeId(), Map.copyOf(htmlByLanguage));
    }

    /** Adds a page in the site's default locale at {@code /id}. */
    public void putPage(String id, String title, String pageHtml) {
        Locale locale = site.defaultLocale();
        ContentRef ref = new ContentRef(id, List.of(locale), Map.of(locale.getLanguage(), title), Map.of());
        put(new CatalogEntry("page:" + id, ref, true, List.of(new LocalizedUrl(locale, "/" + id))),
                Map.of(locale.getLanguage(), pageHtml));
    }

    @Override
    public List<CatalogEntry> entries(String siteId) {
        return site.id().equals(siteId) ? List.copyOf(entries) : List.of();
    }

    @Override
    public String indexableText(String siteId, CatalogEntry entry, Locale locale) {
        Map<String, String> byLanguage = site.id().equals(siteId) ? html.get(entry.compositeId()) : null;
        return byLanguage == null ? "" : byLanguage.getOrDefault(locale.getLanguage(), "");
    }

    /** Nothing to reload: the entries are live. */
    @Override
    public void refresh(String siteId) {
    }

    @Override
    public Optional<SiteView> find(String siteId) {
        return site.id().equals(siteId) ? Optional.of(site) : Optional.empty();
    }

    @Override
    public Optional<String> pathOf(String siteId, String pageKey) {
        return site.id().equals(siteId) ? Optional.ofNullable(pages.get(pageKey)) : Optional.empty();
    }

    @Override
    public SiteSettings site(String siteId) {
        return site.id().equals(siteId) ? settings : new MapSettings(Map.of());
    }

    @Override
    public String site(String siteId, Locale locale, String key, String fallback) {
        return fallback;
    }

    /** Settings read from plain strings: booleans and numbers parsed, lists comma-separated. */
    private record MapSettings(Map<String, String> values) implements SiteSettings {

        @Override
        public boolean bool(String key, boolean fallback) {
            String v = values.get(key);
            return v == null ? fallback : Boolean.parseBoolean(v.strip());
        }

        @Override
        public long integer(String key, long fallback, long min, long max) {
            long n;
            try {
                n = Long.parseLong(values.getOrDefault(key, "").strip());
            } catch (NumberFormatException e) {
                n = fallback;
            }
            return Math.max(min, Math.min(max, n));
        }

        @Override
        public String string(String key, String fallback) {
            String v = values.get(key);
            return v == null || v.isBlank() ? fallback : v.strip();
        }

        @Override
        public List<String> strings(String key) {
            return List.of(values.getOrDefault(key, "").split(",")).stream()
                    .map(String::strip).filter(s -> !s.isEmpty()).toList();
        }
    }
}
