/*
 * Builds the form in createDialogArea, fills it from the edited connection when there is one, and
 * on OK turns the fields into three results: a ConnectionOptions, a separate SslOptions and the
 * client certificate password. okPressed checks the SSH port, then the hosts, then the name. On
 * the first failure it shows an error and returns, leaving the dialog open and the results unset.
 * The widget fields exist only after createDialogArea has run, and the results only after an OK
 * that passed every check.
 */
package t3.utils.connectiontree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import org.pmw.tinylog.Logger;

import t3.auth.SslSettingsManager;
import t3.utils.certs.CertificateUsage;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.connman.tls.TlsSettings.TlsVersion;
import t3.utils.security.secrets.SecretValue;

/**
 * File > New Connection...: name, hosts, authentication, read-only, TLS and SSH tunnel settings of a new connection.
 */
public class NewConnectionDialog extends Dialog {

	private Text name, hosts, replicaSet, user, password, authDatabase, rootCa, clientCert, clientCertPassword, sniHost;
	private Text sshHost, sshPort, sshUser, sshPassword, sshKeyFile, sshPassphrase;
	private Combo mechanism, certUsage, tlsVersion;
	private Button readOnly, useSsl, allowInvalidHostnames, oidcBrowserFlow, oidcDeviceFlow, shellLogin, sshTunnel;
	/**
	 * Results built by okPressed; they stay null when the dialog is cancelled or every OK attempt
	 * fails its checks.
	 */
	private ConnectionOptions options;
	private SslOptions sslOptions;
	private SecretValue certPassword;

	/**
	 * Null for a new connection; otherwise the edited connection, which also sets the title and is
	 * copied on OK.
	 */
	private final ConnectionOptions initial;

	public NewConnectionDialog(Shell parent) {
		this(parent, null);
	}

