package t3.dataman.gui.chatGPT.attachments;

/**
 * When a chat session was created and last used (milliseconds since the epoch).
 */
interface SessionTimestamps {

	long getLastUsed();

	long getCreated();
}
