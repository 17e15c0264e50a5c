// Stand-in for the platform's class.
package crawler.common.filesystem;

public class FSException extends Exception {

  public FSException(final String msg) {
    super(msg);
  }

  public FSException(final String msg, final Throwable cause) {
    super(msg, cause);
  }
}
