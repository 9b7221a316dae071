/*
 * Keeps one flat, sorted list of tree nodes built from stored connections, a local root with a
 * fixed UUID, one root per group from the group store, and, when git integration is on,
 * store-backed connections. Reads rebuild that list on each call, and lookups, child queries and
 * name checks run over it. Writes (update, unlink, relink) take one snapshot and walk the folders
 * below each root to decide whether each changed element goes to connection storage, a group or a
 * store file. Group roots are registered in groupByResource as the list is built, and their UUIDs
 * sit in a static map shared by all instances.
 */
package t3.utils.connman.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import t3.auth.Account;
import t3.auth.FeatureSet;
import t3.git.GitStore;
import t3.model.Group;
import t3.model.GroupStore;
import t3.model.NodeContent;
import t3.model.ResourceNode;
import t3.model.TreeOrder;
import t3.model.cache.ResourceContentCache;
import t3.model.node.AbstractNode;
import t3.model.node.center.ControlCenter;
import t3.model.node.center.GroupControlCenter;
import t3.model.node.center.LocalControlCenter;
import t3.model.node.center.StoreControlCenter;
import t3.utils.FeatureToggle;
import t3.utils.NameUtils;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.TreeElement;

public class ResourceTreeManager {
	public final static String localResourcesName = "Local resources";
	/**
	 * Built from the fixed name as a name-based UUID, so the local root gets the same UUID in
	 * every run and every instance.
	 */
	private final static UUID localUuid = UUID.nameUUIDFromBytes( localResourcesName.getBytes( StandardCharsets.UTF_8 ) );

	/**
	 * Static and shared by all instances: maps a group's ObjectId to the UUID of its root element,
	 * and isLocalResource treats every value here as a local resource UUID.
	 */
	private final static Map<ObjectId, UUID> uuidByObjectId = Collections.synchronizedMap( new HashMap<>() );

	private final ConnectionStorage storage;
	private final GroupStore groupStore;
	/**
	 * Maps each group root element to its group. Filled by createGroupResource and read by every
	 * write path to find each group's subtree. A plain HashMap, unlike the two maps below.
	 */
	private final Map<TreeElement, Group> groupByResource = new HashMap<>();
	private final Supplier<TreeElement> resourceFactory;
	/**
	 * Created lazily by ensureLocalRoot on the first list build or getLocalRoot call.
	 */
	private TreeElement localRoot;
	/**
	 * Returned as is by getGitConnections, so callers' changes show up in buildResourceList and
	 * findConnection.
	 */
	private final Map<StoreControlCenter, List<TreeElement>> gitConnections = new ConcurrentHashMap<>();
	/**
	 * Maps each store root element to its store. updateStoreFiles walks each entry and casts the
	 * value to GitStore.
	 */
	private final Map<TreeElement, StoreControlCenter> storeConnections = new ConcurrentHashMap<>();

	public ResourceTreeManager( ConnectionStorage storage, GroupStore groupStore, Supplier<TreeElement> resourceFactory ) {
		this.storage = storage;
		this.groupStore = groupStore;
		this.resourceFactory = resourceFactory;
	}

	public Map<StoreControlCenter, List<TreeElement>> getGitConnections() {
		return gitConnections;
	}

	public Map<TreeElement, StoreControlCenter> getStoreConnections() {
		return storeConnections;
	}

	/**
	 * Every resource with its content loaded, including the local and group roots. Nodes for which
	 * ensureResourceContentIsCached returns null are dropped.
	 */
	public List<TreeElement> listCachedConnections() {
		List<TreeElement> list = new ArrayList<>();
		listAllResources().stream()
		.map( ResourceContentCache.INSTANCE::ensureResourceContentIsCached )
		.filter( Objects::nonNull ).map( AbstractNode::getContent )
		.map( TreeElement.class::cast )
		.forEach( list::add );
		return list;
	}
	
