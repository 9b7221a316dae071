package t3.common.login;

import java.util.concurrent.CompletableFuture;

import t3.common.auth.LoginContext;

/**
 * A login the user starts and ends from the Account menu.
 */
public interface LoginService {

	CompletableFuture loginAsync(LoginContext context);

	void logUserOut();

	boolean isLoggedIn();
}
