/*
 * Carries one sync call's fixed inputs, its paging, entries and result future, and the state its
 * copies share. Each with method returns a shallow clone, so a copy shares the original's Session
 * object, filter, entry list and future until a with method replaces one of them. The record,
 * setResults and fail methods complete whatever future this copy holds, so withFuture must have
 * run on it or on a context it was copied from.
 */
package app.core.sync;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;

import t3.core.HistoryRecord;
import t3.core.change.ChangeLog;
import t3.core.history.source.RemoteSource;
import t3.core.request.SyncAction;
import t3.core.request.SyncRequest;
import t3.data.collection.SyncCollectionInfo;
import t3.data.result.entry.SyncEntry;
import t3.data.result.model.ProcessResult;
import t3.utils.connman.ConnectionInfo;

/**
 * The parameters of one sync call. The copies made by the {@code with...} methods share one session: the history
 * source and the change log last committed.
 */
public class SyncContext implements Cloneable {

	/**
	 * Held by reference in a final field, so Object.clone copies the reference and not the
	 * Session; every copy therefore sees the same source and change log.
	 */
	private static class Session {
		RemoteSource source;
		/**
		 * Starts from ChangeLog.create(), so getChangeLog has a log to return before any commit.
		 */
		ChangeLog changeLog = ChangeLog.create();
	}

	private final ConnectionInfo connection;
	private final SyncCollectionInfo collectionInfo;
	private final SyncAction action;
	private final boolean incremental;
	private final Document filter;
	private final Session session = new Session();
	private SyncRequest request;
	private List<SyncEntry> entries;
	private int offset;
	private int count;
	private CompletableFuture<Object> future;

	public SyncContext(ConnectionInfo connection, SyncCollectionInfo collectionInfo, SyncAction action,
			boolean incremental, SyncRequest request, Document filter) {
		this.connection = connection;
		this.collectionInfo = collectionInfo;
		this.action = action;
		this.incremental = incremental;
		this.request = request;
		this.filter = filter;
	}

	/**
	 * Object.clone copies field by field: the list, filter, request and future are shared with the
	 * original, not duplicated. CloneNotSupportedException cannot occur because the class
	 * implements Cloneable; it is wrapped only to satisfy the checked signature.
	 */
	private SyncContext copy() {
		try {
			return (SyncContext) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public SyncContext withSource(RemoteSource source) {
		// Unlike the other with methods, this writes the shared session before copying, so the
		// source becomes visible through this context and every copy of it, not only through the
		// returned one.
		session.source = source;
		return copy();
	}

	public SyncContext withStart(int offset) {
		SyncContext copy = copy();
		copy.offset = offset;
		return copy;
	}

	public SyncContext withCount(int count) {
		SyncContext copy = copy();
		copy.count = count;
		return copy;
	}

	public SyncContext withEntries(List<SyncEntry> entries) {
		SyncContext copy = copy();
		copy.entries = entries;
		return copy;
	}

	@SuppressWarnings("unchecked")
	public SyncContext withFuture(CompletableFuture<?> future) {
		SyncContext copy = copy();
		// The cast only drops the type argument: record and setResults complete it with a
		// HistoryRecord or a List, so the caller's future type must match what it will receive.
		copy.future = (CompletableFuture<Object>) future;
		return copy;
	}

	/** Reads at most this many history entries. */
	public SyncContext withLimit(int limit) {
		SyncContext copy = copy();
		// Only the copy gets the new request; the original keeps its own.
		copy.request = new SyncRequest(limit);
		return copy;
	}

	public ConnectionInfo getConnection() {
		return connection;
	}

	public SyncCollectionInfo getCollectionInfo() {
		return collectionInfo;
	}

	public SyncAction getAction() {
		return action;
	}

	public boolean isIncremental() {
		return incremental;
	}

	public SyncRequest getRequest() {
		return request;
	}

	public Document getFilter() {
		return filter;
	}

	public RemoteSource getRemoteSource() {
		return session.source;
	}

	public List<SyncEntry> getEntries() {
		return entries;
	}

	public int getOffset() {
		return offset;
	}

	public int getCount() {
		return count;
	}

	/** The change log last committed, empty before the first. */
	public ChangeLog getChangeLog() {
		return session.changeLog;
	}

	public SyncContext commit(ChangeLog changeLog) {
		// Writes the shared session and returns this, not a copy, so the committed log is seen
		// through every context sharing the session.
		session.changeLog = changeLog;
		return this;
	}

	/** Completes the future with the record. */
	public void record(HistoryRecord record) {
		// Throws NullPointerException if no future was set on this copy or the context it came
		// from; a future already completed ignores the call, as CompletableFuture.complete does.
		future.complete(record);
	}

	public void setResults(List<ProcessResult> results) {
		future.complete(results);
	}

	public void fail(Throwable error) {
		future.completeExceptionally(error);
	}
}
