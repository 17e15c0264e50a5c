// Stand-in for the platform's interface.
package crawler.common.splitter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

public interface Splitter {

  boolean shouldSplit(String id, String mimeType);

  List<Content> split(String id, String mimeType, Callable<InputStream> input, CrawlConfig config)
      throws Exception;
}
