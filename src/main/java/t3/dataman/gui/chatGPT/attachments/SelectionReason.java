package t3.dataman.gui.chatGPT.attachments;

/**
 * Why the AI Helper's selected tab changes: the user picked it, or it follows the active workspace tab.
 */
public enum SelectionReason {
	EXPLICIT_USER_SELECTION, WORKSPACE_TRACKING
}
