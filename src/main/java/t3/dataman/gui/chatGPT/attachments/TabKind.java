package t3.dataman.gui.chatGPT.attachments;

/**
 * What an attachment of the AI Helper is: here always a workspace tab.
 */
enum TabKind {
	TAB
}
