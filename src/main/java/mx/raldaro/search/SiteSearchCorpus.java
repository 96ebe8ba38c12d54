/*
 * Filters the catalog before the search engine sees it: corpus drops excluded entries,
 * indexableText returns empty text for them, and refresh passes straight through. Both filtering
 * methods rebuild the exclusions from the site's current search settings on every call, so a
 * settings change takes effect without a catalog refresh. normalizePath brings configured and item
 * paths into one form before they are compared.
 */
package mx.raldaro.search;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.search.spi.SearchCorpus;

/**
 * The {@link SearchCorpus} view the engine reads — a thin adapter over the shared {@link ContentCatalogView} that applies
 * the search settings' own filters.
 *
 * <p>Items listed in the site's excluded ids, and pages with a URL at the site's results path, are dropped from the
 * {@linkplain #corpus corpus}, and their {@link #indexableText indexable text} is empty.
 */
public class SiteSearchCorpus implements SearchCorpus {

    private final ContentCatalogView catalog;
    private final PluginSettings settings;

    public SiteSearchCorpus(ContentCatalogView catalog, PluginSettings settings) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    @Override
    public List<CatalogEntry> corpus(String siteId) {
        List<CatalogEntry> entries = catalog.entries(siteId);
        Exclusions excluded = excluded(siteId);
        // Catalog order is kept, and the returned list is unmodifiable.
        return entries.stream().filter(entry -> !excluded.matches(entry)).toList();
    }

    @Override
    public String indexableText(String siteId, CatalogEntry entry, Locale locale) {
        // Null arguments are rejected before the exclusion check, so they fail the same way for
        // excluded and included entries.
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(locale, "locale");
        // Redact (empty body) rather than throw for an excluded item.
        return excluded(siteId).matches(entry) ? "" : catalog.indexableText(siteId, entry, locale);
    }

    @Override
    public void refresh(String siteId) {
        catalog.refresh(siteId);
    }

    /** The per-site exclusions, from the site's search settings. */
    private Exclusions excluded(String siteId) {
        SearchSiteConfig cfg = SearchSiteConfig.of(settings.site(siteId));
        // The results path is normalized once here, so matches can compare it with plain equals
        // against each normalized URL path.
        return new Exclusions(Set.copyOf(cfg.excludedIds()), normalizePath(cfg.resultsPath()));
    }

    /**
     * Lowercases and anchors a path (always a leading {@code /}, no trailing {@code /}) so paths compare regardless of
     * a missing leading slash, a trailing slash, or mixed case. A {@code null} path becomes {@code "/"}.
     */
    static String normalizePath(String path) {
        // Examples: " /Search/ " becomes "/search", and null, "" and "///" all become "/".
        String p = path == null ? "" : path.strip().toLowerCase(Locale.ROOT);
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // The length check keeps the single root slash from being stripped.
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * An item's exclusion test: by lowercased id always, and for pages by any URL whose normalized path equals the
     * already-normalized {@code resultsPath}. A results path of {@code "/"} excludes no page.
     */
    private record Exclusions(Set<String> ids, String resultsPath) {

        boolean matches(CatalogEntry entry) {
            // The entry id is lowercased before lookup, as SearchSiteConfig lowercases the
            // configured ids.
            if (ids.contains(entry.ref().id().toLowerCase(Locale.ROOT))) {
                return true;
            }
            // Entries that are not pages are excluded only by id; a root results path turns the
            // path check off.
            if (!entry.isPage() || "/".equals(resultsPath)) {
                return false;
            }
            for (LocalizedUrl url : entry.urls()) {
                // Every URL of the entry is checked, in any locale, and a single matching path
                // excludes the whole entry.
                if (resultsPath.equals(SiteSearchCorpus.normalizePath(url.path()))) {
                    return true;
                }
            }
            return false;
        }
    }
}
