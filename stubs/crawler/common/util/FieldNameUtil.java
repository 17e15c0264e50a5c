// Stand-in for the platform's class.
package crawler.common.util;

public final class FieldNameUtil {

  // a field name safe for the index
  public static String normalize(final String name) {
    return name.replaceAll("[^A-Za-z0-9_]", "_");
  }
}
