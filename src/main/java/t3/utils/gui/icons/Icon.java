package t3.utils.gui.icons;

/**
 * The icons the program names. Those without an image file of their own share the blank placeholder.
 */
public enum Icon {
	OpenConnectionsTreeConnection, OpenConnectionsTreeConnectionLock, OpenConnectionsTreeDatabase,
	OpenConnectionsTreeCollection, OpenConnectionsTreeCollectionTimeSeries, OpenConnectionsTreeCollectionClustered,
	OpenConnectionsTreeView, Code, OpenConnectionsTreeGridFsBucket, OpenConnectionsTreeUsers, OpenConnectionsTreeRoles,
	OpenConnectionsTreeUserRole, OpenConnectionsTreeIndex, Session, ReplicaSet, ServerPrimary, ServerSecondary,
	OpenConnectionsTreeFolder, FavoriteSelected, CollectionHistory, Copy, Info, DocumentView
}
