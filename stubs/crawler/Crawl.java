// Stand-in for the platform's crawl: Crawl <datasource.json> [user ...] crawls from "/", then prints the filters.
package crawler;

import com.google.common.cache.CacheBuilder;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.anda.AndaUtils;
import com.ixsadex.connectors.anda.BoxSecurityFilter;
import com.ixsadex.connectors.anda.type.BoxAndaType;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Crawl {

  public static void main(final String[] args) throws Exception {
    final DataSource dataSource = new DataSource(Paths.get(args[0]));
    final BoxAndaType type = new BoxAndaType();
    System.out.println(type.getSettingsForm());
    final Fetcher fetcher = start(AndaUtils.initConfig(dataSource, type));
    for (final Content content : crawl(fetcher)) {
      final StringBuilder line = new StringBuilder(content.getId() + "  "
          + (content.getData() == null ? content.getStatus() : content.getData().length + " bytes"));
      content.getFields().forEach((name, values) -> line.append("  " + name + "=" + Arrays.toString(values)));
      System.out.println(line);
    }
    fetcher.shutdown();
    final BoxSecurityFilter securityFilter = new BoxSecurityFilter();
    for (final String user : Arrays.asList(args).subList(1, args.length)) {
      System.out.println(user + ": "
          + securityFilter.buildSecurityFilter(dataSource, user, CacheBuilder.newBuilder().build()).getFilter());
    }
  }

  // the type's fetcher, validated and initialised
  public static Fetcher start(final CrawlConfig config) throws Exception {
    final CrawlConfig.View view = config.new View(config.getFetcherConfigKey());
    final Fetcher fetcher = new BoxAndaType().getFetcherClass().getConstructor().newInstance();
    fetcher.validateConfig(view);
    fetcher.init(view);
    return fetcher;
  }

  // fetches every document from "/", following links
  public static List<Content> crawl(final Fetcher fetcher) throws Exception {
    final List<Content> contents = new ArrayList<>(List.of(fetcher.fetch("/", 0, null)));
    for (int i = 0; i < contents.size(); i++) {
      for (final String link : contents.get(i).getLinks()) {
        contents.add(fetcher.fetch(link, 0, null));
      }
    }
    return contents;
  }
}
