/*
 * Holds what a remote task returns to RemoteTaskBase.run: the HistoryRecord to record and the
 * ChangeLog to commit before it.
 */
package app.core.sync.remote;

import t3.core.HistoryRecord;
import t3.core.change.ChangeLog;

class RemoteResult {
    final HistoryRecord inbound;
    final ChangeLog outbound;

    public RemoteResult(final HistoryRecord inbound, final ChangeLog outbound) {
        this.inbound = inbound;
        this.outbound = outbound;
    }
}
