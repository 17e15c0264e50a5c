/*
 * Builds a per-user, per-data-source filter query in the Lucene parser syntax. A document matches
 * if the user owns it, appears in its user ACL, or belongs to any Box group in its group ACL.
 * Finished filters go into a cache the caller supplies, keyed by user and data source id. Group
 * lookup runs through a Box API connection shared per data source in BoxApiConnectionHolder, which
 * is built from the crawl config the first time it is needed.
 */
package com.ixsadex.connectors.anda;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxGroupMembership;
import com.box.sdk.BoxUser;
import com.google.common.cache.Cache;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.anda.type.BoxAndaType;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.impl.BoxApiConnectionHolder;
import crawler.common.filesystem.impl.BoxFacade;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxSecurityFilter implements AndaSecurityFilter {

  static final Logger LOG = LoggerFactory.getLogger(BoxSecurityFilter.class);

  @Override
  public SecurityFilter buildSecurityFilter(DataSource dataSource, String user,
      Cache<String, SecurityFilter> cache) throws Exception {

    // For example, user "alice" on data source "ds1" gives the key "alice_ds1".
    String cacheKey = user + "_" + dataSource.getId();

    SecurityFilter cachedFilter = cache.getIfPresent(cacheKey);

    if (cachedFilter == null) {

      StringBuilder filter = new StringBuilder();
      // With q.op=OR, any single clause is enough for a document to pass the filter.
      filter.append("{!lucene q.op=OR} ");
      filter.append("owner_s").append(":").append(escapeTerm(user));
      filter.append(" ");
      filter.append("acl_users_ss").append(":").append(escapeTerm(user));

      // Group trimming is on when the data source lacks this flag. When it is off, only the owner
      // and user-ACL clauses are written.
      Set<String> groups =  dataSource.getBoolean("isSecurityGroupTrimming", true)
                ? getGroupsForUser(user, dataSource)
                : Collections.emptySet();

      for (String group : groups) {
        // Each group is escaped and then quoted, so "Sales Team" becomes acl_groups_ss:"Sales\
        // Team".
        filter.append(" ").append("acl_groups_ss").append(":\"").append(escapeTerm(group))
            .append("\"");
      }
      
      LOG.info("Security filter for user: " + user + " = " + filter.toString());
      SecurityFilter securityFilter = new SecurityFilter(filter.toString());
      // cache the new value
      cache.put(cacheKey, securityFilter);

      return securityFilter;
    } else {
      return cachedFilter;
    }
  }

  // escapes Lucene query syntax characters so the value is matched literally
  private static String escapeTerm(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : value.toCharArray()) {
      // Each special or whitespace character gets a backslash in front of it, e.g. "a+b c" becomes
      // "a\+b\ c".
      if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private Set<String> getGroupsForUser(final String username, final DataSource dataSource)
      throws ComponentInitException {
    
    BoxAPIConnection api;
    // The lookup and the insert share one lock on the holder class, so two threads cannot both
    // build a connection for the same data source.
    synchronized (BoxApiConnectionHolder.class) {
      
      api = BoxApiConnectionHolder.getBoxApiConnection(dataSource.getId());
      if (api == null) {
        
        final CrawlConfig crawlConfig;
        try {
          // The crawl config is rebuilt from the data source so the fetcher's credentials can open
          // a new connection.
          crawlConfig = AndaUtils.initConfig(dataSource, new BoxAndaType());
        } catch (CrawlConfigException e) {
          throw new ComponentInitException("Failed to read the OAuth refresh-token from the container", e);
        }
        
        final CrawlConfig.View config =
            crawlConfig.new View(crawlConfig.getFetcherConfigKey());
        api = new BoxFacade().newApiConnection(config);
        BoxApiConnectionHolder.addBoxApiConnection(dataSource.getId(), api);
      }
    }
    // The enterprise search uses the username as its filter term and asks only for the id and
    // login fields. The loop below then keeps only an exact login match.
    Iterable<BoxUser.Info> users = BoxUser.getAllEnterpriseUsers(api, username, "id", "login");
    
    for(BoxUser.Info userInfo : users) {
      if (username.equals(userInfo.getLogin())) {
        BoxUser user = new BoxUser(api, userInfo.getID());
        
        Set<String> groups = new HashSet<>();
        for (BoxGroupMembership.Info membership : user.getMemberships()) {
          groups.add(membership.getGroup().getName());
        }
        
        return groups;
      }
    }
    
    // If no login matches exactly, the set is empty and the filter falls back to the owner and
    // user-ACL clauses.
    return Collections.emptySet();
  }

  @Override
  public String getTypeName() {
    return "box";
  }

}