	/**
	 * Same as listCachedConnections, but keeps folders only.
	 */
	public List<TreeElement> listActiveConnections(){
		List<TreeElement> list = new ArrayList<>();
		listAllResources().stream()
		.filter( resourceNode -> resourceNode.getInfo().isFolder() )
		.map( ResourceContentCache.INSTANCE::ensureResourceContentIsCached )
		.filter( Objects::nonNull ).map( AbstractNode::getContent )
		.map( TreeElement.class::cast )
		.forEach( list::add );
		return list;
	}

	/**
	 * Keeps folders from a list built without group resources, so group roots and their contents
	 * are absent.
	 */
	public List<ResourceNode> listEditableResources() {
		return buildResourceList( false )
		.stream()
		.filter( wq -> wq.getInfo().isFolder() )
		.collect( Collectors.toList() );
	}

	public List<TreeElement> findChildren( TreeElement connection, boolean recursive ) {
		return collectChildren( connection, recursive, true );
	}

	/**
	 * Rebuilds the whole resource list at each recursion level. Children match when their parent
	 * id equals the connection's UUID string, and a non-folder yields an empty list.
	 */
	public List<TreeElement> collectChildren( TreeElement connection, boolean recursive, boolean resolveContent ) {
		List<TreeElement> result = new ArrayList<>();
		if( !connection.isFolder() ) {
			return result;
		}

		Stream<ResourceNode> stream = buildResourceList( resolveContent )
		.stream()
		.filter( node -> java.util.Objects.equals( node.getInfo().getParentId(), connection.getUuid().toString() ) );
		if( resolveContent ) {
			stream = stream.map( ResourceContentCache.INSTANCE::ensureResourceContentIsCached );
		}

		List<TreeElement> children = stream
		.filter( java.util.Objects::nonNull ).map( AbstractNode::getContent )
		.map( TreeElement.class::cast )
		.toList();

		// Deeper levels are added first: for root R with folder F holding G, the result is [G, F].
		if( recursive ) {
			children.forEach( conn -> result.addAll( collectChildren( conn, true, resolveContent ) ) );
		}
		result.addAll( children );

		return result;
	}

	public List<ResourceNode> listAllResources() {
		return buildResourceList(true);
	}

	/**
	 * Assembles the stored connections, the local root, group roots with their resources (only
	 * when resolveContent is true) and, if git integration is on, the store connections. It then
	 * sorts with TreeOrder's comparator, so the insert at index 0 does not fix the local root's
	 * final position.
	 */
	public List<ResourceNode> buildResourceList( boolean resolveContent ) {
		List<ResourceNode> list = new ArrayList<>( storage.getConnections()
		.stream().map( TreeElement::getNode ).toList() );

		// Must run before the local root's node is read.
		ensureLocalRoot();

		list.add( 0, localRoot.getNode() );

		if( resolveContent ) {
			// Each call also registers or refreshes the group's root in groupByResource and moves
			// the group's top-level resources under it.
			groupStore.getGroupResources()
			.forEach( ( group, connections ) -> {
				// Copied because createGroupResource prepends the group root to the list and edits
				// its nodes.
				var nodeConnections = new ArrayList<>( connections );
				createGroupResource( group, nodeConnections );
				list.addAll( nodeConnections );
			} );
		}

		if( FeatureToggle.GIT_INTEGRATION.isEnabled() ) {
			gitConnections.forEach( ( ch, connections ) -> connections.forEach( connection -> {
				list.add( connection.getNode() );
			} ) );
		}

		return list.stream().sorted( TreeOrder.INSTANCE.getComparator() ).collect( Collectors.toList() );
	}

	/**
	 * True for the local root's UUID or for any UUID that any instance recorded for a group root.
	 */
	public static boolean isLocalResource( UUID resourceUuid ) {
		if( resourceUuid == null ) {
			return false;
		}

		if( getLocalUuid() != null && getLocalUuid().equals( resourceUuid ) ) {
			return true;
		}
		
		return uuidByObjectId.values().stream().anyMatch( value -> value.equals( resourceUuid ) );
	}

