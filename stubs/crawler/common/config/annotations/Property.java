// Stand-in for the platform's annotation.
package crawler.common.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Property {

  enum Type { INTEGER, BOOLEAN, STRING_ARRAY }

  String title();

  Type type();

  String desc();

  String defaultValue();
}
