package t3.dataman.gui.chatGPT.attachments;

/**
 * One rebind attempt: whether it changed the attachments and whether some are still unresolved.
 */
record RebindResult(boolean changed, boolean retry) {

	boolean isChanged() {
		return changed;
	}

	boolean isRetry() {
		return retry;
	}
}
