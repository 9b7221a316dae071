package t3.model;

/**
 * What a resource node holds: a saved connection or folder.
 */
public interface NodeContent {
}
