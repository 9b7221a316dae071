package t3.utils;

/**
 * Features that parts of the program ask {@link Diagnostics#hasFeature(Feature)} about.
 */
public enum Feature {
	READ_ONLY_LOCK, CONNECTION_COLORING, VISUAL_EXPLAIN
}
