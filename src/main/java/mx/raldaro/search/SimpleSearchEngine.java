/*
 * Answers site searches by scoring every document of a cached per-site, per-language index against
 * the query terms and returning the best hits with highlighted snippets. search splits the query
 * into terms and fetches the index through index, which rebuilds it under a per-site lock when it
 * is missing or stale; it then ranks with score and count and renders snippets with snippet. build
 * turns the corpus into one document list per view language. reindex and invalidate drop a cached
 * index, and a shared generation counter keeps a build that overlapped an invalidation out of the
 * cache.
 */
package mx.raldaro.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.search.spi.SearchCorpus;
import mx.raldaro.search.spi.SearchHit;
import mx.raldaro.search.spi.SearchQuery;
import mx.raldaro.search.spi.SiteSearchEngine;

/**
 * The built-in {@link SiteSearchEngine}: a deterministic <em>multi-field</em> word match over per-language indexes built
 * from the {@link SearchCorpus}.
 *
 * <p>Each item is indexed once for every language of its locales (or the site default when it has none). Every view
 * language — the site default, the site's locales and any item language — gets a view made of the items with a document
 * in that language plus the <em>primary</em>-locale documents of the rest.
 *
 * <p><b>Ranking</b> uses the weights of {@link SearchSiteConfig}: title/description/body field weights per matched query
 * term (body occurrences capped per term), an <b>all-terms bonus</b> for items containing every term of a multi-term query,
 * and <b>phrase bonuses</b> when the whole lowercased query appears in the normalized title or body. Ties break on title.
 *
 * <p>The index is built lazily and cached in a <b>size-bounded LRU</b> ({@link #MAX_SITE_INDEXES} sites, access order)
 * keyed by site id; evicted indexes rebuild on demand. {@link #reindex} refreshes the corpus and drops the site's cached
 * index, and an index older than {@link SearchProperties#freshnessMillis()} is rebuilt on the next use. Rebuilds of one
 * site run one at a time.
 *
 * <p>A search for a site whose index is being built on the current thread returns no hits, tracked through a
 * {@code ThreadLocal} of sites currently being indexed, so a reentrant lookup never waits on the build it runs under.
 */
public class SimpleSearchEngine implements SiteSearchEngine {

    /** Registry key of this engine. */
    static final String KEY = "search/simple";

    /** Cap on body-text occurrences counted per query term, so a single repetitive body cannot outrank a focused one. */
    private static final int MAX_BODY_HITS_PER_TERM = 20;

    /**
     * Upper bound on the number of per-site indexes kept in memory — an LRU on access order. The cache rebuilds lazily on
     * a miss, so eviction only ever costs a rebuild.
     */
    static final int MAX_SITE_INDEXES = 512;

