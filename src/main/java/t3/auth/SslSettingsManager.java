/*
 * Persists per-connection SSL/TLS overrides as string entries in a store keyed by connection id,
 * and writes them back onto ConnectionOptions. save flattens SslOptions into strings and also
 * writes a FLAG entry. apply acts only when hasOverride reports a stored override: it parses each
 * entry back, adds the client-certificate password from CredentialStore, and then calls
 * commitSslSettings. clear and copy both handle every key plus that password.
 */
package t3.auth;

import java.util.UUID;

import t3.utils.certs.CertificateUsage;
import t3.utils.connman.CredentialStore;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.connman.tls.TlsSettings;

public enum SslSettingsManager {
    /**
     * The single constant serves as the shared instance; it keeps no fields, and each call opens
     * its own SslSettingsStore.
     */
    INSTANCE;

    public boolean hasOverride(UUID connectionId) {
        return connectionId != null && new SslSettingsStore(connectionId).exists();
    }

    public void clear(UUID connectionId) {
        if (connectionId == null) return;
        SslSettingsStore store = new SslSettingsStore(connectionId);
        for (SslSettingKey key : SslSettingKey.values()) {
            store.remove(key);
        }
        // The password is overwritten with an empty SecretValue, so a later lookup for this id
        // finds an empty password.
        CredentialStore.INSTANCE.setSSLClientCertPassword(
                connectionId.toString(),
                new t3.utils.security.secrets.SecretValue()
        );
    }

    public void save(UUID connectionId, SslOptions options) {
        if (connectionId == null || options == null) return;

        SslSettingsStore store = new SslSettingsStore(connectionId);
        store.put(SslSettingKey.FLAG, "1");
        store.put(SslSettingKey.USE_SSL, Boolean.toString(options.isUseSsl()));
        // A null certificate usage or TLS version is saved as an empty string, and apply reads an
        // empty value for these two as "leave the option unchanged".
        store.put(SslSettingKey.CERT_USAGE, options.getCertUsage() == null ? "" : options.getCertUsage().toString());
        store.put(SslSettingKey.ROOT_CA_PATH, nullToEmpty(options.getRootCaPath()));
        store.put(SslSettingKey.CLIENT_CERT_PATH, nullToEmpty(options.getClientCertPath()));
        store.put(SslSettingKey.USE_CLIENT_CERT_PWD, Boolean.toString(options.isUseClientCertPassword()));
        store.put(SslSettingKey.ALLOW_INVALID_HOSTS, Boolean.toString(options.isAllowInvalidHostnames()));
        store.put(SslSettingKey.SNI_HOST, nullToEmpty(options.getSniHost()));
        // The TLS version is saved as its protocol string, which applyTlsVersion maps back through
        // TlsVersion.fromProtocol.
        store.put(SslSettingKey.TLS_VERSION, options.getTlsVersion() == null ? "" : options.getTlsVersion().getProtocol());
    }

    /**
     * Gives another connection (a duplicate) the stored override of a connection, with its password.
     */
    public void copy(UUID fromId, UUID toId) {
        if (!hasOverride(fromId)) return;
        SslSettingsStore from = new SslSettingsStore(fromId), to = new SslSettingsStore(toId);
        for (SslSettingKey key : SslSettingKey.values()) {
            to.put(key, from.get(key));
        }
        t3.utils.security.secrets.SecretValue pwd = CredentialStore.INSTANCE.getSSLClientCertPassword(fromId.toString());
        // A missing source password becomes an empty SecretValue, so the target does not keep a
        // password from an earlier override of its own.
        CredentialStore.INSTANCE.setSSLClientCertPassword(toId.toString(), pwd != null ? pwd : new t3.utils.security.secrets.SecretValue());
    }

    public void apply(ConnectionOptions options) {
    	if (skipApply(options)) return;
        SslSettingsStore store = new SslSettingsStore(options.getId());
        options.setUseSsl(store.getBoolean(SslSettingKey.USE_SSL));
        applyCertUsage(options, store);
        options.setRootCaPath(store.getPath(SslSettingKey.ROOT_CA_PATH));
        options.setClientCertPath(store.getPath(SslSettingKey.CLIENT_CERT_PATH));
        options.setUseClientCertPassword(store.getBoolean(SslSettingKey.USE_CLIENT_CERT_PWD));
        options.setAllowInvalidHostnames(store.getBoolean(SslSettingKey.ALLOW_INVALID_HOSTS));
        applySniHost(options, store);
        applyTlsVersion(options, store);
        applyClientCertPassword(options);

        // Runs last, after every SSL field and the password are set, so the commit sees the full
        // set of overridden values.
        options.commitSslSettings();
    }

    // only connections with stored overrides are changed
    private boolean skipApply(ConnectionOptions options) {
        if (options == null || options.getId() == null) {
            return true;
        }

        return !hasOverride(options.getId());
    }

    private void applyCertUsage(ConnectionOptions options, SslSettingsStore store) {
        String usage = store.get(SslSettingKey.CERT_USAGE);
        if (usage != null && !usage.isEmpty()) {
            // valueOf throws IllegalArgumentException for a string that names no CertificateUsage
            // constant; it propagates out of apply before commitSslSettings runs.
            options.setCertUsage(CertificateUsage.valueOf(usage));
        }
    }

    private void applySniHost(ConnectionOptions options, SslSettingsStore store) {
        String sniHost = store.get(SslSettingKey.SNI_HOST);
        // Unlike cert usage, an empty SNI host clears the option to null instead of leaving the
        // current value.
        options.setSniHost(sniHost != null && !sniHost.isEmpty() ? sniHost : null);
    }

    private void applyTlsVersion(ConnectionOptions options, SslSettingsStore store) {
        String tlsVersion = store.get(SslSettingKey.TLS_VERSION);
        if (tlsVersion != null && !tlsVersion.isEmpty()) {
            TlsSettings.TlsVersion protocol = TlsSettings.TlsVersion.fromProtocol(tlsVersion);
            // When fromProtocol yields null, the TLS protocol stays as it was.
            if (protocol != null) {
                options.setTlsProtocol(protocol.getProtocol());
            }
        }
    }

    private void applyClientCertPassword(ConnectionOptions options) {
        t3.utils.security.secrets.SecretValue pwd = CredentialStore.INSTANCE.getSSLClientCertPassword(options.getId().toString());
        // A missing stored password is applied as an empty SecretValue, so null is never passed
        // on.
        options.setClientCertPassword(pwd != null ? pwd : new t3.utils.security.secrets.SecretValue(), true);
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
    
}
