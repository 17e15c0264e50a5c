// Stand-in for the platform's interface.
package crawler.common.filesystem;

import java.io.InputStream;

public interface StreamableFS extends FS {

  InputStream getInputStream(String id) throws FSException;
}