	/**
	 * With a null group, selects elements with no group id; otherwise those whose group id is the
	 * group's ObjectId in hex. Returns a mutable list because callers removeAll from it.
	 */
	private List<TreeElement> selectChildrenOf( Group group, Collection<TreeElement> connections ) {
		Stream<TreeElement> stream;
		stream = connections.stream();
		if( group == null ) {
			stream = stream.filter( connection -> connection.getNode().getGroupId() == null );
		}
		else {
			stream = stream.filter( connection -> group.getObjectId().toHexString().equals( connection.getNode().getGroupId() ) );
		}

		return new ArrayList<>( stream.toList() );
	}

	/**
	 * Keeps each element that has some ancestor also in the given collection, walking parent ids
	 * up the full resource list until a match or a missing parent. Both toMap calls throw
	 * IllegalStateException on a duplicate UUID. Example: with A the parent of B, input [A, B]
	 * gives {B}.
	 */
	public Collection<TreeElement> selectWithAncestorIn( Collection<TreeElement> connections ) {
		Set<TreeElement> result = new HashSet<>();
		Map<String, TreeElement> resourceByUuid = connections.stream()
		.collect( Collectors.toMap( element -> element.getUuid().toString(), Function.identity() ) );
		Map<String, ResourceNode> allResourceByUuid = listAllResources().stream()
		.collect( Collectors.toMap( wq -> wq.getInfo().getId(), Function.identity() ) );
		for( TreeElement connection : connections ) {
			UUID parentId = connection.getParentUuid();
			ResourceNode parent = null;
			if( parentId != null ) {
				parent = allResourceByUuid.get( parentId.toString() );
			}
			while( parent != null ) {
				if( resourceByUuid.containsKey( parent.getInfo().getId() ) ) {
					result.add( connection );
					break;
				}
				parent = allResourceByUuid.get( parent.getInfo().getParentId() );
			}
		}

		return result;
	}

	/**
	 * Returns those given elements that lie anywhere below root, judged by their new parent links.
	 * The index holds current nodes overlaid with the given elements' nodes, so a moved folder is
	 * followed to its new place. A non-folder root yields nothing. Example: for root R, folder F
	 * under R and element E under F, R is visited with no match, F is queued, then F is visited
	 * and E is added.
	 */
	private List<TreeElement> collectDescendants( TreeElement root, Collection<TreeElement> gettingDeleted, List<ResourceNode> resources ) {
		if( !root.isFolder() ) {
			return Collections.emptyList();
		}

		List<TreeElement> result = new ArrayList<>();
		List<TreeElement> ownDeleted = new ArrayList<>( gettingDeleted );

		Deque<String> toProcess = new LinkedList<>();
		Map<String, ResourceNode> uuidIndex = new HashMap<>();
		for( ResourceNode wq : resources ) {
			uuidIndex.put( wq.getInfo().getId(), wq );
		}
		for( TreeElement treeElement : gettingDeleted ) {
			uuidIndex.put( treeElement.getNode().getInfo().getId(), treeElement.getNode() );
		}

		// breadth-first walk through the folders below the root
		toProcess.add( root.getUuid().toString() );
		while( !toProcess.isEmpty() ) {
			String currentParent = toProcess.pop();
			// Collect the given elements whose parent is the folder being visited.
			ownDeleted.forEach( ( r ) -> {
				if( r.getParentUuid() == null || !r.getParentUuid().toString().equals( currentParent ) ) {
					return;
				}
				result.add( r );
			} );
			// Queue only folders, since non-folders hold no further descendants.
			uuidIndex.forEach( ( uuid, resource ) -> {
				if( resource.getInfo().getParentId() == null || !resource.getInfo().getParentId().equals( currentParent ) || !resource.getInfo().isFolder() ) {
					return;
				}
				toProcess.add( resource.getInfo().getId() );
			} );
		}

		return result;
	}

	/**
	 * Linear search over a freshly built list; null when no node has that UUID.
	 */
	public ResourceNode findResourceByUuid( UUID uuid ) {
		return listAllResources().stream()
		.filter( resource -> Objects.equals( resource.getUuid(), uuid ) )
		.findFirst().orElse( null );
	}

