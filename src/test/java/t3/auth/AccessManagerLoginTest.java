package t3.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.idp.IdpStub;
import t3.auth.accessmanager.AccessManagerClient;
import t3.auth.accessmanager.AccessManagerEndpoint;
import t3.auth.accessmanager.AccessManagerPreferences;
import t3.auth.accessmanager.TokenStore;
import t3.common.auth.net.HttpClientFactory;
import t3.common.auth.oidc.result.AuthError;
import t3.common.auth.oidc.result.AuthErrorType;
import t3.common.oidc.Outcome;
import t3.common.oidc.Result;
import t3.common.oidc.TokenResult;
import t3.utils.settings.ShortcutChangeNotifier;

class AccessManagerLoginTest {

	static IdpStub idp;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception {
		System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
		LoggedUrlBrowser.install();
		idp = IdpStub.start(0);
		idp.setMongoUri("mongodb://127.0.0.1:1");
		ShortcutChangeNotifier.getInstance().put(AccessManagerPreferences.ENDPOINT_KEY, idp.getUrl());
		AccessManagerEndpoint.getInstance().resolveUrl();
		assertTrue(AccessManagerEndpoint.getInstance().applyBaseUri());
	}

	@AfterAll
	static void stop() {
		idp.stop();
	}

	@Test
	void logsInLoadsProjectsAndConnectionUriRefreshesAndLogsOut() throws Exception {
		OidcService service = new OidcService();
		TokenResult tokens = service.login().get(30, TimeUnit.SECONDS);
		assertFalse(tokens.isError(), tokens.getError());

		AccessManagerClient client = new AccessManagerClient(new HttpClientFactory(), AccessManagerEndpoint.getInstance());
		assertEquals(true, client.checkHealth().getValue());
		assertTrue(client.getSettings(tokens.getIdToken()).isSuccess());
		List<?> groups = (List<?>) client.getProjects(tokens.getIdToken()).getValue();
		ConnectionGroup team = (ConnectionGroup) groups.get(0);
		assertEquals("Team", team.getName());
		String connectionId = team.getConnections().get(0).getId().toString();
		assertEquals("mongodb://127.0.0.1:1", client.getConnectionUri(tokens.getIdToken(), connectionId, team.getProjectId()).getValue());
		assertNull(client.getProjects("not-a-token"));

		Result refreshed = service.refresh(tokens.getRefreshToken()).get(30, TimeUnit.SECONDS);
		TokenResult next = (TokenResult) refreshed.getValue();
		assertNotEquals(tokens.getRefreshToken(), next.getRefreshToken());
		assertTrue(service.refresh(tokens.getRefreshToken()).get().isFailure(), "a used refresh token is refused");

		TokenStore.getInstance().saveTokens(next);
		assertEquals(next.getIdToken(), ((TokenResult) TokenStore.getInstance().loadTokens().get()).getIdToken());
		TokenStore.getInstance().clear();

		Outcome outcome = service.logout(next.getIdToken()).get(30, TimeUnit.SECONDS);
		assertTrue(outcome.isSuccess());
		assertTrue(service.refresh(next.getRefreshToken()).get().isFailure(), "logout ends the refresh tokens");
	}

	@Test
	void refusesTheRefreshOfADisabledUser() throws Exception {
		idp.setUser("bob");
		OidcService service = new OidcService();
		TokenResult tokens = service.login().get(30, TimeUnit.SECONDS);
		idp.disableUser("bob");
		Result result = service.refresh(tokens.getRefreshToken()).get(30, TimeUnit.SECONDS);
		assertEquals(AuthErrorType.DISABLED_USER, ((AuthError) result.getError()).getType());
	}
}
