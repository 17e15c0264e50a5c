package com.ixsadex.connectors.anda;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIConnectionListener;
import com.box.sdk.BoxAPIException;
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

import java.io.IOException;
import java.net.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxSecurityFilter implements AndaSecurityFilter {

  static final Logger LOG = LoggerFactory.getLogger(BoxSecurityFilter.class);

  private static final String FS_PREFIX = "fs";

  @Override
  public SecurityFilter buildSecurityFilter(DataSource dataSource, String user,
      Cache<String, SecurityFilter> cache) throws Exception {

    String cacheKey = user + "_" + dataSource.getId();

    SecurityFilter cachedFilter = cache.getIfPresent(cacheKey);

    if (cachedFilter == null) {

      StringBuilder filter = new StringBuilder();
      filter.append("{!lucene q.op=OR} ");
      filter.append("owner_s").append(":").append(escapeTerm(user));
      filter.append(" ");
      filter.append("acl_users_ss").append(":").append(escapeTerm(user));

      Set<String> groups =  dataSource.getBoolean("isSecurityGroupTrimming", true)
                ? getGroupsForUser(user, dataSource)
                : Collections.emptySet();

      for (String group : groups) {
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
    synchronized (BoxApiConnectionHolder.class) {
      
      api = BoxApiConnectionHolder.getBoxApiConnection(dataSource.getId());
      if (api == null) {
        
        final CrawlConfig crawlConfig;
        try {
          crawlConfig = AndaUtils.initConfig(dataSource, new BoxAndaType());
        } catch (CrawlConfigException e) {
          throw new ComponentInitException("Failed to read the OAuth refresh-token from the container", e);
        }
        
        final CrawlConfig.View config =
            crawlConfig.new View(crawlConfig.getFetcherConfigKey());
        final Map<String, Object> props = config.getMap(FS_PREFIX);
        final String boxApiKey        = (String) props.get("apiKey");
        final String boxApiSecret     = (String) props.get("apiSecret");
        final String boxOAuthRefreshTokenFile = (String) props.get("refreshTokenFile");
        final String boxJwtAppUserId      = (String) props.get("appUserId");
        final String boxJwtPublicKeyId    = (String) props.get("publicKeyId");
        final String boxJwtPrivateKeyFile = (String) props.get("privateKeyFile");
        final String boxJwtPrivateKeyPassword = (String) props.get("privateKeyPassword");
    
        @SuppressWarnings("unused")
        final BoxFacade facade = new BoxFacade();
    
        String proxyType = null, proxyHost = null;
    
        if (props.containsKey("proxyType")
            && !StringUtils.isEmpty(StringUtils.trim((String) props.get("proxyType"))))
          proxyType = StringUtils.trim((String) props.get("proxyType"));
    
        if (props.containsKey("proxyHost")
            && !StringUtils.isEmpty(StringUtils.trim((String) props.get("proxyHost"))))
          proxyHost = StringUtils.trim((String) props.get("proxyHost"));
    
        final Integer proxyPort = (props.get("proxyPort") == null) ? null
            : (Integer) props.get("proxyPort");
    
        final Proxy proxy = BoxFacade.getProxy(proxyType, proxyHost, proxyPort);
        
        String boxOAuthRefreshToken = null;
        try {
          if (config.getContainer() != null && config.getContainer().resourceExists(boxOAuthRefreshTokenFile)) {
            byte[] b = config.getContainer().readResource(boxOAuthRefreshTokenFile);
            boxOAuthRefreshToken = new String(b, "UTF-8");
          } else {
            boxOAuthRefreshToken = config.getString("refreshToken");
          }
        } catch (IOException e) {
          throw new ComponentInitException("Failed to read the OAuth refresh-token from the container", e);
        }
        
        api = new BoxFacade().newApiConnection(boxApiKey, boxApiSecret, boxOAuthRefreshToken,
            boxJwtAppUserId, boxJwtPublicKeyId, boxJwtPrivateKeyFile, boxJwtPrivateKeyPassword, proxy);

        api.addListener(new BoxAPIConnectionListener() {
          public void onRefresh(BoxAPIConnection api) {
            try {
              if (boxOAuthRefreshTokenFile != null) {
                config.getContainer().writeResource(boxOAuthRefreshTokenFile, api.getRefreshToken().getBytes("UTF-8"));
              }
            } catch (IOException e) {
              LOG.error("Failed to persist the OAuth refresh-token in the container", e);
            }
          }
  
          public void onError(BoxAPIConnection api, BoxAPIException error) {
            LOG.error("Box error event", error);
          }
        });
        
        if (api.needsRefresh()) {
          try {
            api.refresh();
          } catch(BoxAPIException e) {
            throw new ComponentInitException("Cannot refresh token. Is the refresh token valid?", e);
          }
        }
        
        BoxApiConnectionHolder.addBoxApiConnection(dataSource.getId(), api);
      }
    }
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
    
    return Collections.emptySet();
  }

  @Override
  public String getTypeName() {
    return "box";
  }

}
