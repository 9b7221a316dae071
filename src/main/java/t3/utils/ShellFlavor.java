package t3.utils;

/**
 * The shell program an IntelliShell runs: the legacy mongo shell or mongosh.
 */
public enum ShellFlavor {
  MONGO, MONGOSH
}
