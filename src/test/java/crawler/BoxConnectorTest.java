/*
 * JUnit tests drive the Box connector end to end against a local BoxApiServer, started once from
 * stubs/account.json, which each datasource uses as its HTTP proxy. Each test writes a new
 * datasource file with a fresh id, so it gets its own connection in BoxApiConnectionHolder. It
 * starts a fetcher through AndaUtils.initConfig and Crawl.start, then checks what the fetcher
 * returns. That covers crawled content, fetch statuses, size and MIME limits, generated shared
 * links, security filters, refresh-token write-back and config validation. The expected counts,
 * sizes, logins and groups come from that account fixture.
 */
package crawler;

import static org.junit.Assert.*;

import boxapi.BoxApiServer;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxSharedLink;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.anda.AndaUtils;
import com.ixsadex.connectors.anda.BoxSecurityFilter;
import com.ixsadex.connectors.anda.type.BoxAndaType;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.impl.BoxApiConnectionHolder;
import crawler.common.filesystem.impl.BoxFacade;
import crawler.fetch.Fetcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoxConnectorTest {

  /**
   * The 79-byte HTML file, used by several tests.
   */
  private static final String HTML = "/Sales/Plans/plan.html";
  /**
   * The '+' in this login is what the security-filter test expects to see escaped.
   */
  private static final String BOB = "bob+box@example.com";
  private static BoxApiServer box;
  private static Path folder;
  /**
   * Static counter that supplies each datasource's id and file name, so ids stay unique across
   * every test in the run whatever the order.
   */
  private static int datasources;

  @BeforeClass
  public static void startBox() throws Exception {
    // The proxy port is read back later with getProxyPort rather than fixed here.
    box = new BoxApiServer(Paths.get("stubs/account.json"), 0);
    // Holds the datasource files and token.txt; DataSource takes its folder from the file's
    // parent, so resource names resolve here.
    folder = Files.createTempDirectory("box");
  }

  // a datasource of its own id, so of its own connection
  private static DataSource datasource(final String extra) throws Exception {
    final Path file = folder.resolve(++datasources + ".json");
    // Single quotes are swapped for double quotes after building, so no value may contain an
    // apostrophe. The extra text must start with ", "; a key repeated there replaces the earlier
    // one in DataSource's map, which is how tests set refreshToken or proxyPort to null.
    Files.writeString(file, ("{'id': '" + datasources + "', 'properties': {'apiKey': 'demo-client', 'apiSecret':"
        + " 'demo-secret', 'refreshToken': 'demo-refresh-token', 'proxyType': 'http', 'proxyHost': 'localhost',"
        + " 'proxyPort': " + box.getProxyPort() + extra + "}}").replace('\'', '"'));
    return new DataSource(file);
  }

  private static Fetcher fetcher(final DataSource dataSource) throws Exception {
    return Crawl.start(AndaUtils.initConfig(dataSource, new BoxAndaType()));
  }

  private static Content fetch(final String extra, final String id) throws Exception {
    // A new datasource and fetcher for each call, so every limit below runs with its own config
    // alone.
    return fetcher(datasource(extra)).fetch(id, 0, null);
  }

  @Test
  public void typeFormsAndCrawlsFolderLinksAndFilesWithOwnerAndAcls() throws Exception {
    assertTrue(new BoxAndaType().getSettingsForm().contains("\nSecurity Trimming: [enable_security_trimming]\n"
        + "Limit Documents: [maxSizeBytes, minSizeBytes, includedMimeTypes, excludedMimeTypes]"));
    final Map<String, Content> crawl = new HashMap<>();
    // Collects the crawl from "/" by id.
    Crawl.crawl(fetcher(datasource(""))).forEach(content -> crawl.put(content.getId(), content));
    // Six documents in all: the root, the folders and the files reached through links.
    assertEquals(6, crawl.size());
    // A folder's links are absolute child paths in listing order.
    assertArrayEquals(new String[] {"/Sales/Plans", "/Sales/pipeline.csv"}, crawl.get("/Sales").getLinks());
    final Map<String, Object[]> fields = crawl.get(HTML).getFields();
    assertEquals(79, crawl.get(HTML).getData().length);
    assertEquals("alice@example.com", fields.get("owner_s")[0]);
    assertEquals("[" + BOB + ", carol@example.com]", fields.get("acl_users_ss")[0].toString());
    assertEquals("[Sales (EMEA)]", fields.get("acl_groups_ss")[0].toString());
    // With generation off and no existing link, the field is left out.
    assertNull(crawl.get("/Sales/pipeline.csv").getFields().get("shared_link_s"));
  }

  @Test
  public void recrawlGivesUnmodifiedAndMissingPathsFail() throws Exception {
    final Fetcher fetcher = fetcher(datasource(""));
    final long lastModified = fetcher.fetch("/readme.txt", 0, null).getLastModified();
    // Passing the document's own lastModified gives "Unmodified"; one millisecond older returns
    // the 33 bytes again.
    assertEquals("Unmodified", fetcher.fetch("/readme.txt", lastModified, null).getStatus());
    assertEquals(33, fetcher.fetch("/readme.txt", lastModified - 1, null).getData().length);
    // An unknown path fails with IllegalArgumentException rather than returning a status.
    assertEquals("Non-existent file: /no.txt",
        assertThrows(IllegalArgumentException.class, () -> fetcher.fetch("/no.txt", 0, null)).getMessage());
  }

  @Test
  public void sizeAndMimeLimitsFilterDocuments() throws Exception {
    // The 79-byte file exceeds 40, so it is refused; -1 lifts the maximum.
    assertEquals("Too large", fetch(", 'maxSizeBytes': 40", HTML).getStatus());
    assertEquals(79, fetch(", 'maxSizeBytes': -1", HTML).getData().length);
    // The 33-byte readme falls under the minimum of 40.
    assertEquals("Too small", fetch(", 'minSizeBytes': 40", "/readme.txt").getStatus());
    // An include list lets only its types through: the CSV is filtered and the readme passes. An
    // exclude list filters its own types.
    assertEquals("Filtered", fetch(", 'includedMimeTypes': ['text/plain']", "/Sales/pipeline.csv").getStatus());
    assertEquals(33, fetch(", 'includedMimeTypes': ['text/plain']", "/readme.txt").getData().length);
    assertEquals("Filtered", fetch(", 'excludedMimeTypes': ['text/html']", HTML).getStatus());
  }

  @Test
  public void sharedLinksAreGeneratedWhenAbsentWithTheirSettings() throws Exception {
    final DataSource dataSource = datasource(", 'isGenerateSharedLinkWhenAbsent': true, 'generatedSharedLinksAccess':"
        + " 'collaborators', 'generatedSharedLinksExpireDays': 7, 'isGenerateSharedLinkPermissionCanDownload': true");
    final Fetcher fetcher = fetcher(dataSource);
    final Object url = fetcher.fetch(HTML, 0, null).getFields().get("shared_link_s")[0];
    // Reads the plan.html item again through the connection the fetcher registered, to check what
    // was stored on the link.
    final BoxSharedLink link = new BoxFile(BoxApiConnectionHolder.getBoxApiConnection(dataSource.getId()), "202")
        .getInfo().getSharedLink();
    assertEquals(link.getURL(), url);
    assertEquals(BoxSharedLink.Access.COLLABORATORS, link.getAccess());
    // The unshared date lies about seven days ahead, counted with 864e5 ms a day.
    assertEquals(7, Math.round((link.getUnsharedDate().getTime() - System.currentTimeMillis()) / 864e5));
    // Download was set true and preview left unset, so preview is false.
    assertTrue(link.getPermissions().getCanDownload() && !link.getPermissions().getCanPreview());
    // The readme already has a link in the fixture, and it is returned as is.
    assertEquals("https://app.box.com/s/readme", fetcher.fetch("/readme.txt", 0, null).getFields()
        .get("shared_link_s")[0]);
  }

  @Test
  public void securityFilterHasOwnerUsersAndEscapedGroupsCached() throws Exception {
    final BoxSecurityFilter filter = new BoxSecurityFilter();
    final DataSource dataSource = datasource("");
    final Cache<String, SecurityFilter> cache = CacheBuilder.newBuilder().build();
    final SecurityFilter bob = filter.buildSecurityFilter(dataSource, BOB, cache);
    // The owner, users and groups clauses are ORed. '+', spaces and parentheses are
    // backslash-escaped, and the group value is also quoted.
    assertEquals("{!lucene q.op=OR} owner_s:bob\\+box@example.com acl_users_ss:bob\\+box@example.com"
        + " acl_groups_ss:\"Sales\\ \\(EMEA\\)\"", bob.getFilter());
    // A second call for the same user returns the cached object itself.
    assertSame(bob, filter.buildSecurityFilter(dataSource, BOB, cache));
    // A user in no group gets no groups clause.
    assertFalse(filter.buildSecurityFilter(dataSource, "nobody@example.com", cache).getFilter().contains("groups"));
    // With group trimming off, even Bob's filter has no groups clause.
    assertFalse(filter.buildSecurityFilter(datasource(", 'enable_security_trimming': {'isSecurityGroupTrimming':"
        + " false}"), BOB, cache).getFilter().contains("groups"));
  }

  @Test
  public void refreshTokenFileIsWrittenBackAndTheConnectionShared() throws Exception {
    final Path token = Files.writeString(folder.resolve("token.txt"), "demo-refresh-token");
    // A null refreshToken overrides the default, so the token comes from token.txt beside the
    // datasource file.
    final DataSource dataSource = datasource(", 'refreshToken': null, 'refreshTokenFile': 'token.txt'");
    assertEquals("Directory", fetcher(dataSource).fetch("/", 0, null).getStatus());
    final Object api = BoxApiConnectionHolder.getBoxApiConnection(dataSource.getId());
    // The refreshed token was written back to the file.
    assertNotEquals("demo-refresh-token", Files.readString(token));
    new BoxSecurityFilter().buildSecurityFilter(dataSource, BOB, CacheBuilder.newBuilder().build());
    // The security filter reused the connection the fetcher registered instead of creating
    // another.
    assertSame(api, BoxApiConnectionHolder.getBoxApiConnection(dataSource.getId()));
    final CrawlConfig config = AndaUtils.initConfig(datasource(", 'refreshTokenFile': 'token.txt'"), new BoxAndaType());
    // Builds a connection straight from the facade from the fs map alone, with an empty id and no
    // container; the test passes if nothing is thrown.
    new BoxFacade().newApiConnection(new CrawlConfig("", Map.of("fs", config.new View("fetcher").getMap("fs")), null)
        .new View("fetcher"));
  }

  @Test
  public void validationRejectsBadSizesProxiesAndTokens() {
    // Each pair is an extra property and a text expected in the resulting failure.
    for (final String[] bad : new String[][] {{", 'maxSizeBytes': 0", "maxSizeBytes must be either -1 or > 0"},
        {", 'minSizeBytes': -1", "minSizeBytes must be >= 0"}, {", 'proxyPort': null", "You did not specify port"},
        {", 'proxyType': 'ftp'", "Proxy type 'ftp' does not exist"},
        {", 'refreshToken': 'unknown'", "Cannot refresh token. Is the refresh token valid?"}}) {
      // The whole stack trace is searched because the expected text may sit in a nested cause.
      assertTrue(Throwables.getStackTraceAsString(assertThrows(Exception.class, () -> fetcher(datasource(bad[0]))))
          .contains(bad[1]));
    }
  }
}
