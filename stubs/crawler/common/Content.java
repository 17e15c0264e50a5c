// Stand-in for the platform's class.
package crawler.common;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Content {

  protected final String id;
  protected final long lastModified;
  protected final String status;
  protected final byte[] data;
  protected String[] links = new String[0];
  protected List<Content> embeddedContent;
  protected final Map<String, Object[]> fields = new TreeMap<>();

  protected Content(final String id, final long lastModified, final String status, final byte[] data) {
    this.id = id;
    this.lastModified = lastModified;
    this.status = status;
    this.data = data;
  }

  public String getId() {
    return this.id;
  }

  public long getLastModified() {
    return this.lastModified;
  }

  public String getStatus() {
    return this.status;
  }

  public byte[] getData() {
    return this.data;
  }

  public String[] getLinks() {
    return this.links;
  }

  public Map<String, Object[]> getFields() {
    return this.fields;
  }
}
