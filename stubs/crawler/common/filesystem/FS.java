// Stand-in for the platform's interface.
package crawler.common.filesystem;

import java.util.Map;

public interface FS extends AutoCloseable {

  void open() throws FSException;

  boolean isOpen();

  @Override
  void close() throws FSException;

  String getAbsolutePath(String id) throws FSException;

  boolean exists(String id) throws FSException;

  boolean isDirectory(String id) throws FSException;

  long getLastModified(String id) throws FSException;

  int getLength(String id) throws FSException;

  String[] getDirectoryListing(String id) throws FSException;

  byte[] read(String id) throws FSException;

  Map<String, Metadata> getMetadata(String id) throws FSException;

  class Metadata {

    private final Object value;

    public Metadata(final Object value) {
      this.value = value;
    }

    public Object getValue() {
      return this.value;
    }
  }
}