	/**
	 * Keeps nodes whose content is a writable tree element. Nodes with null content fail the
	 * instanceof check and are dropped.
	 */
	private List<ResourceNode> filterEditable( List<ResourceNode> resources ) {
		List<ResourceNode> result = new ArrayList<>();
		for( ResourceNode resource : resources ) {
			NodeContent content = resource.getContent();
			if( content instanceof TreeElement && !((TreeElement)content).isReadOnly() ) {
				result.add( resource );
			}
		}
		return result;
	}

	/**
	 * Elements still under a root are written back and only those that left a
	 * root are removed from it. All steps use the single resources snapshot. Returns false if any
	 * group save failed.
	 */
	public synchronized boolean updateResources( Collection<TreeElement> changed ) {
		// One snapshot feeds the plan, the local write, the store files and the group results, so
		// every step sees the same tree.
		List<ResourceNode> resources = listAllResources();

		ChangePlan plan = planChanges( changed, resources );
		applyLocalChanges( changed, resources );
		if( FeatureToggle.GIT_INTEGRATION.isEnabled() ) {
			updateStoreFiles( changed, resources, this::replaceInFile );
		}
		// Per group: elements newly under its root (another group id) are to be saved, editable
		// elements already in the group are updated, and the group's elements that moved out are
		// to be removed.
		ChangeResult planResult = collectPlanResults( plan );
		Map<String, Boolean> persisted = new HashMap<>();

		// Must run before removeGroups, which reads persisted. An element whose save into a new
		// group failed is not removed from its old group, so a failed move does not drop it.
		boolean eligible = persistGroups( planResult.linkedByGroup, persisted );
		updateGroups( planResult.eligibleByGroup );
		removeGroups( planResult.removedByGroup, persisted );

		// True when every save succeeded, and also when no group had linked elements.
		return eligible;
	}

	/**
	 * For each store root, elements below it go through action and ungrouped elements not below it
	 * are removed from the store file. The entry set is copied before the loop.
	 */
	private void updateStoreFiles( Collection<TreeElement> gettingDeleted, List<ResourceNode> resources, StoreFileAction action ) {
		final ConnectionContentHelper contentHelper = ConnectionManager.getInstance().getContentHelper();

		for( var storeEntry : new ArrayList<>( storeConnections.entrySet() ) ) {
			// Every value must be a GitStore; the cast throws ClassCastException otherwise.
			final GitStore store = (GitStore) storeEntry.getValue();

			Path storePath = Paths.get( store.getPath() );
			Path storeFile;
			// The file name depends on the local root's concrete type.
			if( localRoot instanceof ConnectionOptions ) {
				storeFile = storePath.resolve( "connections" );
			}
			else {
				storeFile = storePath.resolve( "Sql connections" );
			}

			List<TreeElement> ownDeleted = collectDescendants( storeEntry.getKey(), gettingDeleted, resources );
			List<TreeElement> removedElements = selectChildrenOf( null, gettingDeleted );
			removedElements.removeAll( ownDeleted );

			// An IOException is only logged, and the store is still marked dirty afterwards.
			try {
				if( !ownDeleted.isEmpty() ) {
					action.execute( contentHelper, storeFile, ownDeleted );
				}
				if( !removedElements.isEmpty() ) {
					removeFromFile( contentHelper, storeFile, removedElements );
				}
			}
			catch( IOException e ) {
				Logger.error( e, "Failed to process connections for " + store.getPath() );
			}
			store.getSynchronizer().markDirty();
		}
	}

	/**
	 * Writes the file back only if at least one stored element's UUID matched.
	 */
	void removeFromFile( ConnectionContentHelper contentHelper, Path storeFile, List<TreeElement> removedElements ) throws IOException {
		List<TreeElement> storeChildren = contentHelper.loadConnections( storeFile );
		Set<UUID> removedElementUuids = removedElements.stream().map( TreeElement::getUuid ).collect( Collectors.toSet() );
		if( storeChildren.removeIf( treeElement -> removedElementUuids.contains( treeElement.getUuid() ) ) ) {
			getStorage().writeToFile( storeChildren, storeFile );
		}
	}

