package t3.utils.connman.filter;

/**
 * Version filtering of completion items. A connection (its server monitor) matches the version
 * constraint of a definition, and a constraint is itself a filter.
 */
public interface ConnectionFilter {
  boolean matchesShell(ConnectionFilter constraint);

  boolean matchesServer(ConnectionFilter constraint);
}