	/**
	 * @param initial the connection whose settings the fields show first, or null
	 */
	public NewConnectionDialog(Shell parent, ConnectionOptions initial) {
		super(parent);
		this.initial = initial;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(initial == null ? "New Connection" : "Edit Connection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Two columns: labels on the left and inputs on the right; check boxes and groups span
		// both.
		area.setLayout(new GridLayout(2, false));
		name = field(area, "Name:", SWT.NONE);
		hosts = field(area, "Hosts (host:port, ...):", SWT.NONE);
		hosts.setText("localhost:27017");
		replicaSet = field(area, "Replica set name:", SWT.NONE);
		readOnly = check(area, "Read-only");

		Group auth = group(area, "Authentication");
		new Label(auth, SWT.NONE).setText("Mechanism:");
		mechanism = new Combo(auth, SWT.READ_ONLY);
		// Index 0 stands for no mechanism, so every AuthMechanism sits at its ordinal plus one;
		// createDialogArea and okPressed both rely on that offset.
		mechanism.add("None");
		for (AuthMechanism m : AuthMechanism.values()) {
			mechanism.add(m.toString());
		}
		mechanism.select(0);
		user = field(auth, "User:", SWT.NONE);
		password = field(auth, "Password:", SWT.PASSWORD);
		authDatabase = field(auth, "Authentication database:", SWT.NONE);
		oidcBrowserFlow = check(auth, "OIDC: browser login");
		oidcDeviceFlow = check(auth, "OIDC: device code login");
		shellLogin = check(auth, "OIDC: login inside the IntelliShell (its prompt in a dialog)");

		// TLS and the SSH tunnel side by side, so that the dialog fits on the screen
		Composite transport = new Composite(area, SWT.NONE);
		transport.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
		transport.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		Group tls = group(transport, "TLS");
		tls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		useSsl = check(tls, "Use TLS");
		rootCa = field(tls, "Root CA file:", SWT.NONE);
		clientCert = field(tls, "Client certificate (PKCS#12):", SWT.NONE);
		clientCertPassword = field(tls, "Client certificate password:", SWT.PASSWORD);
		new Label(tls, SWT.NONE).setText("Client certificate use:");
		certUsage = new Combo(tls, SWT.READ_ONLY);
		// There is no empty entry here, so the combo index equals the CertificateUsage ordinal and
		// a new connection starts at the first constant.
		for (CertificateUsage usage : CertificateUsage.values()) {
			certUsage.add(usage.name());
		}
		certUsage.select(0);
		allowInvalidHostnames = check(tls, "Allow invalid host names");
		sniHost = field(tls, "SNI host:", SWT.NONE);
		new Label(tls, SWT.NONE).setText("TLS version:");
		tlsVersion = new Combo(tls, SWT.READ_ONLY);
		// Index 0 means no fixed version, stored as null; the versions follow at their ordinal
		// plus one.
		tlsVersion.add("Default");
		for (TlsVersion version : TlsVersion.values()) {
			tlsVersion.add(version.getProtocol());
		}
		tlsVersion.select(0);

		Group ssh = group(transport, "SSH tunnel");
		ssh.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sshTunnel = check(ssh, "Connect through an SSH tunnel");
		sshHost = field(ssh, "SSH host:", SWT.NONE);
		sshPort = field(ssh, "SSH port:", SWT.NONE);
		sshPort.setText("22");
		sshUser = field(ssh, "SSH user:", SWT.NONE);
		sshPassword = field(ssh, "SSH password:", SWT.PASSWORD);
		sshKeyFile = field(ssh, "Private key file:", SWT.NONE);
		sshPassphrase = field(ssh, "Key passphrase:", SWT.PASSWORD);
		if (initial != null) {
			name.setText(initial.getName());
			// Joined with commas so that okPressed, which splits on commas, reads the same list
			// back.
			hosts.setText(String.join(",", initial.getHosts().stream().map(ServerAddress::toString).toList()));
			replicaSet.setText(nullToBlank(initial.getReplicaSetName()));
			readOnly.setSelection(initial.isReadOnly());
			// User, password and authentication database are filled only when a mechanism is set;
			// otherwise they stay blank.
			if (initial.getAuthMechanism() != null) {
				// For example, the AuthMechanism constant with ordinal 0 is selected at index 1,
				// just below "None".
				mechanism.select(initial.getAuthMechanism().ordinal() + 1);
				user.setText(nullToBlank(initial.getUserName()));
				password.setText(nullToBlank(initial.getPassword().reveal()));
				authDatabase.setText(nullToBlank(initial.getAuthenticationDatabase()));
			}
			oidcBrowserFlow.setSelection(initial.isOidcBrowserFlow());
			oidcDeviceFlow.setSelection(initial.isOidcDeviceFlow());
			shellLogin.setSelection(initial.getShellAuthentication().isEnabled());
			// The stored TLS override, as the connection opens with it; the fields are filled before the TLS context is built.
			try {
				// A rejected override is only logged, so the dialog still opens and shows whatever
				// SslOptions the connection holds.
				SslSettingsManager.INSTANCE.apply(initial);
			} catch (IllegalArgumentException e) {
				Logger.warn(e.getMessage());
			}
			SslOptions stored = initial.getSslOptions();
			useSsl.setSelection(stored.isUseSsl());
			rootCa.setText(nullToBlank(stored.getRootCaPath()));
			clientCert.setText(nullToBlank(stored.getClientCertPath()));
			clientCertPassword.setText(initial.getClientKeyPassphrase().reveal());
			if (stored.getCertUsage() != null) {
				certUsage.select(stored.getCertUsage().ordinal());
			}
			allowInvalidHostnames.setSelection(stored.isAllowInvalidHostnames());
			sniHost.setText(nullToBlank(stored.getSniHost()));
			// A null version selects "Default"; any other version selects its ordinal plus one.
			tlsVersion.select(stored.getTlsVersion() == null ? 0 : stored.getTlsVersion().ordinal() + 1);
			sshTunnel.setSelection(initial.isSshTunnelEnabled());
			sshHost.setText(nullToBlank(initial.getSshHost()));
			sshPort.setText(String.valueOf(initial.getSshPort()));
			sshUser.setText(nullToBlank(initial.getSshUser()));
			sshPassword.setText(initial.getSshPassword().reveal());
			sshKeyFile.setText(nullToBlank(initial.getSshKeyFile()));
			sshPassphrase.setText(initial.getSshKeyPassphrase().reveal());
		}
		return area;
	}

	/**
	 * Each group gets its own two-column grid and spans both columns of its parent; the TLS and
	 * SSH groups then replace that layout data so they share one row.
	 */
	private static Group group(Composite parent, String text) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		return group;
	}

