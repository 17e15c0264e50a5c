/*
 * Keeps one process-wide cache of Box API connections, keyed by data source id. It holds at most
 * 1000 entries, and each entry is dropped 7200 seconds (two hours) after it is stored. Callers
 * must therefore be ready to build a new connection whenever get returns null.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class BoxApiConnectionHolder {

  private static final long cacheMaxSize = 1000;
  private static final long cacheExpirationTime = 7200;
  private static Cache<String, BoxAPIConnection> connectionCache = CacheBuilder.newBuilder().maximumSize(cacheMaxSize)
      .expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS)
      .build();

  public static synchronized BoxAPIConnection getBoxApiConnection(String datasourceId) {
    return connectionCache.getIfPresent(datasourceId);
  }

  public static synchronized void addBoxApiConnection(String datasourceId, BoxAPIConnection apiConnection) {
    // Storing again under the same id replaces the old connection and restarts its two-hour
    // expiry.
    connectionCache.put(datasourceId, apiConnection);
  }

}
