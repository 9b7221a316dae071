package t3.core.request;

/**
 * The part of a Collection History a sync goes through: deleted or updated documents.
 */
public enum SyncAction {
	Delete, Update
}
