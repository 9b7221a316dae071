/*
 * Supplies text, styled text, icon, foreground color and font for each element of the connection
 * tree in a JFace viewer. Text comes from each node's own styled label, except for views, which
 * also show their source; plain text is the string of the styled text. Icons come from a chain of
 * type checks in which the first match wins, and placeholder entries get no icon. The foreground
 * depends on a feature flag, and open connections use a title font. A static block registers three
 * named colors and builds stylers from them.
 */
package t3.utils.connectiontree;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

import t3.dataman.gui.StyledStrings;
import t3.utils.BinarySubtypes;
import t3.utils.Diagnostics;
import t3.utils.Feature;
import t3.utils.OsUtils;
import t3.utils.access.model.PrincipalType;
import t3.utils.gui.FontId;
import t3.utils.gui.Fonts;
import t3.utils.swt.SwtHelper;

public class TreeLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {
    /**
     * Each icon is fetched from the icon cache once per provider instance, when the instance is
     * created.
     */
    private final Image connectionIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeConnection

            );
    private final Image lockedConnectionIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeConnectionLock

            );
    private final Image databaseIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeDatabase

            );
    private final Image collectionIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeCollection

            );
    private final Image timeSeriesIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeCollectionTimeSeries

            );
    private final Image clusteredIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeCollectionClustered

            );
    private final Image viewIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeView

            );
    private final Image codeIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.Code

            );
    private final Image bucketIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeGridFsBucket

            );
    private final Image usersIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeUsers

            );
    private final Image rolesIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeRoles

            );
    private final Image userRoleIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeUserRole

            );
    private final Image indexIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeIndex

            );
    private final Image sessionIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.Session

            );
    private final Image replicaSetIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.ReplicaSet

            );
    private final Image primaryIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.ServerPrimary

            );
    private final Image secondaryIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.ServerSecondary

            );
    private final Image folderIconMac =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeFolder

            );

    private final Image folderIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.OpenConnectionsTreeFolder

            );

    private final Image favoriteIcon =
            t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.FavoriteSelected);

    /**
     * These ids are keys in JFace's global color registry, so every provider instance shares the
     * values stored under them.
     */
    private static final String NORMAL_COLOR_ID = "__stack__viewer_normal_color";
    private static final String PALE_COLOR_ID = "__stack__viewer_pale_color";
    private static final String ACCENT_COLOR_ID = "__stack__viewer_accent_color";
    private static final Styler normalStyler;
    private static final Styler paleStyler;
    private static final Styler accentStyler;

    public String getText(final Object element) {
        if (element instanceof BaseNode) {
            // For tree nodes the plain text is taken from the styled text, so both forms stay
            // identical; other values go through toDisplayString.
            return getStyledText(element).toString();
        }

        return BinarySubtypes.toDisplayString(element);
    }

    public StyledString getStyledText(final Object element) {
        if (element instanceof ViewNode) {
            final ViewNode node = ((ViewNode) element);
            // A view named "v" gets the text "v (on: ", the display form of viewOn and ")", and
            // then withComment adds the node's comment.
            return StyledStrings.withComment(node.getName() + " (on: " + BinarySubtypes.toDisplayString(node.model.viewOn) + ")", node.getComment());
        } else if (element instanceof BaseNode) {
            return ((BaseNode) element).getStyledLabel();
        }

        return new StyledString(element.toString());
    }

    @Override
    public Image getImage(final Object element) {
        if (element instanceof FavoritesNode) {
            // Favorites are checked first, so the star icon wins over any other type the element
            // may also match.
            return this.favoriteIcon;
        }

        if (element instanceof FolderNode) {
            // A folder shows whatever icon its connection would get, through a recursive call with
            // the connection node.
            return getImage(((FolderNode) element).getConnection());
        }

        if (element instanceof ConnectionBaseNode) {
            final ConnectionBaseNode connection = (ConnectionBaseNode) element;

            // The lock icon needs both the READ_ONLY_LOCK feature and a read-only connection;
            // otherwise the plain connection icon is used.
            if (Diagnostics.hasFeature(Feature.READ_ONLY_LOCK) && connection.isReadOnly()) {
                return this.lockedConnectionIcon;
            }

            return this.connectionIcon;
        }

        if (element instanceof DatabaseNode) {
            return this.databaseIcon;
        }

        if (element instanceof ReplicaSetNode) {
            return this.replicaSetIcon;
        }

        if (element instanceof ServerNode) {
            final ServerNode server = (ServerNode) element;
            // Any member state that is not primary gets the secondary icon.
            if (server.getMember().getState().isPrimary()) {
                return this.primaryIcon;
            }

            return this.secondaryIcon;
        }

        if (element instanceof ViewNode) {
            if (((ViewNode) element).isPlaceholder()) {
                // Returning null leaves placeholder rows without an image; the same rule recurs
                // for the other node types below.
                return null;
            }

            return this.viewIcon;
        }

        if (element instanceof t3.utils.connectiontree.groups.GroupNode) {
            // macOS and other systems each take their own field.
            return OsUtils.isMac() ? this.folderIconMac : this.folderIcon;
        }

        if (element instanceof BucketNode) {
            return this.bucketIcon;
        }

        if (element instanceof HistoryNode) {
            // History icons are looked up in the cache on every call instead of being held in a
            // field.
            return t3.utils.gui.icons.IconCache.get(t3.utils.gui.icons.Icon.CollectionHistory);
        }

        if (element instanceof IndexNode) {
            return this.indexIcon;
        }

        // System collection flags are checked in the order code, users, roles, indexes, sessions,
        // time series, and the first true one picks the icon.
        if (element instanceof SystemCollectionNode) {
            final SystemCollectionNode child = (SystemCollectionNode) element;

            if (child.isPlaceholder()) {
                return null;
            }

            if (child.isCode()) {
                return this.codeIcon;
            }

            if (child.isUsers()) {
                return this.usersIcon;
            }

            if (child.isRoles()) {
                return this.rolesIcon;
            }

            if (child.isIndexes()) {
                return this.indexIcon;
            }

            if (child.isSessions()) {
                return this.sessionIcon;
            }

            // isTimeSeries gives a Boolean, and Boolean.TRUE.equals treats null the same as false.
            if (Boolean.TRUE.equals(child.isTimeSeries())) {
                return this.timeSeriesIcon;
            }

            return this.collectionIcon;
        }

        if (element instanceof CollectionNode) {
            final CollectionNode child = (CollectionNode) element;

            if (child.isPlaceholder()) {
                return null;
            }

            // Time series is checked before clustered, so a collection that is both shows the time
            // series icon.
            if (Boolean.TRUE.equals(child.isTimeSeries())) {
                return this.timeSeriesIcon;
            }

            if (Boolean.TRUE.equals(child.isClustered())) {
                return this.clusteredIcon;
            }

            return this.collectionIcon;
        }

        if (element instanceof IndexEntryNode) {
            if (((IndexEntryNode) element).isPlaceholder()) {
                return null;
            }

            return this.indexIcon;
        }

        if (element instanceof ScriptNode) {
            if (((ScriptNode) element).isPlaceholder()) {
                return null;
            }

            return this.codeIcon;
        }

        if (element instanceof UserNode) {
            if (((UserNode) element).isPlaceholder()) {
                return null;
            }

            return this.usersIcon;
        }

        if (element instanceof RoleNode) {
            final RoleNode child = (RoleNode) element;

            if (child.isPlaceholder()) {
                return null;
            }

            // A role whose kind is USER gets the user-role icon; every other kind gets the roles
            // icon.
            if (child.getRole().getKind() == PrincipalType.USER) {
                return this.userRoleIcon;
            }

            return this.rolesIcon;
        }

        // Elements matching none of the checks fall back to the superclass default.
        return super.getImage(element);
    }

    @Override
    public Color getForeground(final Object element) {
        // With CONNECTION_COLORING on, a node's foreground is whatever its getColor returns; for a
        // database that is the color stored under its name.
        if (element instanceof BaseNode && Diagnostics.hasFeature(Feature.CONNECTION_COLORING)) {
            return ((BaseNode) element).getColor();
        }

        return super.getForeground(element);
    }

    @Override
    public Font getFont(final Object element) {
        if (element instanceof OpenConnectionNode) {
            // Only open connection rows get the dialog title font; all other elements keep the
            // default.
            return Fonts.get(FontId.DIALOG_TITLE_MAIN_FONT, SwtHelper.getDisplay());
        }

        return super.getFont(element);
    }

    static {
        // Runs once when the class loads, before any instance exists, and puts black, a mid gray
        // (112, 112, 112) and a dark blue (0, 0, 128) under the three ids.
        final ColorRegistry registry = JFaceResources.getColorRegistry();
        registry.put(NORMAL_COLOR_ID, new RGB(0, 0, 0));
        registry.put(PALE_COLOR_ID, new RGB(112, 112, 112));
        registry.put(ACCENT_COLOR_ID, new RGB(0, 0, 128));

        // Registry stylers look their color up by id when they are applied, so they follow
        // whatever value the registry holds at that moment.
        normalStyler = StyledString.createColorRegistryStyler(NORMAL_COLOR_ID, null);
        paleStyler = StyledString.createColorRegistryStyler(PALE_COLOR_ID, null);
        accentStyler = StyledString.createColorRegistryStyler(ACCENT_COLOR_ID, null);
    }
}