    /**
     * Source of the items and their indexable text; reindex refreshes it before rebuilding.
     */
    private final SearchCorpus corpus;
    private final Sites sites;
    /**
     * Read on every search to derive ranking weights and snippet length, so settings changes apply
     * without a rebuild.
     */
    private final PluginSettings settings;
    /**
     * Supplies the freshness window checked on every index lookup.
     */
    private final SearchProperties properties;
    /** Per-site index, oldest-access evicted beyond {@link #MAX_SITE_INDEXES}. */
    private final Map<String, SiteIndex> indexes = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SiteIndex> eldest) {
            // The map is in access order, so the eldest entry is the site least recently read or
            // stored; it is dropped once a 513th site is inserted.
            return size() > MAX_SITE_INDEXES;
        }
    });
    /**
     * Bumped before a site's index is dropped, and compared before a built index is stored: a build that raced an
     * invalidation sees the generation move under it and does not cache its result.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * One monitor per site id, created on first rebuild and never removed, so two threads building
     * the same site take turns while different sites build in parallel.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    /** Sites whose index is being (re)built on this thread — searches for them return nothing meanwhile. */
    private static final ThreadLocal<Set<String>> BUILDING = ThreadLocal.withInitial(HashSet::new);

    /**
     * Every collaborator is required; a null one fails at once with a NullPointerException naming
     * it.
     */
    public SimpleSearchEngine(SearchCorpus corpus, Sites sites, PluginSettings settings, SearchProperties properties) {
        this.corpus = Objects.requireNonNull(corpus, "corpus");
        this.sites = Objects.requireNonNull(sites, "sites");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.properties = Objects.requireNonNull(properties, "properties");
    }

    @Override
    public String key() {
        return KEY;
    }

    @Override
    public List<SearchHit> search(SearchQuery query) {
        // A query with no non-blank words yields no terms and returns no hits without touching the
        // index.
        List<String> terms = terms(query.text());
        // Reentrancy guard: this site's index is being built on this thread, so this nested lookup must not wait on the
        // site lock the outer build holds — return nothing instead.
        if (terms.isEmpty() || BUILDING.get().contains(query.siteId())) {
            return List.of();
        }
        SearchSiteConfig cfg = SearchSiteConfig.of(settings.site(query.siteId()));
        SiteIndex index = index(query.siteId());
        // A locale whose language has no view falls back to the site default language's view.
        List<SearchDocument> documents = index.documents(query.locale());
        // Only case and the outer whitespace are normalized here, so the phrase keeps the query's
        // inner spacing.
        String phrase = query.text().toLowerCase(Locale.ROOT).strip();

        // Score every document, sort by score, then keep the top N.
        List<Scored> scored = new ArrayList<>();
        for (SearchDocument doc : documents) {
            double score = score(doc, terms, phrase, cfg);
            // score returns 0 for a document matching no term, so only documents matching at least
            // one term are ranked.
            if (score > 0) {
                scored.add(new Scored(doc, score));
            }
        }
        // Highest score first; equal scores fall back to case-insensitive title order, so ties
        // come out in a repeatable order.
        scored.sort(Comparator.comparingDouble(Scored::score).reversed()
                .thenComparing(s -> s.doc().title(), String.CASE_INSENSITIVE_ORDER));

        List<SearchHit> hits = new ArrayList<>(Math.min(scored.size(), query.limit()));
        // The limit applies after ranking, so a limit of 5 over 12 scored documents returns the 5
        // best.
        for (Scored s : scored.subList(0, Math.min(scored.size(), query.limit()))) {
            SearchDocument doc = s.doc();
            hits.add(new SearchHit(doc.url(), doc.title(), snippet(doc, terms, cfg), s.score(), MatchedWords.in(doc, terms)));
        }
        return List.copyOf(hits);
    }

    /** A document paired with its relevance score, for ranking. */
    private record Scored(SearchDocument doc, double score) {
    }

    @Override
    public int reindex(String siteId) {
        // The corpus refresh comes first so that the rebuild below reads the refreshed items; the
        // rebuild runs now rather than on the next search, and its item count is returned.
        corpus.refresh(siteId);
        invalidate(siteId);
        return index(siteId).items();
    }

    /** Drops {@code siteId}'s cached index so the next use rebuilds it. */
    void invalidate(String siteId) {
        // The bump precedes the removal. A build checks the generation while holding the map's
        // lock, so either its put lands before this removal and is then removed, or it sees the
        // new generation and does not cache.
        generation.incrementAndGet();
        indexes.remove(siteId);
    }

    /** The number of items in {@code siteId}'s index. */
    public int documentCount(String siteId) {
        // Builds the index first if it is missing or stale.
        return index(siteId).items();
    }

    /**
     * The exact-match score: for each distinct query term, the field weight for every field carrying it as a substring —
     * title, description, and body per occurrence up to a per-term cap — plus an <b>all-terms bonus</b>
     * ({@link SearchSiteConfig#allTermsBonus()}) when a multi-term query has every term in at least one field, and a
     * <b>phrase bonus</b> when {@code phrase} appears in the normalized title ({@link SearchSiteConfig#phraseTitleBonus()})
     * or body ({@link SearchSiteConfig#phraseBodyBonus()}). A document matching no term scores {@code 0}.
     */
    private static double score(SearchDocument doc, List<String> terms, String phrase, SearchSiteConfig cfg) {
        // Example: for the query "red shoes", with "red" in the title and "shoes" three times in
        // the body, the score is titleWeight + 3 × bodyWeight + allTermsBonus, plus any phrase
        // bonus.
        double score = 0.0;
        int termsPresent = 0;
        for (String term : terms) {
            boolean inTitle = doc.normTitle().contains(term);
            boolean inDescription = doc.normDescription().contains(term);
            // The body count is capped per term: 50 occurrences of a term add 20 × bodyWeight.
            int bodyHits = Math.min(MAX_BODY_HITS_PER_TERM, count(doc.normBody(), term));
            if (inTitle) {
                score += cfg.titleWeight();
            }
            if (inDescription) {
                score += cfg.descriptionWeight();
            }
            score += cfg.bodyWeight() * bodyHits;
            if (inTitle || inDescription || bodyHits > 0) {
                termsPresent++;
            }
        }
        // Returning before the bonuses means a document matching no term never gains a score from
        // bonuses alone.
        if (score <= 0) {
            return 0.0;
        }
        // A term present in any field counts once, so an all-terms match across fields still earns the bonus.
        if (termsPresent == terms.size() && terms.size() > 1) {
            score += cfg.allTermsBonus();
        }
        // The phrase is checked against title and body only, never the description, and is also
        // tested for a one-word query.
        if (!phrase.isBlank()) {
            if (doc.normTitle().contains(phrase)) {
                score += cfg.phraseTitleBonus();
            }
            if (doc.normBody().contains(phrase)) {
                score += cfg.phraseBodyBonus();
            }
        }
        return score;
    }

    /** Count of non-overlapping occurrences of {@code needle} in {@code haystack}. */
    private static int count(String haystack, String needle) {
        if (needle.isEmpty()) {
            return 0;
        }
        int n = 0;
        // Searching resumes after the end of each match, so occurrences never overlap: "aa" counts
        // 2 in "aaaa" and 1 in "aaa".
        for (int i = haystack.indexOf(needle); i >= 0; i = haystack.indexOf(needle, i + needle.length())) {
            n++;
        }
        return n;
    }

    /** Lowercased, whitespace-split, deduplicated query terms. */
    private static List<String> terms(String text) {
        // A blank query splits into empty strings, which the filter removes; duplicates collapse,
        // so "Red red" gives the single term "red".
        return List.of(text.toLowerCase(Locale.ROOT).trim().split("\\s+")).stream()
                .filter(s -> !s.isBlank()).distinct().toList();
    }

    /**
     * A context snippet: a body window around the first matched term, or the description when the body has no term
     * and a description is set; whichever is non-blank when the chosen source is blank.
     */
    private static String snippet(SearchDocument doc, List<String> terms, SearchSiteConfig cfg) {
        // The description is chosen only when no term occurs in the body and the description is
        // non-blank; otherwise the body is used, so the window usually surrounds a real match.
        boolean bodyHasTerm = terms.stream().anyMatch(t -> doc.normBody().contains(t));
        String source = (!bodyHasTerm && !doc.description().isBlank()) ? doc.description() : doc.body();
        if (source.isBlank()) {
            // When both are blank the blank body is passed on, and build returns an empty string.
            source = doc.description().isBlank() ? doc.body() : doc.description();
        }
        return SearchSnippet.build(source, terms, cfg.snippetLength());
    }

    // --- index building ---

    private SiteIndex index(String siteId) {
        // Fast path without the site lock; the synchronized map makes this read safe, and the read
        // also moves the site to the newest end of the LRU order.
        SiteIndex cached = indexes.get(siteId);
        if (cached != null && !cached.isStale(properties.freshnessMillis())) {
            return cached;
        }
        // Re-check under the lock, because another thread may have stored a fresh index while this
        // one waited.
        synchronized (locks.computeIfAbsent(siteId, k -> new Object())) {
            cached = indexes.get(siteId);
            if (cached != null && !cached.isStale(properties.freshnessMillis())) {
                return cached;
            }
            // Snapshot taken before building, so that any invalidate during the build is detected
            // when the result is stored.
            long before = generation.get();
            // The mark makes search return nothing for this site on this thread; the finally block
            // clears it even if build throws.
            BUILDING.get().add(siteId);
            SiteIndex fresh;
            try {
                fresh = build(siteId);
            } finally {
                BUILDING.get().remove(siteId);
            }
            // Holding the synchronized map's own monitor makes the generation check and the put
            // one step relative to invalidate's removal.
            synchronized (indexes) {
                // Do not cache a build that raced an invalidation.
                if (generation.get() == before) {
                    indexes.put(siteId, fresh);
                }
            }
            // A build that lost the race is still returned to this caller, just not cached, so the
            // next lookup builds again.
            return fresh;
        }
    }

    /**
     * Builds the site index. Each item is indexed once per language of its locales; items lacking a document in a
     * given view language are represented there by their primary-locale document. Every view language (the site
     * default, the site's locales and any item language) gets a view. An unknown site yields an empty index.
     */
    private SiteIndex build(String siteId) {
        SiteView site = sites.find(siteId).orElse(null);
        if (site == null) {
            // An unknown site gets an empty index whose default language is "", so documents
            // returns an empty list for every locale.
            return new SiteIndex(Map.of(), "", 0, System.currentTimeMillis());
        }
        Locale siteDefault = site.defaultLocale();
        Map<String, List<SearchDocument>> own = new LinkedHashMap<>();
        List<Item> items = new ArrayList<>();
        for (CatalogEntry entry : corpus.corpus(siteId)) {
            Locale primary = entry.ref().primaryLocale(siteDefault);
            Set<String> languages = new LinkedHashSet<>();
            SearchDocument primaryDoc = null;
            // Each language is indexed once per item, even if several of its locales share it.
            for (Locale locale : itemLocales(entry, siteDefault)) {
                // Locales are reduced to their language: for en-US and en-GB only the first listed
                // produces an English document.
                if (!languages.add(locale.getLanguage())) {
                    continue;
                }
                SearchDocument doc = document(siteId, entry, locale);
                own.computeIfAbsent(locale.getLanguage(), k -> new ArrayList<>()).add(doc);
                // The primary match compares languages only, so any locale sharing the primary's
                // language supplies the primary document.
                if (locale.getLanguage().equals(primary.getLanguage())) {
                    primaryDoc = doc;
                }
            }
            if (primaryDoc == null) {
                // The primary locale is not among the item's locales: build its document separately.
                primaryDoc = document(siteId, entry, primary);
            }
            items.add(new Item(primaryDoc, Set.copyOf(languages)));
        }

        // View languages: the site's default, the site's locales and any item language.
        Set<String> viewLanguages = new LinkedHashSet<>();
        // The site default language always gets a view, even when no item has a document in it.
        viewLanguages.add(siteDefault.getLanguage());
        site.locales().forEach(l -> viewLanguages.add(l.getLanguage()));
        viewLanguages.addAll(own.keySet());

        Map<String, List<SearchDocument>> views = new HashMap<>();
        for (String language : viewLanguages) {
            // Own documents come first, then the primary documents of items lacking the language.
            // Example: item A in en and fr, primary en, and item B in en only give a fr view of
            // [A-fr, B-en].
            List<SearchDocument> view = new ArrayList<>(own.getOrDefault(language, List.of()));
            for (Item item : items) {
                if (!item.languages().contains(language)) {
                    view.add(item.primary());
                }
            }
            views.put(language, List.copyOf(view));
        }
        // The item count counts each item once, not each per-language document.
        return new SiteIndex(Map.copyOf(views), siteDefault.getLanguage(), items.size(), System.currentTimeMillis());
    }

    /** The locales to build documents for: the item's own locales, or the site default when it lists none. */
    private static List<Locale> itemLocales(CatalogEntry entry, Locale siteDefault) {
        List<Locale> locales = entry.ref().locales();
        // An item listing no locales is indexed only in the site default.
        return locales.isEmpty() ? List.of(siteDefault) : locales;
    }

    private SearchDocument document(String siteId, CatalogEntry entry, Locale locale) {
        // A missing title falls back to the item id; a missing description becomes empty.
        String title = localized(entry.ref().title(), locale, entry.ref().id());
        String description = localized(entry.ref().description(), locale, "");
        String body = HtmlText.toText(corpus.indexableText(siteId, entry, locale));
        return SearchDocument.of(entry.compositeId(), entry.pathFor(locale), title, description, body);
    }

    /** An item with its primary-locale document and the languages it has own documents in. */
    private record Item(SearchDocument primary, Set<String> languages) {
    }

    /** A display string from a per-language map: the value for {@code locale}, else any non-blank value, else {@code fallback}. */
    private static String localized(Map<String, String> byLocale, Locale locale, String fallback) {
        // Lookup is by language code only. The "any non-blank value" fallback takes whichever
        // comes first in the map's own iteration order.
        String v = byLocale.get(locale.getLanguage());
        if (v == null || v.isBlank()) {
            v = byLocale.values().stream().filter(x -> x != null && !x.isBlank()).findFirst().orElse(null);
        }
        return v != null && !v.isBlank() ? v : fallback;
    }

    /**
     * The per-site index as one pre-built document list per view language, stamped with {@code builtAtMillis} so it is
     * rebuilt once aged past the freshness window.
     */
    private record SiteIndex(Map<String, List<SearchDocument>> views, String defaultLanguage, int items, long builtAtMillis) {

        /** The documents scored for {@code locale}; an absent view falls back to the default-language view. */
        List<SearchDocument> documents(Locale locale) {
            // For an unknown site defaultLanguage is "", so the fallback is normally absent and an
            // empty list is returned.
            List<SearchDocument> view = views.get(locale.getLanguage());
            return view != null ? view : views.getOrDefault(defaultLanguage, List.of());
        }

        /** Whether this index has aged past the freshness window and must be rebuilt before use. */
        boolean isStale(long freshnessMillis) {
            // Age at or beyond the window counts as stale, so a freshness of 0 rebuilds on every
            // use.
            return System.currentTimeMillis() - builtAtMillis >= freshnessMillis;
        }
    }
}
