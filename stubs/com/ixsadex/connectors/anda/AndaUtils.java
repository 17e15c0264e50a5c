// Stand-in for the platform's class.
package com.ixsadex.connectors.anda;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.anda.type.FSAndaType;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class AndaUtils {

  // the fetcher's settings: the type's static ones, its fetcher's defaults, then the datasource's values
  public static CrawlConfig initConfig(final DataSource dataSource, final FSAndaType type)
      throws CrawlConfigException {
    final Map<String, Object> fetcher = new HashMap<>(type.getGlobalStaticProperties());
    final Map<String, Object> fs = new HashMap<>(Map.of("class", type.getFSClass().getName()));
    for (final Field field : type.getFetcherClass().getFields()) {
      final Property property = field.getAnnotation(Property.class);
      try {
        if (property != null) {
          final String value = property.defaultValue();
          fetcher.put((String) field.get(null), property.type() == Property.Type.INTEGER ? Integer.valueOf(value)
              : property.type() == Property.Type.BOOLEAN ? Boolean.valueOf(value)
              : "__EMPTY__".equals(value) ? new String[0] : value.split(","));
        }
      } catch (final IllegalAccessException e) {
        throw new CrawlConfigException(field.getName(), "Cannot read the property's name", e);
      }
    }
    dataSource.getProperties().forEach((name, value) -> {
      if (Arrays.asList(type.getFetcherProperties()).contains(name)) {
        fetcher.put(name, value);
      } else if (Arrays.asList(type.getFSProperties()).contains(name)) {
        fs.put(name, value);
      }
    });
    fetcher.put("fs", fs);
    return new CrawlConfig(dataSource.getId(), fetcher, new CrawlConfig.Container(dataSource.getFolder()));
  }
}
