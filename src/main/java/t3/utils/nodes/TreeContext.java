package t3.utils.nodes;

/**
 * What a stored node is opened in; the connections view opens its nodes without further context.
 */
public class TreeContext {
}
