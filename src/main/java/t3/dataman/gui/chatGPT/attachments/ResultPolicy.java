/*
 * Names two ways to treat a result: log it or skip it.
 */
package t3.dataman.gui.chatGPT.attachments;

enum ResultPolicy {
    LOG_RESULT,
    SKIP_RESULT
}
