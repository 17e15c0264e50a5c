// Stand-in for the platform's interface.
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

public interface AndaSecurityFilter {

  SecurityFilter buildSecurityFilter(DataSource dataSource, String user, Cache<String, SecurityFilter> cache)
      throws Exception;

  String getTypeName();
}
