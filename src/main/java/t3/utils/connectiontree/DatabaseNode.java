/*
 * Tree node for one database under an open connection. It owns seven folders (collections, views,
 * system collections, buckets, users, roles and histories), which the constructor creates.
 * Lookups, listings and the emptiness check read whichever of these folders are loaded. Label,
 * comment, favorite and color live in the connection's settings keyed by the database name, so two
 * nodes with the same name share them. Stats come asynchronously from the connection's stats cache
 * and reach a consumer as styled text. Equality and hashing use the name and the parent
 * connection.
 */
package t3.utils.connectiontree;

import com.google.common.util.concurrent.ListenableFuture;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.dataman.gui.StyledStrings;
import t3.utils.BinarySubtypes;
import t3.utils.connectiontree.groups.BucketsFolder;
import t3.utils.connectiontree.groups.CollectionsFolder;
import t3.utils.connectiontree.groups.HistoriesFolder;
import t3.utils.connectiontree.groups.RolesFolder;
import t3.utils.connectiontree.groups.SystemCollectionsFolder;
import t3.utils.connectiontree.groups.UsersFolder;
import t3.utils.connectiontree.groups.ViewsFolder;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.DocumentNode;
import t3.utils.document.FetchedDocumentNode;

public class DatabaseNode extends BaseNode {
    /**
     * Database name, used as the key for settings, colors and stats cache entries and as part of
     * equality.
     */
    private final String name;
    /**
     * Built once as the connection identifier, a slash and the name: identifier "c1" with name
     * "sales" gives "c1/sales".
     */
    private final String path;
    private final OpenConnectionNode parent;
    private final CollectionsFolder collections;
    private final ViewsFolder views;
    private final SystemCollectionsFolder systemCollections;
    private final BucketsFolder buckets;
    private final UsersFolder users;
    private final RolesFolder roles;
    private final HistoriesFolder histories;

