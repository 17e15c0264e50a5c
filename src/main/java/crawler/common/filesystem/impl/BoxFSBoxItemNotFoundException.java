/*
 * An FSException subtype that signals a missing Box item, with an optional cause.
 */
package crawler.common.filesystem.impl;

import crawler.common.filesystem.FSException;

public class BoxFSBoxItemNotFoundException extends FSException {

  public BoxFSBoxItemNotFoundException(final String msg) {
    super(msg);
  }

  public BoxFSBoxItemNotFoundException(final String msg, final Throwable cause) {
    super(msg, cause);
  }
}
