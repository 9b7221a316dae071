/*
 * Keeps each connection's client certificate password in the settings store under
 * "credential.sslClientCert." plus the given id, saving on every change.
 */
package t3.utils.connman;

import t3.utils.security.secrets.SecretValue;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * Secrets kept apart from the saved connections, in the settings store.
 */
public enum CredentialStore {
	INSTANCE;

	public void setSSLClientCertPassword(String id, SecretValue password) {
		ShortcutChangeNotifier settings = ShortcutChangeNotifier.getInstance();
		// An empty secret is stored as null.
		settings.put("credential.sslClientCert." + id, password.isEmpty() ? null : password.reveal());
		settings.save();
	}

	public SecretValue getSSLClientCertPassword(String id) {
		String value = ShortcutChangeNotifier.getInstance().get("credential.sslClientCert." + id, null);
		// No entry gives null rather than an empty SecretValue.
		return value == null ? null : new SecretValue(value);
	}
}
