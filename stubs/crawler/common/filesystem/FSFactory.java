// Stand-in for the platform's class.
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;

public final class FSFactory {

  // the FS named by the "class" of the view's map under prop, given the same view
  public static FS getFS(final CrawlConfig.View config, final String prop) throws ComponentInitException {
    final String className = (String) config.getMap(prop).get("class");
    try {
      return (FS) Class.forName(className).getConstructor(CrawlConfig.View.class).newInstance(config);
    } catch (final ReflectiveOperationException e) {
      throw new ComponentInitException("Cannot create the FS " + className, e);
    }
  }
}