	/**
	 * Each stored element is swapped for the update with the same UUID, and leftover updates are
	 * appended. Example: file [A, B] with updates {B', C} becomes [A, B', C]. Duplicate UUIDs in
	 * ownDeleted make toMap throw IllegalStateException.
	 */
	void replaceInFile( ConnectionContentHelper contentHelper, Path storeFile, List<TreeElement> ownDeleted ) throws IOException {
		List<TreeElement> storeChildren = contentHelper.loadConnections( storeFile );
		Map<UUID, TreeElement> updateByUuid = ownDeleted.stream().collect( Collectors.toMap( TreeElement::getUuid, Function.identity() ) );
		storeChildren.replaceAll( treeElement -> {
			// Uses remove rather than get, so a matched update is not appended again.
			TreeElement replacement = updateByUuid.remove( treeElement.getUuid() );
			return replacement != null ? replacement : treeElement;
		} );
		storeChildren.addAll( updateByUuid.values() ); // new elements
		getStorage().writeToFile( storeChildren, storeFile );
	}

	/**
	 * For each group root, records the given elements below it and the given elements carrying
	 * that group's id that no longer sit below it.
	 */
	private ChangePlan planChanges( Collection<TreeElement> gettingDeleted, List<ResourceNode> resources ) {
		ChangePlan plan = new ChangePlan( this );
		for( var groupEntry : groupByResource.entrySet() ) {
			List<TreeElement> ownDeleted = collectDescendants( groupEntry.getKey(), gettingDeleted, resources );
			plan.ownByGroup.put( groupEntry.getValue(), ownDeleted );

			List<TreeElement> removedElements = selectChildrenOf( groupEntry.getValue(), gettingDeleted );
			removedElements.removeAll( ownDeleted );
			plan.removedByGroup.put( groupEntry.getValue(), removedElements );
		}
		return plan;
	}

	/**
	 * Elements below the local root are written back by UUID. Ungrouped elements that ended up
	 * elsewhere, for example under a group root, are removed from storage.
	 */
	private void applyLocalChanges( Collection<TreeElement> gettingDeleted, List<ResourceNode> resources ) {
		List<TreeElement> ownDeleted = collectDescendants( localRoot, gettingDeleted, resources );
		List<TreeElement> removedElements = selectChildrenOf( null, gettingDeleted );
		removedElements.removeAll( ownDeleted );

		if( !ownDeleted.isEmpty() ) {
			storage.updateConnections( ownDeleted.stream().collect( Collectors.toMap( TreeElement::getUuid, Function.identity() ) ) );
		}
		if( !removedElements.isEmpty() ) {
			storage.removeConnections( removedElements );
		}
	}

	/**
	 * Splits each group's own elements by group id. Those carrying another id or none are newly
	 * linked and prepared for saving; the rest are updated if editable. removedByGroup is
	 * converted to nodes without filtering.
	 */
	private ChangeResult collectPlanResults( ChangePlan plan ) {
		ChangeResult result = new ChangeResult( this );
		for( var planEntry : plan.ownByGroup.entrySet() ) {
			var group = planEntry.getKey();
			List<ResourceNode> ownDeleted = planEntry.getValue().stream().map( TreeElement::getNode ).toList();
			List<ResourceNode> linked = ownDeleted.stream().filter( resource -> !group.getObjectId().toHexString().equals( resource.getGroupId() ) ).toList();
			List<ResourceNode> ownNotLinked = ownDeleted.stream().filter( Predicate.not( linked::contains ) ).toList();
			List<ResourceNode> eligible = filterEditable( ownNotLinked );
			// peek runs prepareForSave on each linked element because toList consumes the stream.
			List<TreeElement> linkedContent = linked.stream().map( AbstractNode::getContent ).map( TreeElement.class::cast ).peek( TreeElement::prepareForSave ).toList();
			result.linkedByGroup.put( group, linkedContent );
			result.eligibleByGroup.put( group, eligible );
			result.removedByGroup.put( group, plan.removedByGroup.get( group ).stream().map( TreeElement::getNode ).toList() );
		}
		return result;
	}

