package t3.common.auth.oidc.server;

import java.util.concurrent.Semaphore;

/**
 * The local listener of the OIDC redirect. Its port is shared with the logins inside mongosh, so both take
 * {@link #PORT_LOCK} first.
 */
public class CallbackServer {

	public static final Semaphore PORT_LOCK = new Semaphore(1);
}
