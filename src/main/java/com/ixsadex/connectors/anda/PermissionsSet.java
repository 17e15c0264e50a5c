/*
 * Holds the users and groups that are allowed to see an item, as two sets of strings.
 */
package com.ixsadex.connectors.anda;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PermissionsSet {

  /**
   * Both inputs are copied into new sets, so duplicates collapse and later changes to the caller's
   * collections have no effect here.
   */
  public PermissionsSet(Collection<String> permittedUsers, Collection<String> permittedGroups) {
    this.permittedUsers = new HashSet<>(permittedUsers);
    this.permittedGroups = new HashSet<>(permittedGroups);
  }

  public Set<String> getPermittedUsers() {
    return permittedUsers;
  }

  public Set<String> getPermittedGroups() {
    return permittedGroups;
  }

  private Set<String> permittedUsers;
  private Set<String> permittedGroups;
}