	/**
	 * Every group is saved even after an earlier failure. The result is the AND of all saves, and
	 * each element's UUID records its group's outcome.
	 */
	private boolean persistGroups( Map<Group, List<TreeElement>> groupBoundElements, Map<String, Boolean> persisted ) {
		boolean eligible = true;

		for( var entry : groupBoundElements.entrySet() ) {
			var saved = groupStore.saveResources( entry.getKey(), entry.getValue() );
			eligible = eligible & saved;
			entry.getValue().forEach( element -> persisted.put( element.getUuid().toString(), saved ) );
		}

		return eligible;
	}

	private void updateGroups( Map<Group, List<ResourceNode>> groupContent ) {
		groupContent.forEach( groupStore::updateResources );
	}

	/**
	 * Elements with no recorded save default to true and are removed.
	 */
	private void removeGroups( Map<Group, List<ResourceNode>> groupContent, Map<String, Boolean> persisted ) {
		groupContent.forEach( ( group, list ) -> {
			list = list.stream()
			.filter( resource -> persisted.getOrDefault( resource.getInfo().getId(), true ) )
			.toList();
			groupStore.removeResources( group, list );
		} );
	}

	/**
	 * Removes the given elements lying below each root from that root's backing: storage for the
	 * local root, the group store for group roots and, with git integration, store files. Each
	 * group gets a removeResources call even when its list is empty.
	 */
	public synchronized void unlinkResources( Collection<TreeElement> gettingRemoved ) {
		List<ResourceNode> resources = listAllResources();

		Map<Group, List<TreeElement>> ownDeletedByGroup = new HashMap<>();
		for( var groupEntry : groupByResource.entrySet() ) {
			List<TreeElement> ownDeleted = collectDescendants( groupEntry.getKey(), gettingRemoved, resources );
			ownDeletedByGroup.put( groupEntry.getValue(), ownDeleted );
		}
		List<TreeElement> ownDeleted = collectDescendants( localRoot, gettingRemoved, resources );
		if( !ownDeleted.isEmpty() ) {
			storage.removeConnections( ownDeleted );
		}

		for( var entry : ownDeletedByGroup.entrySet() ) {
			groupStore.removeResources( entry.getKey(), entry.getValue().stream().map( TreeElement::getNode ).toList() );
		}

		if( FeatureToggle.GIT_INTEGRATION.isEnabled() ) {
			updateStoreFiles( gettingRemoved, resources, this::removeFromFile );
		}
	}

	/**
	 * Roots are taken out first so they are never stored as connections. List.remove drops only
	 * one occurrence per call.
	 */
	public synchronized void relinkResources( List<TreeElement> gettingAdded ) {
		List<TreeElement> linkedElements = new ArrayList<>( gettingAdded );
		for( TreeElement group : groupByResource.keySet() ) {
			linkedElements.remove( group );
		}
		linkedElements.remove( localRoot );

		List<ResourceNode> resources = listAllResources();

		Map<Group, List<TreeElement>> ownAddedByGroup = new HashMap<>();
		for( var groupEntry : groupByResource.entrySet() ) {
			List<TreeElement> ownAdded = collectDescendants( groupEntry.getKey(), linkedElements, resources );
			ownAddedByGroup.put( groupEntry.getValue(), ownAdded );
		}
		// Elements below the local root go to storage, even when the list is empty. Those below
		// each group root are saved to that group, and the save results are ignored.
		List<TreeElement> ownAdded = collectDescendants( localRoot, linkedElements, resources );
		storage.addConnections( ownAdded );

		for( var entry : ownAddedByGroup.entrySet() ) {
			groupStore.saveResources( entry.getKey(), entry.getValue() );
		}
	}

	/**
	 * Not synchronized. The first caller creates the root from the factory as a folder with the
	 * fixed local UUID.
	 */
	private void ensureLocalRoot() {
		if( localRoot == null ) {
			localRoot = resourceFactory.get();
			localRoot.setName( localResourcesName );
			localRoot.setUuid( getLocalUuid() );
			localRoot.setFolder(true);
		}
	}

