/*
 * Describes the Box.com connector type to the configuration layer. It names the filesystem and
 * fetcher classes to create and the property names that belong to each. It also supplies fixed
 * global crawl settings, the order of property groups, and the fact that security trimming is on.
 * The property-list methods add to the lists inherited from the parent type instead of replacing
 * them.
 */
package com.ixsadex.connectors.anda.type;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.BoxFS;
import crawler.common.filesystem.impl.BoxFSFetcher;
import crawler.fetch.Fetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class BoxAndaType extends FSAndaType {
  
  private static final String AUTHENTICATION = "Authentication";

  public BoxAndaType() {
    super("Filesystem", "Box.com file storage", "Box.com");
  }

  public Class<? extends FS> getFSClass() {
    return BoxFS.class;
  }

  public Class<? extends Fetcher> getFetcherClass() {
    return BoxFSFetcher.class;
  }

  public String[] getFetcherProperties() {
    // The inherited fetcher properties come first, followed by the two MIME include and exclude
    // properties from BoxFSFetcher.
    return ArrayUtils.addAll(super.getFetcherProperties(), new String[] {
        BoxFSFetcher.INCLUDED_MIME_TYPES_PROP, BoxFSFetcher.EXCLUDED_MIME_TYPES_PROP});
  }
  
  @Override
  protected String[] getLimitDocumentsProps() {
    // The same two MIME properties are also listed among the limit-documents properties.
    return ArrayUtils.addAll(super.getLimitDocumentsProps(),
        new String[] {BoxFSFetcher.INCLUDED_MIME_TYPES_PROP, BoxFSFetcher.EXCLUDED_MIME_TYPES_PROP});
  }

  public String[] getFSProperties() {
    // These are the settings handed to the filesystem: credentials, shared-link generation options
    // and proxy settings.
    return new String[] {
        "apiKey",
        "apiSecret",
        "refreshToken",
        "refreshTokenFile",
        "appUserId",
        "publicKeyId",
        "privateKeyFile",
        "privateKeyPassword",
        "isGenerateSharedLinkWhenAbsent",
        "generatedSharedLinksExpireDays",
        "generatedSharedLinksAccess",
        "isGenerateSharedLinkPermissionCanDownload",
        "isGenerateSharedLinkPermissionCanPreview",
        "proxyType",
        "proxyHost",
        "proxyPort"
    };
  }
  
  @Override
  public Map<String, Object> getGlobalStaticProperties() {    
    // Double-brace initialisation builds a new anonymous HashMap on each call, so a caller that
    // changes the map does not affect later calls. HashMap accepts the null values used here.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{"*"});
      put("includeExtensions", null);
      put("excludeExtensions", null);
      put("includeRegexes", null);
      put("excludeRegexes", null);
      put("rewriteLinkScript", null);
      put("splitCSV", null);
      put("reevaluateCrawlDBOnStart", false);
      put("fetchDelayMSPerHost", false);
      put("trackEmbeddedIDs", false);
      put("splitArchives", false);
    }};
  }
  
  @Override
  public LinkedHashMap<String, String[]> getFetcherObjectProperties() {
    return new LinkedHashMap<String, String[]>() {{
      // This maps the fetcher option "enable_security_trimming" to the data source key
      // "isSecurityGroupTrimming". BoxSecurityFilter reads that same key to decide whether to look
      // up groups.
      put("enable_security_trimming", new String[] {"isSecurityGroupTrimming"});
    }};
  }
  
  @Override
  protected String[] getGroupsOrder() {
    // The Authentication group is listed first, and the other groups follow in this fixed order.
    return new String[] { AUTHENTICATION, "Security Trimming", "Limit Documents", "Complex Documents",
        "Dedupe", "Recrawl Rules", "Crawl Performance", "Crawl History" };
  }
  
  @Override
  protected boolean enableSecurityTrimming() {
    return true;
  }
}
