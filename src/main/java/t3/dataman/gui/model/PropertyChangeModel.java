package t3.dataman.gui.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A model whose property changes are told to its listeners, with the property.
 */
public abstract class PropertyChangeModel {

	private final List<Consumer<Object>> propertyListeners = new CopyOnWriteArrayList<>();

	public void addPropertyChangeListener(Consumer<Object> listener) {
		propertyListeners.add(listener);
	}

	protected void firePropertyChanged(Object property) {
		propertyListeners.forEach(l -> l.accept(property));
	}
}
