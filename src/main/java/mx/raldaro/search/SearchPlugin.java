/*
 * The plugin's start. The host creates it with its services and the search properties; it creates
 * the plugin's parts and joins them: the corpus over the catalog, the built-in engine over the
 * corpus, the no-result log with its background flusher, the search box and the admin model. close
 * closes the log, which writes out what it still holds.
 */
package mx.raldaro.search;

import java.util.List;

import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.SitePages;
import mx.raldaro.runway.spi.service.Sites;
import mx.raldaro.search.spi.SiteSearchEngine;

/** The site-search plugin, as the host starts it and takes its parts. */
public class SearchPlugin implements AutoCloseable {

  private final NoResultsLog noResults;
  private final SearchBoxWidget widget;
  private final SearchAdminModel adminModel;

  public SearchPlugin(
      ContentCatalogView catalog,
      PluginSettings settings,
      Sites sites,
      SitePages pages,
      Messages messages,
      PluginSiteFiles files,
      SearchProperties properties) {
    SiteSearchCorpus corpus = new SiteSearchCorpus(catalog, settings);
    List<SiteSearchEngine> engines =
        List.of(new SimpleSearchEngine(corpus, sites, settings, properties));
    this.noResults = new NoResultsLog(files, settings);
    this.widget =
        new SearchBoxWidget(engines, settings, messages, noResults, new ResultsPageLinks(catalog));
    this.adminModel = new SearchAdminModel(engines, corpus, pages, settings, noResults);
  }

  /** The search-box content widget. */
  public SearchBoxWidget widget() {
    return widget;
  }

  /** The data of the admin page. */
  public SearchAdminModel adminModel() {
    return adminModel;
  }

  /** The log of searches that found nothing. */
  public NoResultsLog noResults() {
    return noResults;
  }

  /** Closes the no-result log, writing out what it still holds. */
  @Override
  public void close() {
    noResults.close();
  }
}
