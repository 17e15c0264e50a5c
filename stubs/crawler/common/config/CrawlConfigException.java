// Stand-in for the platform's class.
package crawler.common.config;

public class CrawlConfigException extends Exception {

  public CrawlConfigException(final String property, final String message) {
    this(property, message, null);
  }

  public CrawlConfigException(final String property, final String message, final Throwable cause) {
    super(property + ": " + message, cause);
  }
}
