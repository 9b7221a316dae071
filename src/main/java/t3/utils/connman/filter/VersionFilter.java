package t3.utils.connman.filter;

/**
 * Shell and server versions. As a connection's context they are the versions it runs; as a
 * definition's constraint they are the lowest versions it needs. A null version matches any.
 */
public class VersionFilter implements ConnectionFilter {
  private final String shellVersion;
  private final String serverVersion;

  public VersionFilter(String shellVersion, String serverVersion) {
    this.shellVersion = shellVersion;
    this.serverVersion = serverVersion;
  }

  public String getShellVersion() {
    return shellVersion;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  @Override
  public boolean matchesShell(ConnectionFilter constraint) {
    return !(constraint instanceof VersionFilter) || atLeast(shellVersion, ((VersionFilter) constraint).shellVersion);
  }

  @Override
  public boolean matchesServer(ConnectionFilter constraint) {
    return !(constraint instanceof VersionFilter) || atLeast(serverVersion, ((VersionFilter) constraint).serverVersion);
  }

  static boolean atLeast(String version, String minimum) {
    if (version == null || minimum == null) {
      return true;
    }
    String[] have = version.split("[.-]");
    String[] need = minimum.split("[.-]");
    for (int i = 0; i < need.length; i++) {
      int h = i < have.length ? number(have[i]) : 0;
      int n = number(need[i]);
      if (h != n) {
        return h > n;
      }
    }
    return true;
  }

  private static int number(String part) {
    String digits = part.replaceAll("\\D.*", "");
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }
}
