/*
 * Tests ResourceTreeManager against three stores: a local JSON file, a git repository driven
 * through the git command line, and a group store on a stubbed MongoDB server. Managers come from
 * manager(), over a file in the per-test temp dir, and a second manager over the same file checks
 * that changes were written and not only held in memory. Settings go to a temp file set once
 * before all tests, so feature flags such as GIT_INTEGRATION are written there.
 */
package t3.utils.connman.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mongo.MongoStub;
import t3.git.GitStore;
import t3.model.Group;
import t3.model.GroupStore;
import t3.model.ResourceNode;
import t3.model.node.center.GroupControlCenter;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.TreeElement;
import t3.utils.settings.ShortcutChangeNotifier;

class ResourceTreeManagerTest {

	static final UUID LOCAL = ResourceTreeManager.getLocalUuid();

	@TempDir
	Path dir;

	@BeforeAll
	static void settings(@TempDir Path home) {
		// Runs once before any test, so the settings that the tests write go to this file in the
		// class's temp dir.
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
	}

	ResourceTreeManager manager(String file, String groupsUri) {
		// A new manager on each call; the tests call it again over the same file to read back what
		// an earlier manager wrote.
		return new ResourceTreeManager(new ConnectionStorage(dir.resolve(file)), new GroupStore(groupsUri), ConnectionOptions::new);
	}

	static ConnectionOptions element(String name, UUID parent, boolean folder) {
		ConnectionOptions element = new ConnectionOptions();
		element.setName(name);
		element.setParentUuid(parent);
		element.setFolder(folder);
		return element;
	}

	@Test
	void localStoreListsAddsWritesBackRemovesAndMakesNamesUnique() {
		ResourceTreeManager manager = manager("connections.json", "");
		ConnectionOptions folder = element("work", LOCAL, true);
		ConnectionOptions prod = element("prod", folder.getUuid(), false);
		// The listing shows the local root first, then the folder, then the connection inside it.
		manager.relinkResources(List.of(folder, prod));
		assertEquals(List.of("Local resources", "work", "prod"), manager.buildResourceList(true).stream().map(ResourceNode::getName).toList());

		prod.setName("production");
		prod.setParentUuid(LOCAL);
		manager.updateResources(List.of(prod));
		// A fresh manager reading the file proves that updateResources wrote the rename and the
		// move to the local root.
		TreeElement reread = manager("connections.json", "").findConnection(prod.getUuid());
		assertEquals("production", reread.getName());
		assertEquals(LOCAL, reread.getParentUuid());

		ConnectionOptions copy = new ConnectionOptions(prod);
		copy.setId(UUID.randomUUID());
		List<ResourceNode> all = manager.listAllResources();
		// The copy has a new id, so its name clashes with prod's and gets " (2)"; prod itself
		// passes its own uuid and keeps its name.
		assertEquals("production (2)", manager.buildUniqueName(copy, true, null, all, List.of()));
		assertEquals("production", manager.buildUniqueName(prod, true, prod.getUuid(), all, List.of()));

		manager.unlinkResources(List.of(folder, prod));
		assertTrue(manager("connections.json", "").isEmpty());
	}

	@Test
	void gitStoreWritesTheFileAndCommitsIt() throws Exception {
		Path repo = dir.resolve("repo");
		git(dir, "init", "-q", repo.toString());
		git(repo, "config", "user.name", "Test");
		git(repo, "config", "user.email", "test@localhost");
		// Turned on for this test only; the finally block clears it again.
		ShortcutChangeNotifier.getInstance().put("feature.GIT_INTEGRATION", "true");
		try {
			ResourceTreeManager manager = manager("connections.json", "");
			GitStore store = new GitStore(repo, element("Git", null, true));
			manager.getGitConnections().put(store, store.getConnections());
			manager.getStoreConnections().put(store.getRoot(), store);
			ConnectionOptions shared = element("shared", store.getRoot().getUuid(), false);
			manager.updateResources(List.of(shared));
			store.getSynchronizer().sync();
			// Reading the file at HEAD proves that sync committed the connection, not only wrote
			// it to disk.
			assertTrue(git(repo, "show", "HEAD:connections").contains("\"shared\""));
			assertEquals(store.getRoot(), manager.resolveResource(store));
			assertEquals(shared.getUuid(), manager.findConnection(shared.getUuid()).getUuid());

			// Moving the connection back under the local root takes it out of the committed file
			// and puts it in the local file.
			shared.setParentUuid(LOCAL);
			manager.updateResources(List.of(shared));
			store.getSynchronizer().sync();
			assertFalse(git(repo, "show", "HEAD:connections").contains("\"shared\""));
			assertEquals("shared", manager("connections.json", "").findConnection(shared.getUuid()).getName());
		} finally {
			ShortcutChangeNotifier.getInstance().put("feature.GIT_INTEGRATION", null);
		}
	}

	@Test
	void groupStoreSharesConnectionsBetweenInstances() {
		MongoStub stub = MongoStub.start(0);
		try {
			String uri = stub.getConnectionString() + "/team";
			Group team = new GroupStore(uri).createGroup("team");
			ResourceTreeManager mine = manager("mine.json", uri);
			ResourceTreeManager theirs = manager("theirs.json", uri);
			ConnectionOptions shop = element("shop", LOCAL, false);
			mine.relinkResources(List.of(shop));

			shop.setParentUuid(mine.resolveResource(new GroupControlCenter(team)).getUuid());
			assertTrue(mine.updateResources(List.of(shop)));
			// Once under the group it leaves the local storage, yet the other instance finds it
			// there with the group's id and its own group node as parent.
			assertNull(mine.getStorage().get(shop.getUuid()));
			ResourceNode shared = theirs.findResourceByUuid(shop.getUuid());
			assertEquals(team.getObjectId().toHexString(), shared.getGroupId());
			assertEquals(theirs.resolveResource(new GroupControlCenter(team)).getUuid(), shared.getParentUuid());

			theirs.unlinkResources(List.of((TreeElement) shared.getContent()));
			// Unlinking through the other instance removes it for this one as well.
			assertNull(mine.findResourceByUuid(shop.getUuid()));
		} finally {
			stub.stop();
		}
	}

	static String git(Path dir, String... args) throws IOException, InterruptedException {
		List<String> command = new java.util.ArrayList<>(List.of("git", "-C", dir.toString()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The error stream is merged into the output, so a failing git command shows its message
		// with the exit code.
		assertEquals(0, process.waitFor(), output);
		return output;
	}
}
