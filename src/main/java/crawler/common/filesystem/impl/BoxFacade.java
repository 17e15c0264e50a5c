package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.EncryptionAlgorithm;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.box.sdk.JWTEncryptionPreferences;

import crawler.common.ComponentInitException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxFacade {
  private static final Logger LOG = LoggerFactory.getLogger(BoxFacade.class);

  private static final int MAX_CACHE_ENTRIES = 120;

  public BoxAPIConnection newApiConnection(String apiKey, String apiSecret, String refreshToken,
                                           String boxAppUserId, String boxJwtPublicKeyId, String boxJwtPrivateKeyFile, String boxJwtPrivateKeyPassword,
                                           Proxy proxy) {
    // If all four fields are is not empty then attempt to create JWT
    if (!StringUtils.isEmpty(boxAppUserId) && !StringUtils.isEmpty(boxJwtPublicKeyId)
        && !StringUtils.isEmpty(boxJwtPrivateKeyFile) && !StringUtils.isEmpty(boxJwtPrivateKeyPassword)) {

      try {
        String privateKey = new String(Files.readAllBytes(Paths.get(boxJwtPrivateKeyFile)));
        JWTEncryptionPreferences encryptionPref = new JWTEncryptionPreferences();
        encryptionPref.setPublicKeyID(boxJwtPublicKeyId);
        encryptionPref.setPrivateKey(privateKey);
        encryptionPref.setPrivateKeyPassword(boxJwtPrivateKeyPassword);
        encryptionPref.setEncryptionAlgorithm(EncryptionAlgorithm.RSA_SHA_256);

        IAccessTokenCache accessTokenCache = new InMemoryLRUAccessTokenCache(MAX_CACHE_ENTRIES);
        BoxAPIConnection boxAPIConnection = BoxDeveloperEditionAPIConnection
            .getAppUserConnection(boxAppUserId, apiKey, apiSecret, encryptionPref, accessTokenCache);
        boxAPIConnection.setProxy(proxy);
        return boxAPIConnection;
      } catch (IOException e) {
        LOG.error("Could not do JWT authentication using " + boxAppUserId + ", " + boxJwtPublicKeyId + ", " + boxJwtPrivateKeyFile, e);
      }
    }

    BoxAPIConnection boxAPIConnection = new BoxAPIConnection(apiKey, apiSecret, null, refreshToken);
    boxAPIConnection.setProxy(proxy);
    return boxAPIConnection;
  }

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
    Set missing = new HashSet<>();
    Proxy.Type proxyTypeObj = null;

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

    throw new ComponentInitException("Box proxy must have 3 arguments host, port and type. You did not specify " + StringUtils.join(missing, ", "));
  }

}
