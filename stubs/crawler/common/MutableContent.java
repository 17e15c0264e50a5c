// Stand-in for the platform's class.
package crawler.common;

import java.util.List;

public class MutableContent extends Content {

  public MutableContent(final String id, final long lastModified, final String status) {
    super(id, lastModified, status, null);
  }

  public MutableContent(final String id, final long lastModified, final byte[] data) {
    super(id, lastModified, null, data);
  }

  public void setLinks(final String[] links) {
    this.links = links;
  }

  public void setEmbeddedContent(final List<Content> embeddedContent) {
    this.embeddedContent = embeddedContent;
  }

  public void set(final String field, final Object[] values) {
    this.fields.put(field, values);
  }
}
