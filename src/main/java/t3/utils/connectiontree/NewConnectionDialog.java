package t3.utils.connectiontree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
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

import t3.utils.certs.CertificateUsage;
import t3.utils.connman.AuthMechanism;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.connman.ssl.SslOptions;
import t3.utils.connman.tls.TlsSettings.TlsVersion;
import t3.utils.security.secrets.SecretValue;

/**
 * File > New Connection...: name, hosts, authentication, read-only and TLS settings of a new connection.
 */
public class NewConnectionDialog extends Dialog {

	private Text name, hosts, replicaSet, user, password, authDatabase, rootCa, clientCert, clientCertPassword, sniHost;
	private Combo mechanism, certUsage, tlsVersion;
	private Button readOnly, useSsl, allowInvalidHostnames;
	private ConnectionOptions options;
	private SslOptions sslOptions;
	private SecretValue certPassword;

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
		area.setLayout(new GridLayout(2, false));
		name = field(area, "Name:", SWT.NONE);
		hosts = field(area, "Hosts (host:port, ...):", SWT.NONE);
		hosts.setText("localhost:27017");
		replicaSet = field(area, "Replica set name:", SWT.NONE);
		readOnly = check(area, "Read-only");

		Group auth = group(area, "Authentication");
		new Label(auth, SWT.NONE).setText("Mechanism:");
		mechanism = new Combo(auth, SWT.READ_ONLY);
		mechanism.add("None");
		for (AuthMechanism m : AuthMechanism.values()) {
			mechanism.add(m.toString());
		}
		mechanism.select(0);
		user = field(auth, "User:", SWT.NONE);
		password = field(auth, "Password:", SWT.PASSWORD);
		authDatabase = field(auth, "Authentication database:", SWT.NONE);

		Group tls = group(area, "TLS");
		useSsl = check(tls, "Use TLS");
		rootCa = field(tls, "Root CA file:", SWT.NONE);
		clientCert = field(tls, "Client certificate (PKCS#12):", SWT.NONE);
		clientCertPassword = field(tls, "Client certificate password:", SWT.PASSWORD);
		new Label(tls, SWT.NONE).setText("Client certificate use:");
		certUsage = new Combo(tls, SWT.READ_ONLY);
		for (CertificateUsage usage : CertificateUsage.values()) {
			certUsage.add(usage.name());
		}
		certUsage.select(0);
		allowInvalidHostnames = check(tls, "Allow invalid host names");
		sniHost = field(tls, "SNI host:", SWT.NONE);
		new Label(tls, SWT.NONE).setText("TLS version:");
		tlsVersion = new Combo(tls, SWT.READ_ONLY);
		tlsVersion.add("Default");
		for (TlsVersion version : TlsVersion.values()) {
			tlsVersion.add(version.getProtocol());
		}
		tlsVersion.select(0);
		if (initial != null) {
			name.setText(initial.getName());
			hosts.setText(String.join(",", initial.getHosts().stream().map(ServerAddress::toString).toList()));
			replicaSet.setText(nullToBlank(initial.getReplicaSetName()));
			readOnly.setSelection(initial.isReadOnly());
			if (initial.getAuthMechanism() != null) {
				mechanism.select(initial.getAuthMechanism().ordinal() + 1);
				user.setText(nullToBlank(initial.getUserName()));
				password.setText(nullToBlank(initial.getPassword().reveal()));
				authDatabase.setText(nullToBlank(initial.getAuthenticationDatabase()));
			}
		}
		return area;
	}

	private static Group group(Composite parent, String text) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		return group;
	}

	private static Text field(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 260;
		text.setLayoutData(data);
		return text;
	}

	private static Button check(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return button;
	}

	@Override
	protected void okPressed() {
		List<ServerAddress> addresses = new ArrayList<>();
		try {
			for (String host : hosts.getText().split(",")) {
				if (!host.isBlank()) {
					addresses.add(ServerAddress.parse(host));
				}
			}
		} catch (NumberFormatException e) {
			MessageDialog.openError(getShell(), "New Connection", "Invalid port in: " + hosts.getText());
			return;
		}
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
		options.setAuthMechanism(mechanism.getSelectionIndex() > 0 ? AuthMechanism.values()[mechanism.getSelectionIndex() - 1] : null);
		if (mechanism.getSelectionIndex() > 0) {
			options.setUserName(blankToNull(user.getText()));
			options.setPassword(new SecretValue(password.getText()));
			options.setAuthenticationDatabase(blankToNull(authDatabase.getText()));
		}
		sslOptions = new SslOptions();
		sslOptions.setUseSsl(useSsl.getSelection());
		sslOptions.setRootCaPath(blankToNull(rootCa.getText()));
		sslOptions.setClientCertPath(blankToNull(clientCert.getText()));
		sslOptions.setUseClientCertPassword(!clientCertPassword.getText().isEmpty());
		sslOptions.setCertUsage(CertificateUsage.values()[certUsage.getSelectionIndex()]);
		sslOptions.setAllowInvalidHostnames(allowInvalidHostnames.getSelection());
		sslOptions.setSniHost(blankToNull(sniHost.getText()));
		sslOptions.setTlsVersion(tlsVersion.getSelectionIndex() > 0 ? TlsVersion.values()[tlsVersion.getSelectionIndex() - 1] : null);
		certPassword = new SecretValue(clientCertPassword.getText());
		super.okPressed();
	}

	private static String nullToBlank(String text) {
		return text == null ? "" : text;
	}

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
