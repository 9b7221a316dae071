package t3.auth;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.auth.accessmanager.AccessManagerClient;
import t3.auth.accessmanager.AccessManagerEndpoint;
import t3.auth.accessmanager.TokenRefresher;
import t3.auth.accessmanager.TokenStore;
import t3.auth.model.json.AccessManagerSettings;
import t3.common.auth.net.HttpClientFactory;
import t3.common.oidc.Result;
import t3.common.oidc.TokenResult;
import t3.dataman.gui.MainWindow;
import t3.utils.connman.ConnectionOptions;
import t3.utils.swt.SwtHelper;

/**
 * The Access Manager login of this run: the user's projects with their managed connections, and
 * the settings.
 */
public class AccessManagerSession {

	private static final AccessManagerSession instance = new AccessManagerSession();

	private final ConnectionModel connectionModel = new ConnectionModel();
	private volatile AccessManagerSettings settings;

	public static AccessManagerSession getInstance() {
		return instance;
	}

	public ConnectionModel getConnectionModel() {
		return connectionModel;
	}

	public boolean isLoggedIn() {
		return TokenManager.getInstance().getTokens() != null;
	}

	private AccessManagerClient client() {
		return new AccessManagerClient(new HttpClientFactory(), AccessManagerEndpoint.getInstance());
	}

	/**
	 * Loads the settings and the projects with the tokens just set.
	 */
	@SuppressWarnings("unchecked")
	public void onLogin() {
		String idToken = TokenManager.getInstance().getTokens().getIdToken();
		Result settingsResult = client().getSettings(idToken);
		if (settingsResult.isSuccess()) {
			settings = (AccessManagerSettings) settingsResult.getValue();
		}
		Result projects = client().getProjects(idToken);
		if (projects != null && projects.isSuccess()) {
			connectionModel.setGroups((List<ConnectionGroup>) projects.getValue());
		} else {
			Logger.error("Could not load the Access Manager projects");
		}
	}

	/**
	 * The projects that manage connections, as the accounts of the session.
	 */
	public List<Account> getAccounts() {
		return connectionModel.getGroups().stream().filter(group -> !group.getConnections().isEmpty()).map(Account.class::cast).toList();
	}

	/**
	 * The managed connection with that id, or null.
	 */
	public ConnectionOptions findConnection(UUID id) {
		for (ConnectionGroup group : connectionModel.getGroups()) {
			for (ConnectionOptions managed : group.getConnections()) {
				if (managed.getId().equals(id)) {
					return managed;
				}
			}
		}
		return null;
	}

	/**
	 * Takes up the login that the token store kept from the last run: its tokens are refreshed, and when the
	 * identity provider accepts them the projects are loaded and kept fresh.
	 */
	public void restore(Authenticator authenticator) {
		Optional<?> stored = TokenStore.getInstance().loadTokens();
		AccessManagerEndpoint endpoint = AccessManagerEndpoint.getInstance();
		endpoint.resolveUrl();
		if (stored.isEmpty() || !endpoint.applyBaseUri()) {
			return;
		}
		TokenManager.getInstance().setTokens((TokenResult) stored.get());
		authenticator.refreshToken();
		if (!isLoggedIn()) {
			TokenStore.getInstance().clear();
			return;
		}
		onLogin();
		SwtHelper.runAsync(() -> MainWindow.getInstance().getConnectionsView().setLoggedIn(true));
		authenticator.startTokenRefresh();
	}

	/**
	 * The URI that the Access Manager gives for one of its managed connections; null for a
	 * connection it does not manage, or when it refuses.
	 */
	public String getConnectionUri(ConnectionOptions options) {
		TokenResult tokens = TokenManager.getInstance().getTokens();
		for (ConnectionGroup group : connectionModel.getGroups()) {
			for (ConnectionOptions managed : group.getConnections()) {
				if (tokens != null && managed.getId().equals(options.getId())) {
					Result result = client().getConnectionUri(tokens.getIdToken(), managed.getId().toString(), group.getProjectId());
					return result != null && result.isSuccess() ? (String) result.getValue() : null;
				}
			}
		}
		return null;
	}

	/**
	 * Ends the session without the identity provider, as when it refuses a refresh: the tokens,
	 * stored ones too, and the managed connections go.
	 */
	public void logout() {
		TokenRefresher.getInstance().stop();
		TokenManager.getInstance().clearTokens();
		TokenStore.getInstance().clear();
		SwtHelper.runAsync(() -> MainWindow.getInstance().getConnectionsView().setLoggedIn(false));
	}
}
