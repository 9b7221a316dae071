package t3.utils.serial.types;

import java.util.Collection;
import java.util.Iterator;

/**
 * The elements of a list or the entries of a map, with their count.
 */
public class SizedCollection implements Iterable<Object> {

	private final Collection<?> elements;

	public SizedCollection(Collection<?> elements) {
		this.elements = elements;
	}

	public int getSize() {
		return elements.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Object> iterator() {
		return (Iterator<Object>) elements.iterator();
	}
}
