/*
 * Builds Box SDK connections from crawl configuration and hands out folder and file objects bound
 * to a connection. The config-driven newApiConnection reads the "fs" settings map, resolves a
 * proxy through getProxy, takes a refresh token from a container resource or from the map, and
 * passes everything to the parameter overload. That overload uses JWT app-user auth when all four
 * JWT values are set and otherwise falls back to OAuth with the refresh token. A listener writes
 * refreshed tokens back to the container resource, so a later call reads the newest token.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIConnectionListener;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.EncryptionAlgorithm;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.box.sdk.JWTEncryptionPreferences;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxFacade {
  private static final Logger LOG = LoggerFactory.getLogger(BoxFacade.class);

  /**
   * Size limit of the in-memory LRU access-token cache given to each JWT connection.
   */
  private static final int MAX_CACHE_ENTRIES = 120;

  /**
   * Key of the sub-map in the view's configuration that holds every Box setting read below.
   */
  private static final String FS_PREFIX = "fs";

  // a connection made from the fs settings of the fetcher's view; a refreshed token is written back to the container
  public BoxAPIConnection newApiConnection(final CrawlConfig.View config) throws ComponentInitException {
    // Values are cast directly, so an absent key yields null, while a key holding a non-String
    // value throws ClassCastException here.
    final Map<String, Object> props = config.getMap(FS_PREFIX);
    final String boxApiKey        = (String) props.get("apiKey");
    final String boxApiSecret     = (String) props.get("apiSecret");
    final String boxOAuthRefreshTokenFile = (String) props.get("refreshTokenFile");
    final String boxJwtAppUserId      = (String) props.get("appUserId");
    final String boxJwtPublicKeyId    = (String) props.get("publicKeyId");
    final String boxJwtPrivateKeyFile = (String) props.get("privateKeyFile");
    final String boxJwtPrivateKeyPassword = (String) props.get("privateKeyPassword");

    String proxyType = null, proxyHost = null;

    // Trimmed blank values count as unset, so a proxyType of "  " stays null and, if host and port
    // are also absent, no proxy is used.
    if (props.containsKey("proxyType")
        && !StringUtils.isEmpty(StringUtils.trim((String) props.get("proxyType"))))
      proxyType = StringUtils.trim((String) props.get("proxyType"));

    if (props.containsKey("proxyHost")
        && !StringUtils.isEmpty(StringUtils.trim((String) props.get("proxyHost"))))
      proxyHost = StringUtils.trim((String) props.get("proxyHost"));

    // The port is neither trimmed nor parsed, so it must already be an Integer in the map.
    final Integer proxyPort = (Integer) props.get("proxyPort");

    final Proxy proxy = BoxFacade.getProxy(proxyType, proxyHost, proxyPort);
    
    String boxOAuthRefreshToken = null;
    try {
      // A stored token resource takes precedence over the inline refreshToken value, so once
      // onRefresh has persisted a token, the configured one is ignored.
      if (config.getContainer() != null && config.getContainer().resourceExists(boxOAuthRefreshTokenFile)) {
        boxOAuthRefreshToken = new String(config.getContainer().readResource(boxOAuthRefreshTokenFile), "UTF-8");
      } else {
        boxOAuthRefreshToken = (String) props.get("refreshToken");
      }
    } catch (IOException e) {
      throw new ComponentInitException("Failed to read the OAuth refresh-token from the container", e);
    }
    
    // The refresh token is passed even when JWT is configured, but only the OAuth fallback uses
    // it.
    final BoxAPIConnection api = this.newApiConnection(boxApiKey, boxApiSecret, boxOAuthRefreshToken,
        boxJwtAppUserId, boxJwtPublicKeyId, boxJwtPrivateKeyFile, boxJwtPrivateKeyPassword, proxy);

    api.addListener(new BoxAPIConnectionListener() {
      public void onRefresh(BoxAPIConnection api) {
        try {
          // Nothing is persisted without a configured file name, a container or a token, and a
          // write failure is only logged so the refresh itself still succeeds.
          if (boxOAuthRefreshTokenFile != null && config.getContainer() != null && api.getRefreshToken() != null) {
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
    
    // Refreshing here makes a bad refresh token fail during initialisation as
    // ComponentInitException rather than on the first API call.
    if (api.needsRefresh()) {
      try {
        api.refresh();
      } catch(BoxAPIException e) {
        throw new ComponentInitException("Cannot refresh token. Is the refresh token valid?", e);
      }
    }
    return api;
  }

  public BoxAPIConnection newApiConnection(String apiKey, String apiSecret, String refreshToken,
                                           String boxAppUserId, String boxJwtPublicKeyId, String boxJwtPrivateKeyFile, String boxJwtPrivateKeyPassword,
                                           Proxy proxy) {
    // If all four fields are not empty then attempt to create JWT
    if (!StringUtils.isEmpty(boxAppUserId) && !StringUtils.isEmpty(boxJwtPublicKeyId)
        && !StringUtils.isEmpty(boxJwtPrivateKeyFile) && !StringUtils.isEmpty(boxJwtPrivateKeyPassword)) {

      try {
        // The key file is decoded with the platform default charset.
        String privateKey = new String(Files.readAllBytes(Paths.get(boxJwtPrivateKeyFile)));
        JWTEncryptionPreferences encryptionPref = new JWTEncryptionPreferences();
        encryptionPref.setPublicKeyID(boxJwtPublicKeyId);
        encryptionPref.setPrivateKey(privateKey);
        encryptionPref.setPrivateKeyPassword(boxJwtPrivateKeyPassword);
        encryptionPref.setEncryptionAlgorithm(EncryptionAlgorithm.RSA_SHA_256);

        // Each JWT connection gets its own cache, so cached tokens are not shared between calls.
        IAccessTokenCache accessTokenCache = new InMemoryLRUAccessTokenCache(MAX_CACHE_ENTRIES);
        BoxAPIConnection boxAPIConnection = BoxDeveloperEditionAPIConnection
            .getAppUserConnection(boxAppUserId, apiKey, apiSecret, encryptionPref, accessTokenCache);
        boxAPIConnection.setProxy(proxy);
        return boxAPIConnection;
      } catch (IOException e) {
        // After this is logged, control falls through to the OAuth connection below, so an
        // unreadable key file leads to refresh-token auth instead of an exception.
        LOG.error("Could not do JWT authentication using " + boxAppUserId + ", " + boxJwtPublicKeyId + ", " + boxJwtPrivateKeyFile, e);
      }
    }

    // Built with no access token, only the refresh token, so a token must be obtained by refresh
    // before use.
    BoxAPIConnection boxAPIConnection = new BoxAPIConnection(apiKey, apiSecret, null, refreshToken);
    boxAPIConnection.setProxy(proxy);
    return boxAPIConnection;
  }

  /**
   * Only wraps the id with the connection; this method does not check that the folder exists.
   */
  public BoxFolder getFolderById(BoxAPIConnection apiConnection, String id) {
    return new BoxFolder(apiConnection, id);
  }


  public BoxFile getFileById(BoxAPIConnection apiConnection, String id) {
    return new BoxFile(apiConnection, id);
  }


  public BoxFolder getRootFolder(BoxAPIConnection apiConnection) {
    return BoxFolder.getRootFolder(apiConnection);
  }


  public static Proxy getProxy(String proxyType, String proxyHost, Integer proxyPort) throws ComponentInitException {
    Set<String> missing = new HashSet<>();
    Proxy.Type proxyTypeObj = null;

    // Setting none of the three proxy values means a direct connection, while setting some but not
    // all is an error.
    if (proxyType == null && proxyHost == null && proxyPort == null) {
      return Proxy.NO_PROXY;
    }

    if (proxyType == null) {
      missing.add("type");
    }

    if (proxyHost == null) {
      missing.add("host");
    }

    if (proxyPort == null) {
      missing.add("port");
    }

    if (missing.isEmpty()) {
      // Matching ignores case and accepts "sock" as an alias, so ("Socks", "proxy", 1080) yields a
      // SOCKS proxy on port 1080.
      switch (proxyType.toLowerCase()) {
        case "http":
          proxyTypeObj = Proxy.Type.HTTP;
          break;
        case "sock":
        case "socks":
          proxyTypeObj = Proxy.Type.SOCKS;
          break;
        default:
          throw new ComponentInitException("Proxy type '" + proxyType + "' does not exist");
      }
      return new Proxy(proxyTypeObj, new InetSocketAddress(proxyHost, proxyPort));
    }

    // Lists every absent value; for example, giving only a host reports type and port, in HashSet
    // iteration order.
    throw new ComponentInitException("Box proxy must have 3 arguments host, port and type. You did not specify " + StringUtils.join(missing, ", "));
  }

}
