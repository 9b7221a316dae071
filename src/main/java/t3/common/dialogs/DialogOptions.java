/*
 * Carries the Collection History choices of a confirmation dialog: three flags fixed at
 * construction describe whether the option shows and can be used, and addToHistory is the one
 * choice that can still change afterwards through setAddToHistory.
 */
package t3.common.dialogs;

/**
 * The choices a confirmation dialog offers beside its buttons: adding the documents it changes to the Collection
 * History.
 */
public class DialogOptions {

	private final boolean historyOptionVisible;
	private final boolean historyEnabled;
	private final boolean historyWritable;
	/**
	 * Not final, unlike the other flags, so the choice can change after construction.
	 */
	private boolean addToHistory;

	public DialogOptions(boolean historyOptionVisible, boolean historyEnabled, boolean historyWritable, boolean addToHistory) {
		this.historyOptionVisible = historyOptionVisible;
		this.historyEnabled = historyEnabled;
		this.historyWritable = historyWritable;
		this.addToHistory = addToHistory;
	}

	public boolean isHistoryOptionVisible() {
		return historyOptionVisible;
	}

	public boolean isHistoryEnabled() {
		return historyEnabled;
	}

	public boolean isHistoryWritable() {
		return historyWritable;
	}

	public boolean isAddToHistory() {
		return addToHistory;
	}

	public void setAddToHistory(boolean addToHistory) {
		this.addToHistory = addToHistory;
	}
}
