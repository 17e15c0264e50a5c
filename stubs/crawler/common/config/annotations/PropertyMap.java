// Stand-in for the platform's annotation.
package crawler.common.config.annotations;

public @interface PropertyMap {

  String desc();
}
