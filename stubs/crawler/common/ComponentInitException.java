// Stand-in for the platform's class.
package crawler.common;

public class ComponentInitException extends Exception {

  public ComponentInitException(final String msg) {
    super(msg);
  }

  public ComponentInitException(final String msg, final Throwable cause) {
    super(msg, cause);
  }
}
