package t3.dataman.gui.chatGPT.attachments;

/**
 * Holds what a button of the AI Helper runs ({@link RunnableSelectionAdapter}).
 */
class ActionHost {
	Runnable action;

	ActionHost(Runnable action) {
		this.action = action;
	}
}
