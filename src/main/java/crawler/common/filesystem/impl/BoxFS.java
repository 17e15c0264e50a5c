/*
 * Exposes a Box account as a crawler filesystem whose ids are slash-separated paths under the root
 * folder. open() takes the BoxAPIConnection registered in BoxApiConnectionHolder for this
 * datasource id, or builds one through BoxFacade and registers it. Each lookup except
 * getAbsolutePath resolves its path afresh with getItem, which walks down from the root folder one
 * name at a time. It then reads the size, date, listing, content or metadata off the item it
 * finds. getMetadata gathers the owner and the collaborators of the item and of the folders above
 * it, and may create a shared link as the fs properties direct.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.box.sdk.BoxUser;
import com.box.sdk.sharedlink.BoxSharedLinkRequest;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.StreamableFS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * BoxFS is the filesystem of a Box.com account. Ids are Box paths: "/" is the root folder.
 */
public class BoxFS implements StreamableFS {

  /**
   * The full config's id keys the connection that is shared in BoxApiConnectionHolder.
   */
  private final CrawlConfig.View config;
  /**
   * Shared-link settings read by getMetadata and createSharedLink; each flag is tested with
   * Boolean.TRUE.equals, so a missing or non-Boolean value counts as false.
   */
  private final Map<String, Object> props;
  private final BoxFacade facade = new BoxFacade();
  /**
   * Null until open() and again after close(); the same instance stays in BoxApiConnectionHolder
   * for other users of this datasource, so close() only forgets it here.
   */
  private BoxAPIConnection api;

  public BoxFS(final CrawlConfig.View config) {
    this.config = config;
    // The map is read once here; no connection is made until open().
    this.props = config.getMap(BoxFSFetcher.FS_PROP);
  }

  @Override
  public void open() throws FSException {
    final String datasourceId = this.config.getFullConfig().getId();
    // The lock makes lookup-then-register one step for every caller locking the holder class, so
    // two concurrent opens of one datasource cannot each build and register a connection.
    synchronized (BoxApiConnectionHolder.class) {
      this.api = BoxApiConnectionHolder.getBoxApiConnection(datasourceId);
      if (this.api == null) {
        try {
          this.api = this.facade.newApiConnection(this.config);
        } catch (final ComponentInitException e) {
          // Rewrapped, keeping message and cause, because open() may only throw FSException.
          throw new FSException(e.getMessage(), e);
        }
        // Registered only after creation succeeded, so a failed open leaves the holder unchanged.
        BoxApiConnectionHolder.addBoxApiConnection(datasourceId, this.api);
      }
    }
  }

  @Override
  public boolean isOpen() {
    return this.api != null;
  }

  @Override
  public void close() {
    this.api = null;
  }

  // walks from the root folder by child names
  public BoxItem getItem(final String path, final boolean throwIfNotFound) throws FSException {
    // Every call walks again from the root; nothing is cached. StringUtils.split treats runs of
    // '/' as one separator and drops empty tokens, so "/" and "" return the root folder and
    // "/Sales//Plans/" walks Sales, then Plans.
    BoxItem item = this.facade.getRootFolder(this.api);
    for (final String name : StringUtils.split(path, '/')) {
      BoxItem child = null;
      // A file has no children, so any name after a file ends the walk as not found.
      if (item instanceof BoxFolder) {
        for (final BoxItem.Info info : (BoxFolder) item) {
          // Matching is exact and case-sensitive, and the first child listed with that name wins.
          if (name.equals(info.getName())) {
            // Only folder infos become BoxFolder; every other child is wrapped as a BoxFile.
            child = info instanceof BoxFolder.Info ? this.facade.getFolderById(this.api, info.getID())
                : this.facade.getFileById(this.api, info.getID());
            break;
          }
        }
      }
      if (child == null) {
        // exists() passes false so that it gets null here instead of an exception.
        if (throwIfNotFound) {
          throw new BoxFSBoxItemNotFoundException("No Box item at " + path);
        }
        return null;
      }
      item = child;
    }
    return item;
  }

  @Override
  public String getAbsolutePath(final String id) {
    // StripUtils.strip removes any number of leading and trailing slashes but not inner ones:
    // "Sales/Plans/" gives "/Sales/Plans", and "/" gives "/".
    return "/" + StringUtils.strip(id, "/");
  }

  @Override
  public boolean exists(final String id) throws FSException {
    return getItem(id, false) != null;
  }

  @Override
  public boolean isDirectory(final String id) throws FSException {
    return getItem(id, true) instanceof BoxFolder;
  }

