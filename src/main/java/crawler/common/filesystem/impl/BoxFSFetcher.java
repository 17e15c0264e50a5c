/*
 * Fetches items from a Box filesystem for the crawler. init reads the size limits, the metadata
 * flag, the splitter and the MIME lists. fetch opens the filesystem on first use and returns one
 * of: a directory with child links, a split container, a skip marker, the file bytes, or
 * "Unmodified". Metadata fields can be added to any of these. MIME filtering sends an HTTP HEAD
 * request to the file's download URL and checks the Content-Type. validateConfig checks that a
 * fresh filesystem opens and that the size bounds are valid, and shutdown closes the filesystem.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxFile;
import com.box.sdk.BoxItem;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.StreamableFS;
import crawler.common.splitter.Splitter;
import crawler.common.util.FieldNameUtil;
import crawler.fetch.Fetcher;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BoxFSFetcher is a fetcher for the {@link BoxFS}.
 */
public class BoxFSFetcher implements Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(BoxFSFetcher.class);

  @PropertyMap(desc = "Filesystem")
  public static final String FS_PROP = "fs";

  /**
   * The default of 4194304 bytes is 4 MiB. validateConfig also accepts -1, and fetch skips the
   * maximum check for any value that is not positive.
   */
  @Property(title = "Maximum file size (bytes)", type = Property.Type.INTEGER, desc = "Maximum size, in bytes, of documents to fetch.", defaultValue = "4194304")
  public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";

  @Property(title = "Minimum file size (bytes)", type = Property.Type.INTEGER, desc = "Minimum size, in bytes, of documents to fetch.", defaultValue = "0")
  public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";

  @Property(title = "Add file metadata", type = Property.Type.BOOLEAN, desc = "Set to " +
      "true to add information about documents found in the filesystem to the document, such as" +
      " document owner, group, or ACL permissions.", defaultValue = "true")
  public static final String ADD_FILE_METADATA_PROP = "addFileMetadata";

  @Property(title = "Include MIME types", type = Property.Type.STRING_ARRAY, desc = "MIME types included into the crawl.", defaultValue = "__EMPTY__")
  public static final String INCLUDED_MIME_TYPES_PROP = "includedMimeTypes";

  @Property(title = "Exclude MIME types", type = Property.Type.STRING_ARRAY, desc = "MIME types excluded from the crawl.", defaultValue = "__EMPTY__")
  public static final String EXCLUDED_MIME_TYPES_PROP = "excludedMimeTypes";

  private FS fs;
  private int maxSizeBytes, minSizeBytes;
  private boolean addFileMetadata;
  private List<String> includedTypes;
  private List<String> excludedTypes;
  /**
   * A single client per fetcher, used only for the HEAD requests made in filter.
   */
  private HttpClient httpClient = HttpClientBuilder.create().build();
  private Splitter splitter;
  private CrawlConfig config;

  @Override
  public void init(CrawlConfig.View config)
      throws ComponentInitException {
    this.fs = FSFactory.getFS(config, FS_PROP);
    this.maxSizeBytes = config.getInteger(MAX_SIZE_BYTES_PROP);
    this.minSizeBytes = config.getInteger(MIN_SIZE_BYTES_PROP);
    this.addFileMetadata = config.getBoolean(ADD_FILE_METADATA_PROP);
    this.config = config.getFullConfig();
    // The splitter is kept only when the filesystem is a StreamableFS, because
    // getSplitterInputStreamCallable casts to that type.
    if (config.hasSplitter() && (fs instanceof StreamableFS)) {
      this.splitter = config.getSplitter();
    }
    final String[] include = config.getStringArray(INCLUDED_MIME_TYPES_PROP);
    // A missing list stays null. filter treats null and empty lists the same way.
    this.includedTypes = include != null ? Arrays.asList(include) : null;
    final String[] exclude = config.getStringArray(EXCLUDED_MIME_TYPES_PROP);
    this.excludedTypes = exclude != null ? Arrays.asList(exclude) : null;
  }

  @Override
  public Content fetch(final String id, final long lastModified, final String typeHint)
      throws Exception {
    checkFS();
    // The absolute path can differ from the id when the id is an alias. The content is always
    // recorded under the absolute path.
    final String aPath = this.fs.getAbsolutePath(id);
    if (!this.fs.exists(id)) {
      if (null != aPath && !id.equals(aPath)) {
        throw new IllegalArgumentException("Non-existent file alias: " + id + " -> " + aPath);
      } else {
        throw new IllegalArgumentException("Non-existent file: " + id);
      }
    }
    long newLastModified = this.fs.getLastModified(id);
    final MutableContent content;
    // Directories are listed again on every fetch, whatever their modification time.
    if (this.fs.isDirectory(aPath)) {
      content = new MutableContent(aPath, newLastModified, "Directory");
      final String[] links = this.fs.getDirectoryListing(aPath);
      if (null != links) {
        content.setLinks(links);
      }
    } else if (newLastModified == 0 || newLastModified != lastModified || !aPath.equals(id)) {
      final int length = this.fs.getLength(id);
      // Splitting is checked before the size limits, so a container larger than the maximum is
      // still split.
      if (null != this.splitter && this.splitter.shouldSplit(aPath, null)) {
        content = new MutableContent(aPath, newLastModified, "Container");
        content.setEmbeddedContent(
            this.splitter.split(aPath, null, getSplitterInputStreamCallable(aPath), this.config));
      } else if (length > this.maxSizeBytes && this.maxSizeBytes > 0) {
        // Skipped results record time 0. A later fetch then sees a mismatch and evaluates the file
        // again.
        content = new MutableContent(aPath, 0, "Too large");
      } else if (length < this.minSizeBytes) {
        content = new MutableContent(aPath, 0, "Too small");
      } else if (filter(aPath)) {
        content = new MutableContent(aPath, 0, "Filtered");
      } else {
        content = new MutableContent(aPath, newLastModified, this.fs.read(id));
      }
    } else {
      content = new MutableContent(aPath, newLastModified, "Unmodified");
    }
    // Metadata is added for every outcome, including skipped and unmodified items, under
    // normalised field names.
    if (this.addFileMetadata) {
      final Map<String, FS.Metadata> metadata = this.fs.getMetadata(id);
      for (final Map.Entry<String, FS.Metadata> entry : metadata.entrySet()) {
        content
            .set(FieldNameUtil.normalize(entry.getKey()), new Object[] {entry.getValue().getValue()});
      }
    }
    return content;
  }

  private boolean filter(String path) {
    // If no filtering configured - skip this step
    if ((this.includedTypes == null || this.includedTypes.isEmpty()) &&
        (excludedTypes == null || this.excludedTypes.isEmpty())) {
      return false;
    }
    try {
      // This cast assumes the configured filesystem is a BoxFS.
      BoxItem item = ((BoxFS) this.fs).getItem(path, false);
      // We don't do anything with folders
      if (!(item instanceof BoxFile)) {
        return false;
      }
      URL url = ((BoxFile) item).getDownloadURL();
      HttpHead headRequest = new HttpHead(url.toURI());
      // The HEAD request fetches only headers, so the file content is not downloaded just to check
      // its type.
      HttpResponse headResponse = httpClient.execute(headRequest);
      Header contentTypeHeader = headResponse.getFirstHeader("Content-Type");
      if (this.includedTypes != null && !this.includedTypes.isEmpty()) {
        // This is an exact string match against the header value. For example, with an include
        // list of [application/pdf], a header of "application/pdf" is kept and anything else is
        // filtered.
        if (!this.includedTypes.contains(contentTypeHeader.getValue())) {
          return true;
        }
      }
      // Exclusion is checked after inclusion, so a type that appears in both lists is filtered.
      if (this.excludedTypes != null && !this.excludedTypes.isEmpty()) {
        if (this.excludedTypes.contains(contentTypeHeader.getValue())) {
          return true;
        }
      }
    } catch (Exception e) {
      // Any failure, including a response with no Content-Type header, is logged and the file is
      // kept.
      LOG.error("Failed to perform filtering for '{}'.", path, e);
    }
    return false;
  }

  @Override
  public void shutdown() {
    try {
      this.fs.close();
    } catch (FSException e) {
      LOG.error("Failed to close the filesystem", e);
    }
  }

  @Override
  public void validateConfig(final CrawlConfig.View testConfig)
      throws CrawlConfigException {
    // try-with-resources closes the test filesystem once it has opened.
    try (final FS fs = FSFactory.getFS(testConfig, FS_PROP)) {
      fs.open();
    } catch (final ComponentInitException | FSException e) {
      throw new CrawlConfigException(FS_PROP, "Failed to initialize and open the FS", e);
    }
    final int maxSizeBytes = testConfig.getInteger(MAX_SIZE_BYTES_PROP);
    // For example, 0 or -5 is rejected, while -1 and any positive value pass.
    if (maxSizeBytes <= 0 && maxSizeBytes != -1) {
      throw new CrawlConfigException(MAX_SIZE_BYTES_PROP,
          MAX_SIZE_BYTES_PROP + " must be either -1 or > 0");
    }
    final int minSizeBytes = testConfig.getInteger(MIN_SIZE_BYTES_PROP);
    if (minSizeBytes < 0) {
      throw new CrawlConfigException(MIN_SIZE_BYTES_PROP, MIN_SIZE_BYTES_PROP + " must be >= 0");
    }
  }

  private void checkFS() throws FSException {
    // Double-checked opening: only one thread per fetcher opens the filesystem, and later calls
    // skip the lock entirely.
    if (!this.fs.isOpen()) {
      synchronized (this) {
        if (!this.fs.isOpen()) {
          this.fs.open();
        }
      }
    }
  }

  private Callable<InputStream> getSplitterInputStreamCallable(final String id) {
    // The stream is created only when the splitter calls this, so nothing is opened for content
    // that is never split.
    return new Callable<InputStream>() {
      @Override
      public InputStream call()
          throws Exception {
        return ((StreamableFS) BoxFSFetcher.this.fs).getInputStream(id);
      }
    };
  }
}