	/**
	 * Adds a label and a bordered text field in the next two cells; the style can add flags such
	 * as SWT.PASSWORD, which masks the input, and the field asks for 260 pixels of width.
	 */
	private static Text field(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 260;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * A check box spans both columns, so the next label starts a new row.
	 */
	private static Button check(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return button;
	}

	@Override
	protected void okPressed() {
		List<ServerAddress> addresses = new ArrayList<>();
		int port;
		try {
			// The SSH port is parsed even when the tunnel is off, so a blank or non-numeric entry
			// blocks OK; " 22 " trims to 22, and no range is checked.
			port = Integer.parseInt(sshPort.getText().trim());
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), "New Connection", "Invalid SSH port: " + sshPort.getText());
			return;
		}
		try {
			// Blank parts are skipped, so "a:1,,b:2" yields two addresses; a NumberFormatException
			// from ServerAddress.parse shows the error below.
			for (String host : hosts.getText().split(",")) {
				if (!host.isBlank()) {
					addresses.add(ServerAddress.parse(host));
				}
			}
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), "New Connection", "Invalid port in: " + hosts.getText());
			return;
		}
		// Reached only with a valid SSH port and parsed hosts; a name made only of spaces counts
		// as blank.
		if (name.getText().isBlank() || addresses.isEmpty()) {
			MessageDialog.openError(getShell(), "New Connection", "Enter a name and at least one host.");
			return;
		}
		// An edited connection keeps its id, folder and the settings this dialog does not show.
		options = initial == null ? new ConnectionOptions() : new ConnectionOptions(initial);
		options.setName(name.getText().trim());
		options.setHosts(addresses);
		options.setReplicaSetName(blankToNull(replicaSet.getText()));
		options.setReadOnly(readOnly.getSelection());
		// Index 2 maps to values()[1]; index 0 clears the mechanism.
		options.setAuthMechanism(mechanism.getSelectionIndex() > 0 ? AuthMechanism.values()[mechanism.getSelectionIndex() - 1] : null);
		// With no mechanism, user, password and authentication database are not written, so the
		// options keep whatever they held before.
		if (mechanism.getSelectionIndex() > 0) {
			options.setUserName(blankToNull(user.getText()));
			options.setPassword(new SecretValue(password.getText()));
			options.setAuthenticationDatabase(blankToNull(authDatabase.getText()));
		}
		// The three OIDC choices take effect only with the OIDC mechanism; with any other
		// mechanism the check boxes are ignored and stored as false.
		boolean oidc = options.getAuthMechanism() == AuthMechanism.OIDC;
		options.setOidcBrowserFlow(oidc && oidcBrowserFlow.getSelection());
		options.setOidcDeviceFlow(oidc && oidcDeviceFlow.getSelection());
		options.getShellAuthentication().setEnabled(oidc && shellLogin.getSelection());
		// Shell authentication and the OIDC options both follow the one shell-login check box.
		options.getOidcOptions().setEnabled(oidc && shellLogin.getSelection());
		options.setSshTunnelEnabled(sshTunnel.getSelection());
		options.setSshHost(blankToNull(sshHost.getText()));
		options.setSshPort(port);
		options.setSshUser(blankToNull(sshUser.getText()));
		// SSH secrets are wrapped even when empty, unlike the text settings, which blankToNull
		// turns into null.
		options.setSshPassword(new SecretValue(sshPassword.getText()));
		options.setSshKeyFile(blankToNull(sshKeyFile.getText()));
		options.setSshKeyPassphrase(new SecretValue(sshPassphrase.getText()));
		// TLS settings go into a separate object that getSslOptions returns; they are not written
		// into options here.
		sslOptions = new SslOptions();
		sslOptions.setUseSsl(useSsl.getSelection());
		sslOptions.setRootCaPath(blankToNull(rootCa.getText()));
		sslOptions.setClientCertPath(blankToNull(clientCert.getText()));
		// Any character in the password field, even a space, turns the flag on, because the text
		// is not trimmed.
		sslOptions.setUseClientCertPassword(!clientCertPassword.getText().isEmpty());
		sslOptions.setCertUsage(CertificateUsage.values()[certUsage.getSelectionIndex()]);
		sslOptions.setAllowInvalidHostnames(allowInvalidHostnames.getSelection());
		sslOptions.setSniHost(blankToNull(sniHost.getText()));
		sslOptions.setTlsVersion(tlsVersion.getSelectionIndex() > 0 ? TlsVersion.values()[tlsVersion.getSelectionIndex() - 1] : null);
		// The client certificate password is kept apart and returned by getClientCertPassword.
		certPassword = new SecretValue(clientCertPassword.getText());
		// The dialog closes with OK only here, after every check has passed and all three results
		// are set.
		super.okPressed();
	}

	/**
	 * SWT text widgets reject null, so absent settings are shown as empty text.
	 */
	private static String nullToBlank(String text) {
		return text == null ? "" : text;
	}

	/**
	 * Turns an empty or all-space field into null and trims the rest: "  " gives null and " rs0 "
	 * gives "rs0".
	 */
	private static String blankToNull(String text) {
		return text.isBlank() ? null : text.trim();
	}

	public ConnectionOptions getOptions() {
		return options;
	}

	public SslOptions getSslOptions() {
		return sslOptions;
	}

	public SecretValue getClientCertPassword() {
		return certPassword;
	}
}