  @Override
  public long getLastModified(final String id) throws FSException {
    final Date modifiedAt = getItem(id, true).getInfo().getModifiedAt();
    // A missing modification date is reported as 0.
    return modifiedAt == null ? 0 : modifiedAt.getTime();
  }

  @Override
  public int getLength(final String id) throws FSException {
    // Clamped because the interface returns int: a 3 GB file reports 2147483647.
    return (int) Math.min(getItem(id, true).getInfo().getSize(), Integer.MAX_VALUE);
  }

  @Override
  public String[] getDirectoryListing(final String id) throws FSException {
    final List<String> children = new ArrayList<>();
    // The id must name a folder; a file fails this cast with ClassCastException, not FSException.
    for (final BoxItem.Info info : (BoxFolder) getItem(id, true)) {
      // The child path is built from the id as given and normalised: id "/" with child
      // "readme.txt" gives "//readme.txt", then "/readme.txt".
      children.add(getAbsolutePath(id + "/" + info.getName()));
    }
    return children.toArray(new String[0]);
  }

  @Override
  public byte[] read(final String id) throws FSException {
    // The whole file is buffered in memory.
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ((BoxFile) getItem(id, true)).download(out);
    return out.toByteArray();
  }

  @Override
  public InputStream getInputStream(final String id) throws FSException {
    // Downloads the full content before the stream is returned.
    return new ByteArrayInputStream(read(id));
  }

  @Override
  public Map<String, Metadata> getMetadata(final String id) throws FSException {
    // A single walk serves every field below.
    final BoxItem item = getItem(id, true);
    final BoxItem.Info info = item.getInfo();
    final Map<String, Metadata> metadata = new HashMap<>();
    metadata.put("owner_s", new Metadata(info.getOwnedBy().getLogin()));
    // collaborations on the item or a folder above it
    final List<BoxFolder.Info> folders = new ArrayList<>(info.getPathCollection());
    // A folder's own collaborations count as well, while a file contributes only its ancestors'.
    if (item instanceof BoxFolder) {
      folders.add((BoxFolder.Info) info);
    }
    final Set<String> users = new TreeSet<>();
    final Set<String> groups = new TreeSet<>();
    for (final BoxFolder.Info folder : folders) {
      for (final BoxCollaboration.Info collaboration : folder.getResource().getCollaborations()) {
        // Any collaborator that is not a user is recorded by name rather than by login.
        if (collaboration.getAccessibleBy() instanceof BoxUser.Info) {
          users.add(collaboration.getAccessibleBy().getLogin());
        } else {
          groups.add(collaboration.getAccessibleBy().getName());
        }
      }
    }
    metadata.put("acl_users_ss", new Metadata(users));
    metadata.put("acl_groups_ss", new Metadata(groups));
    BoxSharedLink link = info.getSharedLink();
    // A link is created only if none exists, the item is not the root (empty path collection) and
    // the flag is true.
    if (link == null && !info.getPathCollection().isEmpty()
        && Boolean.TRUE.equals(this.props.get("isGenerateSharedLinkWhenAbsent"))) {
      link = createSharedLink(item);
    }
    if (link != null) {
      metadata.put("shared_link_s", new Metadata(link.getURL()));
    }
    return metadata;
  }

  private BoxSharedLink createSharedLink(final BoxItem item) {
    // Arguments are canDownload then canPreview; a flag that is not set gives false.
    final BoxSharedLinkRequest request = new BoxSharedLinkRequest().permissions(
        Boolean.TRUE.equals(this.props.get("isGenerateSharedLinkPermissionCanDownload")),
        Boolean.TRUE.equals(this.props.get("isGenerateSharedLinkPermissionCanPreview")));
    final String access = (String) this.props.get("generatedSharedLinksAccess");
    if (!StringUtils.isEmpty(access)) {
      // The name is upper-cased to match the enum, so "collaborators" becomes COLLABORATORS; an
      // unknown name makes valueOf throw IllegalArgumentException.
      request.access(BoxSharedLink.Access.valueOf(access.toUpperCase()));
    }
    final Integer expireDays = (Integer) this.props.get("generatedSharedLinksExpireDays");
    if (expireDays != null) {
      // 86400000 ms is one day. The long literal keeps the product in long, so 7 gives 604800000
      // ms from now; int arithmetic would overflow past 24 days.
      request.unsharedDate(new Date(System.currentTimeMillis() + expireDays * 86400000L));
    }
    return item instanceof BoxFile ? ((BoxFile) item).createSharedLink(request)
        : ((BoxFolder) item).createSharedLink(request);
  }
}