	/**
	 * Reuses the root registered for the same ObjectId, else makes a folder from the factory. A
	 * new root takes the UUID derived from the ObjectId bytes and cached in the shared static map.
	 * If that UUID already belongs to another group root or the local root, the factory's UUID is
	 * kept and recorded instead. The name is refreshed on every call, parentless nodes move under
	 * the root, and the root's node goes first in connections.
	 */
	private TreeElement createGroupResource( Group group, List<ResourceNode> connections ) {
		TreeElement result;
		Optional<TreeElement> opt = groupByResource.entrySet().stream()
		.filter( entry -> entry.getValue().getObjectId().equals( group.getObjectId() ) )
		.map( Map.Entry::getKey )
		.findFirst();
		if( opt.isEmpty() ) {
			result = resourceFactory.get();
			UUID uuid = uuidByObjectId.computeIfAbsent( group.getObjectId(), id -> UUID.nameUUIDFromBytes( id.toByteArray() ) );
			// keep the factory's uuid when the derived one is already taken
			if( groupByResource.keySet().stream().anyMatch( g -> g.getUuid().equals( uuid ) ) || ( localRoot != null && localRoot.getUuid().equals( uuid ) ) ) {
				uuidByObjectId.put( group.getObjectId(), result.getUuid() );
			}
			else {
				result.setUuid( uuid );
			}
			result.setFolder(true);
		}
		else {
			result = opt.get();
		}

		groupByResource.put( result, group );

		result.setName( group.getName() );
		// Nodes without loaded content take the parent id directly; loaded ones get it through
		// their tree element.
		connections.forEach( connection -> {
			if( connection.getInfo().getParentId() == null ) {
				if( connection.getContent() == null ) {
					connection.getInfo().setParentId( result.getUuid().toString() );
				}
				else {
					((TreeElement)connection.getContent()).setParentUuid( result.getUuid() );
				}
			}
		} );
		connections.add( 0, result.getNode() );
		return result;
	}

	public TreeElement getLocalRoot() {
		if( localRoot == null ) {
			ensureLocalRoot();
		}
		return localRoot;
	}
	
	public static UUID getLocalUuid() {
		return localUuid;
	}

	/**
	 * Null when the store has no registered root.
	 */
	public TreeElement findByStore( GitStore store ) {
		return storeConnections.entrySet().stream()
		.filter( entry -> entry.getValue().equals( store ) )
		.map( Map.Entry::getKey ).findFirst().orElse( null );
	}

	/**
	 * Matches by Group equality, unlike createGroupResource, which matches by ObjectId. An unknown
	 * group gets a new root with no connections.
	 */
	public TreeElement findOrCreateByGroup( Group group ) {
		return groupByResource.entrySet().stream()
		.filter( entry -> entry.getValue().equals( group ) )
		.map( Map.Entry::getKey )
		.findFirst().orElseGet( () -> createGroupResource( group, new ArrayList<>() ) );
	}

	/**
	 * Resolves given control center to tree element (connection/group).
	 * 
	 * @param controlCenter
	 *             control center to resolve
	 * @return resolved tree element/group, or {@code null} if it cannot be resolved
	 */
	public TreeElement resolveResource( ControlCenter controlCenter ) {
		// The local root is created on demand, and so is a group's root. A store resolves only if
		// it is registered in storeConnections.
		if( controlCenter instanceof LocalControlCenter ) {
			return getLocalRoot();
		}
		else
		if( controlCenter instanceof GroupControlCenter ) {
			return findOrCreateByGroup( ((GroupControlCenter)controlCenter).group() );
		}
		else
		if( controlCenter instanceof GitStore ) {
			return findByStore( ((GitStore)controlCenter) );
		}
		else {
			return null;
		}
	}

