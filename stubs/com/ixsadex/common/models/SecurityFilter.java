// Stand-in for the platform's model.
package com.ixsadex.common.models;

public class SecurityFilter {

  private final String filter;

  public SecurityFilter(final String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return this.filter;
  }
}