    public DatabaseNode(final String name, final OpenConnectionNode parent) {
        this.name = name;
        this.parent = parent;
        // parent must be non-null here even though later getters test it for null, because the
        // path and the registration dereference it.
        this.path = this.parent.getConnectionInfo().getIdentifier() + "/" + name;
        // The node is handed to the parent before any folder field is assigned.
        this.parent.addDatabase(this);
        this.collections = new CollectionsFolder(this);
        this.views = new ViewsFolder(this);
        this.buckets = new BucketsFolder(this);
        this.systemCollections = new SystemCollectionsFolder(this);
        this.users = new UsersFolder(this);
        this.roles = new RolesFolder(this);
        this.histories = new HistoriesFolder(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getComment() {
        return getConnectionInfo().getDatabaseSettings().getComment(this.getName());
    }

    @Override
    public void setComment(final String value) {
        getConnectionInfo().getDatabaseSettings().setComment(value, this.getName());
    }

    @Override
    public String getLabel() {
        return this.getConnectionInfo().getDatabaseSettings().getLabel(this.getName());
    }

    @Override
    public void setLabel(final String value) {
        this.getConnectionInfo().getDatabaseSettings().setLabel(value, this.getName());
    }

    @Override
    public Boolean getFavorite() {
        return getConnectionInfo().getDatabaseSettings().getFavorite(this.getName());
    }

    @Override
    public void setFavorite(Boolean value) {
        this.getConnectionInfo().getDatabaseSettings().setFavorite(value, this.getName());
    }

    public void removeSettings() {
        // Removes every database setting stored under this name from the connection's settings.
        getConnectionInfo().getDatabaseSettings().remove(name);
    }

    public String getPath() {
        return path;
    }

    public List listCollections() {
        // Always a new list, so a caller may change it without touching the folder; it stays empty
        // while the collections folder is unloaded.
        final List result = new ArrayList();
        if (hasCollections()) {
            result.addAll(collections.getItems());
        }

        return result;
    }

    public List listSystemCollections() {
        if (hasSystemCollections()) {
            // Returns whatever the folder's getItems gives rather than a new list, unlike
            // listCollections.
            return systemCollections.getItems();
        }

        // Collections.emptyList is immutable, so callers must not add to the result of an unloaded
        // folder.
        return Collections.emptyList();
    }

    public List listViews() {
        if (hasViews()) {
            return views.getItems();
        }

        return Collections.emptyList();
    }

    public OpenConnectionNode getParent() {
        return this.parent;
    }

    public boolean hasChild(final String name) {
        // Checks regular and then system collections; views are checked only by hasView.
        return this.collections.contains(name) || this.systemCollections.contains(name);
    }

    public boolean hasView(final String name) {
        return this.views.contains(name);
    }

    public CollectionNode findChild(final String name) {
        // Regular collections win: if both folders hold the same name, the regular node is
        // returned, and null is returned when neither does.
        CollectionNode result = (CollectionNode) this.collections.find(name);
        if (null == result) {
            result = (CollectionNode) this.systemCollections.find(name);
        }

        return result;
    }

    public ViewNode getView(final String name) {
        return (ViewNode) this.views.find(name);
    }

    public BucketNode getBucket(final String name) {
        return (BucketNode) this.buckets.find(name);
    }

    public String toString() {
        return name;
    }

    /**
     * These checks report whether a folder is loaded, not whether it has items, so a loaded empty
     * folder still gives true.
     */
    public boolean hasCollections() {
        return this.collections.isLoaded();
    }

    public boolean hasSystemCollections() {
        return this.systemCollections.isLoaded();
    }

    public boolean hasBuckets() {
        return this.buckets.isLoaded();
    }

    public boolean hasViews() {
        return this.views.isLoaded();
    }

    public void clear() {
        // Clears all seven folders, whereas refresh treats the first four differently from the
        // last three.
        this.collections.clear();
        this.views.clear();
        this.systemCollections.clear();
        this.buckets.clear();
        this.users.clear();
        this.roles.clear();
        this.histories.clear();
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        // With no parent there is no connection, so null is returned instead of throwing.
        if (null == this.parent) {
            return null;
        }

        return this.parent.getConnectionInfo();
    }

    @Override
    public OpenConnectionNode getConnection() {
        if (null == this.parent) {
            return null;
        }

        return this.parent.getConnection();
    }

    public String getParentName() {
        if (null == this.parent) {
            // With no parent the name is the empty string rather than null.
            return "";
        }

        return this.parent.getName();
    }

    /**
     * The lambda goes only to the users, roles and histories folders. Collections, views, buckets
     * and system collections are invalidated without it.
     */
    public void refresh(final Consumer lambda) {
        this.collections.invalidate();
        this.views.invalidate();
        this.buckets.invalidate();
        this.systemCollections.invalidate();
        this.users.refresh(lambda);
        this.roles.refresh(lambda);
        this.histories.refresh(lambda);
    }

    /**
     * Returns null for a null name or when the system collections folder is not loaded. Matching is exact
     * and case-sensitive.
     */
    public SystemCollectionNode findSystemCollection(final String name) {
        if (null == name) {
            return null;
        }

        if (systemCollections.isLoaded()) {
            for (final SystemCollectionNode tempNode : (List<SystemCollectionNode>) systemCollections.getItems()) {
                if (tempNode.getName().equals(name)) {
                    return tempNode;
                }
            }
        }

        return null;
    }

    public CollectionNode findCollection(final String name) {
        // Unlike findChild, this search never falls back to system collections and returns null
        // while the collections folder is unloaded.
        if (null == name) {
            return null;
        }

        if (collections.isLoaded()) {
            for (final CollectionNode tempNode : (List<CollectionNode>) collections.getItems()) {
                if (tempNode.getName().equals(name)) {
                    return tempNode;
                }
            }
        }

        return null;
    }

    public boolean isExternal() {
        return isExternalName(name);
    }

    public static boolean isExternalName(final String name) {
        if (name == null) {
            return false;
        }
        // Comparison ignores case, so "$External" and "$EXTERNAL" both count as external.
        return name.toLowerCase().equals("$external");
    }

    public static boolean containsExternal(final List children) {
        // Every element must be a DatabaseNode, or the loop's cast throws ClassCastException; an
        // empty list gives false.
        for (final DatabaseNode database : (List<DatabaseNode>) children) {
            if (database.isExternal()) {
                return true;
            }
        }
        return false;
    }

    // region Color support
    @Override
    public void setColor(final Color color) {
        // Colors are stored in the connection's color settings under the database name.
        getConnectionInfo().getColorSettings().setColor(color, getName());
    }

    @Override
    public Color getColor() {
        return getConnectionInfo().getColorSettings().getColor(getName());
    }
    // endregion

    // region Details support
    @Override
    public void loadStats(final Consumer lambda, final boolean refresh) {
        // Without a consumer or a connection nothing is fetched and the consumer is never
        // called.
        if (null == lambda) {
            return;
        }

        final ConnectionInfo connection = this.getConnectionInfo();
        if (null == connection) {
            return;
        }

        if (refresh) {
            // A refresh drops the cached entry first, so fetch has to produce a new one.
            connection.getStatsCache().invalidate(getName());
        }

        final ListenableFuture<DocumentNode> future = connection.getStatsCache().fetch(getName());

        // Runnable::run executes the listener directly on whichever thread completes the future,
        // or at once on this thread if it is already done, so the consumer may be called off the
        // UI thread.
        future.addListener(() -> {
            final StyledString sb = new StyledString();
            StyledStrings.appendLine(sb, StyledStrings.labeled("Database:", getName()));
            StyledStrings.appendLine(sb, getDescription());

            // Cancellation is reported before get is reached, since get on a cancelled future
            // would throw CancellationException.
            if (future.isCancelled()) {
                sb.append("\nCancelled");
                lambda.accept(sb);
                return;
            }

            DocumentNode stats = null;

            try {
                // The listener runs only after the future is done, so get returns at once and the
                // 100 ms limit is just a bound; each catch sends the header plus one status line
                // and leaves stats null, which skips the second call.
                stats = future.get(100, TimeUnit.MILLISECONDS);
            } catch (final ExecutionException ex) {
                sb.append("\nUnable to retrieve collection stats.");
                lambda.accept(sb);
            } catch (final InterruptedException ex) {
                sb.append("\nInterrupted");
                lambda.accept(sb);
            } catch (final TimeoutException ex) {
                sb.append("\nTimed out");
                lambda.accept(sb);
            }

            if (stats != null) {
                // On success the consumer gets a new text from buildStats, not sb, with the
                // description passed in as its header.
                lambda.accept(buildStats(stats, getDescription()));
            }
        }, Runnable::run);
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    /**
     * Lines come out in a fixed order: the database from "db", the header, then collections,
     * objects, data size, storage size, indexes, index size and fetch time. A field that is
     * missing or of the wrong type is skipped. Counts use US grouping, so 12345 shows as "12,345",
     * and sizes go through formatSize.
     */
    private static StyledString buildStats(final DocumentNode dnStats,
                                           final StyledString header) {
        if (dnStats == null) {
            // A null document gives empty text, not null.
            return new StyledString("");
        }

        final StyledString sb = new StyledString();

        try {
            Object temp;
            // The fields' values, as the server sent them.
            final org.bson.Document stats = t3.utils.shell.DocumentBuilder.toDocument(dnStats);

            temp = stats.get("db");
            if (temp instanceof String) {
                StyledStrings.appendLine(sb, StyledStrings.labeled("Database:", temp.toString()));
            }

            StyledStrings.appendLine(sb, header);

            temp = stats.get("collections");
            if (temp instanceof Number) {
                StyledStrings.appendLine(sb, StyledStrings.labeled("Collections:", NumberFormat.getNumberInstance(Locale.US).format(temp)));
            }

            temp = stats.get("objects");
            if (temp instanceof Number) {
                StyledStrings.appendLine(sb, StyledStrings.labeled("Objects:", NumberFormat.getNumberInstance(Locale.US).format(temp)));
            }

            temp = stats.get("dataSize");
            if (temp instanceof Number) {
                StyledStrings.appendLine(sb, StyledStrings.labeled("Data Size:", BinarySubtypes.formatSize((Number) temp)));
            }

            temp = stats.get("storageSize");
            if (temp instanceof Number) {
                StyledStrings.appendLine(sb, StyledStrings.labeled("Storage Size:", BinarySubtypes.formatSize((Number) temp)));
            }

            temp = stats.get("indexes");
            if (temp instanceof Number) {
                StyledStrings.appendLine(sb, StyledStrings.labeled("Indexes:", NumberFormat.getNumberInstance(Locale.US).format(temp)));
            }

            temp = stats.get("indexSize");
            if (temp instanceof Number) {
                StyledStrings.appendLine(sb, StyledStrings.labeled("Index Size:", BinarySubtypes.formatSize((Number) temp)));
            }

            if (dnStats instanceof FetchedDocumentNode) {
                // Only a FetchedDocumentNode carries a fetch time, which is formatted with a
                // time-zone name in the default zone.
                StyledStrings.appendLine(sb, StyledStrings.labeled("Stats Fetched:", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(((FetchedDocumentNode) dnStats).getFetchTime())));
            }
        } catch (final Throwable ignored) {
        }

        return sb;
    }
    // endregion

    public CollectionsFolder getCollections() {
        return this.collections;
    }

    public ViewsFolder getViews() {
        return this.views;
    }

    public SystemCollectionsFolder getSystemCollections() {
        return this.systemCollections;
    }

    public BucketsFolder getBuckets() {
        return this.buckets;
    }

    public UsersFolder getUsers() {
        return this.users;
    }

    public RolesFolder getRoles() {
        return this.roles;
    }

    public HistoriesFolder getHistories() {
        return this.histories;
    }

    public void loadAll() {
        // Loads all seven folders one after another, in the same order the constructor creates
        // them.
        this.collections.load();
        this.views.load();
        this.systemCollections.load();
        this.buckets.load();
        this.users.load();
        this.roles.load();
        this.histories.load();
    }

    public boolean isEmpty() {
        // Buckets, users, roles and histories do not count, and unloaded folders read as empty, so
        // a database with nothing loaded reports itself empty.
        return listCollections().isEmpty() && listViews().isEmpty() && listSystemCollections().isEmpty();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DatabaseNode)) return false;
        final DatabaseNode other = (DatabaseNode) o;
        // The parent's own equals decides the connection part; hashCode uses the same two fields
        // so equal nodes hash alike.
        return Objects.equals(name, other.name) && Objects.equals(parent, other.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, parent);
    }

    @Override
    public BaseNode getParentNode() {
        // The parent node in the tree is the owning open connection.
        return getParent();
    }
}
