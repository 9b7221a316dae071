package t3.utils.connman;

import java.util.UUID;

/**
 * One saved entry of the connection store.
 */
public interface TreeElement {

	UUID getUuid();

	String getName();
}
