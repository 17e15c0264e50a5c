// Stand-in for the platform's interface.
package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

public interface Fetcher {

  void init(CrawlConfig.View config) throws ComponentInitException;

  Content fetch(String id, long lastModified, String typeHint) throws Exception;

  void shutdown();

  void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException;
}