	/**
	 * Looks in order at the local root, the group roots, the full resource list with content
	 * loaded, the git connections and then the session's accounts; the first match wins. The git
	 * loop also covers the case where git integration is off, because the list then leaves those
	 * connections out.
	 */
	public TreeElement findConnection( UUID uuid ) {
		if( uuid == null ) {
			return null;
		}
		if( Objects.equals( uuid, getLocalUuid() ) ) {
			return getLocalRoot();
		}
		
		for( TreeElement r : groupByResource.keySet() ) {
			if( Objects.equals( uuid, r.getUuid() ) ) {
				return r;
			}
		}
		
		ResourceNode resource = findResourceByUuid( uuid );
		if( resource != null ) {
			resource = ResourceContentCache.INSTANCE.ensureResourceContentIsCached(resource);
			return resource != null ? (TreeElement)resource.getContent() : null;
		}
		
		for( var connList : gitConnections.values() ) {
			for( TreeElement r : connList ) {
				if( Objects.equals( r.getUuid(), uuid ) ) {
					return r;
				}
			}
		}
		
		return findInSession( uuid ).orElse( null );
	}

	/**
	 * Empty when the feature set is inactive. Each account's main connection is checked before its
	 * other connections.
	 */
	private Optional<TreeElement> findInSession( UUID uuid ) {
		if( !FeatureSet.getInstance().isActive() ) {
			return Optional.empty();
		}
		
		for( Account ac : FeatureSet.getInstance().getSession().getAccounts() ) {
			ConnectionOptions mainConnection = ac.getMainConnection();
			if( Objects.equals( mainConnection.getUuid(), uuid ) ) {
				return Optional.of( mainConnection );
			}
			for( ConnectionOptions connection : ac.getConnections() ) {
				if( Objects.equals( connection.getUuid(), uuid ) ) {
					return Optional.of( connection );
				}
			}
		}
		
		return Optional.empty();
	}

	/**
	 * Collects names of nodes that share the resource's parent, leaving out the node with the
	 * exclude UUID and, unless noIncr is set, the resource's own node. It adds nameList and passes
	 * these names with the resource's name to NameUtils.makeUnique.
	 */
	public String buildUniqueName( TreeElement resource, boolean noIncr, UUID exclude, List<ResourceNode> allResources, List<String> nameList ) {
		// check for duplicate names and resolve them
		UUID parentUuid = resource.getParentUuid();
		List<String> siblingsNames = allResources.stream()
		.filter( wq -> Objects.equals( wq.getParentUuid(), parentUuid ) && ( noIncr || !Objects.equals( wq, resource.getNode() ) ) )
		.filter( wq -> exclude == null || !Objects.equals( wq.getUuid(), exclude ) )
		.map( AbstractNode::getName ).toList();
		List<String> nameCheckList = new ArrayList<>( nameList );
		nameCheckList.addAll( siblingsNames );
		return NameUtils.makeUnique( resource.getName(), nameCheckList );
	}

	public ConnectionStorage getStorage() {
		return storage;
	}

	/**
	 * Counts only stored connections; the local root, group roots and store connections are not
	 * counted.
	 */
	public boolean isEmpty() {
		return storage.getConnections().size() == 0;
	}

	public Supplier<TreeElement> getResourceFactory() {
		return resourceFactory;
	}

	/**
	 * Exclude resources which are already contained in the descendant hierarchy.
	 * 
	 * @param clipboardElements resources
	 */
	public List<TreeElement> excludeSubtrees( List<TreeElement> clipboardElements ) {
		Set<TreeElement> parentChildren = new HashSet<>();
		Set<TreeElement> clipboard = new HashSet<>( clipboardElements );
		// An element already seen as an earlier element's descendant is dropped without its own
		// subtree search, since that ancestor's subtree covers it. Order does not matter: [B, A]
		// with B under A also gives [A], because A's search removes B.
		for( TreeElement tree : clipboardElements ) {
			if( parentChildren.contains( tree ) ) {
				clipboard.remove( tree );
				continue;
			}

			HashSet<TreeElement> children = new HashSet<>( findChildren( tree, true ) );
			clipboard.removeAll( children );
			parentChildren.addAll( children );
		}
		// Built from a HashSet, so the input order is not kept.
		return new ArrayList<>( clipboard );
	}
}
