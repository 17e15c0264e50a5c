// Stand-in for the platform's base of filesystem datasource types.
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FSAndaType {

  protected FSAndaType(final String category, final String description, final String name) {
  }

  public abstract Class<? extends FS> getFSClass();

  public abstract Class<? extends Fetcher> getFetcherClass();

  public abstract String[] getFSProperties();

  public String[] getFetcherProperties() {
    return new String[] {"maxSizeBytes", "minSizeBytes", "addFileMetadata"};
  }

  protected String[] getLimitDocumentsProps() {
    return new String[] {"maxSizeBytes", "minSizeBytes"};
  }

  public abstract Map<String, Object> getGlobalStaticProperties();

  public abstract LinkedHashMap<String, String[]> getFetcherObjectProperties();

  protected abstract String[] getGroupsOrder();

  protected abstract boolean enableSecurityTrimming();

  // the host's settings form: the type's groups in its order, each with its properties
  public String getSettingsForm() {
    final StringBuilder form = new StringBuilder();
    final String[] groups = getGroupsOrder();
    for (final String group : groups) {
      final Object[] properties = group.equals(groups[0]) ? getFSProperties()
          : group.equals("Limit Documents") ? getLimitDocumentsProps()
          : group.equals("Security Trimming") && enableSecurityTrimming()
          ? getFetcherObjectProperties().keySet().toArray() : new String[0];
      form.append(group).append(": ").append(Arrays.toString(properties)).append('\n');
    }
    return form.toString();
  }
}
