package t3.utils;

import t3.utils.connman.filter.ConnectionFilter;

/**
 * The version constraints of a completion definition, for any shell and per shell flavour.
 */
public class CompletionVersions {
  private final ConnectionFilter generic;
  private final ConnectionFilter mongosh;
  private final ConnectionFilter mongo;

  public CompletionVersions(ConnectionFilter generic, ConnectionFilter mongosh, ConnectionFilter mongo) {
    this.generic = generic;
    this.mongosh = mongosh;
    this.mongo = mongo;
  }

  public ConnectionFilter getGeneric() {
    return generic;
  }

  public ConnectionFilter getMongosh() {
    return mongosh != null ? mongosh : generic;
  }

  public ConnectionFilter getMongo() {
    return mongo != null ? mongo : generic;
  }
}
