package t3.utils.connman;

/**
 * A view's definition: its name and what it reads from.
 */
public class ViewInfo {
	public String name;
	public Object viewOn;
}
