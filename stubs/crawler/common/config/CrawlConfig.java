// Stand-in for the platform's class.
package crawler.common.config;

import crawler.common.splitter.Splitter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class CrawlConfig {

  private final String id;
  private final Map<String, Map<String, Object>> config;
  private final Container container;

  public CrawlConfig(final String id, final Map<String, Object> fetcherConfig, final Container container) {
    this.id = id;
    this.config = Map.of("fetcher", fetcherConfig);
    this.container = container;
  }

  public String getId() {
    return this.id;
  }

  public String getFetcherConfigKey() {
    return "fetcher";
  }

  public static class Container {

    private final Path folder;

    public Container(final Path folder) {
      this.folder = folder;
    }

    public boolean resourceExists(final String name) {
      return name != null && Files.exists(this.folder.resolve(name));
    }

    public byte[] readResource(final String name) throws IOException {
      return Files.readAllBytes(this.folder.resolve(name));
    }

    public void writeResource(final String name, final byte[] data) throws IOException {
      Files.write(this.folder.resolve(name), data);
    }
  }

  public class View {

    private final Map<String, Object> map;

    public View(final String key) {
      this.map = CrawlConfig.this.config.get(key);
    }

    public Integer getInteger(final String name) {
      return (Integer) this.map.get(name);
    }

    public Boolean getBoolean(final String name) {
      return (Boolean) this.map.get(name);
    }

    public String[] getStringArray(final String name) {
      return (String[]) this.map.get(name);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(final String name) {
      return (Map<String, Object>) this.map.get(name);
    }

    public Container getContainer() {
      return CrawlConfig.this.container;
    }

    public boolean hasSplitter() {
      return false; // this host hands in no splitter
    }

    public Splitter getSplitter() {
      return null;
    }

    public CrawlConfig getFullConfig() {
      return CrawlConfig.this;
    }
  }
}
