/*
 * Stand-in for a MongoDB server (stubs/mongo-server): its users, roles, SCRAM-SHA-1 / SCRAM-SHA-256 and X.509 logins.
 * Users are kept as MongoDB keeps them, in admin's system.users, with salted SCRAM credentials only.
 */
package stubs.mongo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;
import io.netty.handler.ssl.SslHandler;

/** Users, built-in roles and logins of the stand-in. */
class Users {

	private static final String SHA1 = "SCRAM-SHA-1", SHA256 = "SCRAM-SHA-256";
	private static final Set<String> OPEN_COMMANDS = Set.of("ismaster", "hello", "saslstart", "saslcontinue", "authenticate",
			"logout", "buildinfo", "ping", "endsessions", "whatsmyuri", "connectionstatus");
	private static final List<String> DATABASE_ROLES = List.of("read", "readWrite", "dbAdmin", "dbOwner", "userAdmin");
	private static final List<String> ADMIN_ROLES = List.of("clusterAdmin", "clusterManager", "clusterMonitor",
			"hostManager", "backup", "restore", "readAnyDatabase", "readWriteAnyDatabase", "userAdminAnyDatabase",
			"dbAdminAnyDatabase", "root");

	private final StubBackend backend;
	private final SecureRandom random = new SecureRandom();
	private final Map<Channel, Map<String, Document>> loggedIn = new ConcurrentHashMap<>();
	private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();
	private volatile boolean required;
	private volatile Oidc oidc;

	Users(StubBackend backend) {
		this.backend = backend;
	}

	void setRequired(boolean required) {
		this.required = required;
	}

	void setOidc(Oidc oidc) {
		this.oidc = oidc;
	}

	/** As mongod --auth: a client that has not logged in runs only the handshake and the login commands. */
	void checkAllowed(Channel channel, String databaseName, String command) {
		String name = command.toLowerCase();
		if (oidc != null) {
			oidc.checkExpiry(channel, name);
		}
		// Once logged in, a connection may run every command whatever its roles, and createUser is
		// open to any connection while no user exists; mongod enforces role privileges and grants
		// that no-user exception only to local connections.
		if (!required || OPEN_COMMANDS.contains(name) || (channel != null && !loggedIn(channel).isEmpty())
				|| (name.equals("createuser") && users().count() == 0)) {
			return;
		}
		throw StubBackend.error(13, "Unauthorized", "Command " + command + " requires authentication");
	}

	private Map<String, Document> loggedIn(Channel channel) {
		return loggedIn.computeIfAbsent(channel, c -> new LinkedHashMap<>());
	}

	void logoutAll(Channel channel) {
		loggedIn.remove(channel);
		if (oidc != null) {
			oidc.logout(channel);
		}
		conversations.remove(channel);
	}

	Document handle(Channel channel, String databaseName, String command, Document query) {
		switch (command) {
		case "createuser":
			List<Object> roles = new ArrayList<>();
			for (Object role : (List<?>) query.getOrDefault("roles", List.of())) {
				roles.add(role);
			}
			create(databaseName, (String) query.get("createUser"), (String) query.get("pwd"), roles);
			return ok();
		case "usersinfo":
			return ok().append("users", usersInfo(databaseName, query));
		case "rolesinfo":
			return ok().append("roles", rolesInfo(databaseName, query));
		case "saslstart":
			return saslStart(channel, databaseName, query);
		case "saslcontinue":
			return saslContinue(channel, query);
		case "authenticate":
			return x509(channel, query);
		default:
			loggedIn(channel).keySet().removeIf(id -> id.startsWith(databaseName + "."));
			return ok();
		}
	}

	void create(String databaseName, String user, String password, List<?> roles) {
		String id = databaseName + "." + user;
		if (users().handleQuery(new Document("_id", id)).iterator().hasNext()) {
			throw StubBackend.error(51003, "Location51003", "User \"" + user + "@" + databaseName + "\" already exists");
		}
		List<Document> roleDocuments = new ArrayList<>();
		for (Object role : roles) {
			roleDocuments.add(role instanceof Document ? (Document) role : new Document("role", role).append("db", databaseName));
		}
		// Both SCRAM credentials are always made; the mechanisms and digestPassword options of
		// createUser are ignored here, while mongod honors them.
		Document credentials = new Document()
				.append(SHA1, credential("SHA-1", hexMd5(user + ":mongo:" + password), 10000))
				.append(SHA256, credential("SHA-256", password, 15000));
		users().addDocument(new Document("_id", id).append("userId", UUID.randomUUID()).append("user", user)
				.append("db", databaseName).append("credentials", credentials).append("roles", roleDocuments));
	}

	private MongoCollection<?> users() {
		MongoDatabase admin = backend.resolveDatabase("admin");
		MongoCollection<?> users = admin.resolveCollection("system.users", false);
		return users != null ? users : admin.createCollectionOrThrowIfExists("system.users");
	}

	private Document user(String databaseName, String user) {
		for (Document found : users().handleQuery(new Document("_id", databaseName + "." + user))) {
			return found;
		}
		return null;
	}

	private List<Document> usersInfo(String databaseName, Document query) {
		Object which = query.get("usersInfo");
		List<Document> result = new ArrayList<>();
		for (Document user : users().queryAll()) {
			if (matches(which, databaseName, (String) user.get("user"), (String) user.get("db"), "user")
					|| Boolean.TRUE.equals(query.get("forAllDBs"))) {
				Document info = new Document("_id", user.get("_id")).append("userId", user.get("userId"))
						.append("user", user.get("user")).append("db", user.get("db")).append("roles", user.get("roles"))
						.append("mechanisms", List.copyOf(((Document) user.get("credentials")).keySet()));
				if (Boolean.TRUE.equals(query.get("showCredentials"))) {
					info.put("credentials", user.get("credentials"));
				}
				result.add(info);
			}
		}
		return result;
	}

	/** The built-in roles of a database; MongoDB lists them on request or by name. */
	private List<Document> rolesInfo(String databaseName, Document query) {
		Object which = query.get("rolesInfo");
		boolean all = which instanceof Number && Boolean.TRUE.equals(query.get("showBuiltinRoles"));
		List<String> names = new ArrayList<>(DATABASE_ROLES);
		if (databaseName.equals("admin")) {
			names.addAll(ADMIN_ROLES);
		}
		List<Document> result = new ArrayList<>();
		for (String role : names) {
			// Only built-in roles are listed and showPrivileges is ignored, so no privileges ever
			// come back, unlike MongoDB, which returns them on request.
			if (all || (!(which instanceof Number) && matches(which, databaseName, role, databaseName, "role"))) {
				result.add(new Document("_id", databaseName + "." + role).append("role", role).append("db", databaseName)
						.append("isBuiltin", true).append("roles", List.of()).append("inheritedRoles", List.of()));
			}
		}
		return result;
	}

	/** Whether a usersInfo / rolesInfo argument (1, a name, {user|role, db} or a list of them) names an entry. */
	private static boolean matches(Object which, String databaseName, String name, String db, String field) {
		if (which instanceof Number) {
			return db.equals(databaseName);
		} else if (which instanceof String) {
			return which.equals(name) && db.equals(databaseName);
		} else if (which instanceof Document) {
			return name.equals(((Document) which).get(field)) && db.equals(((Document) which).get("db"));
		} else if (which instanceof List) {
			return ((List<?>) which).stream().anyMatch(one -> matches(one, databaseName, name, db, field));
		}
		return false;
	}

	/** Adds the mechanisms of the user that a hello names in saslSupportedMechs. */
	Document hello(Document response, Document query) {
		Object named = query.get("saslSupportedMechs");
		if (named instanceof String) {
			int dot = ((String) named).indexOf('.');
			Document user = user(((String) named).substring(0, dot), ((String) named).substring(dot + 1));
			if (user != null) {
				response.put("saslSupportedMechs", List.copyOf(((Document) user.get("credentials")).keySet()));
			}
		}
		return response;
	}

	private Document saslStart(Channel channel, String databaseName, Document query) {
		String mechanism = (String) query.get("mechanism");
		if (Oidc.MECHANISM.equals(mechanism) && oidc != null) {
			return oidc.step(channel, query, loggedIn(channel));
		}
		String message = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
		String bare = message.substring(message.indexOf(",", message.indexOf(',') + 1) + 1);
		Map<String, String> fields = fields(bare);
		String name = fields.get("n").replace("=2C", ",").replace("=3D", "=");
		Document user = user(databaseName, name);
		Document credential = user == null ? null : (Document) ((Document) user.get("credentials")).get(mechanism);
		if (credential == null) {
			throw authenticationFailed();
		}
		byte[] nonce = new byte[24];
		random.nextBytes(nonce);
		String serverFirst = "r=" + fields.get("r") + Base64.getEncoder().encodeToString(nonce) + ",s="
				+ credential.get("salt") + ",i=" + credential.get("iterationCount");
		conversations.put(channel, new Conversation(mechanism, user, credential, bare + "," + serverFirst));
		return ok().append("conversationId", 1).append("done", false)
				.append("payload", new BinData(serverFirst.getBytes(StandardCharsets.UTF_8)));
	}

	private Document saslContinue(Channel channel, Document query) {
		Conversation conversation = conversations.remove(channel);
		if (conversation == null && oidc != null) {
			return oidc.step(channel, query, loggedIn(channel));
		}
		if (conversation == null) {
			throw StubBackend.error(17, "ProtocolError", "No SASL session state found");
		}
		if (conversation.done) {
			return ok().append("conversationId", 1).append("done", true).append("payload", new BinData(new byte[0]));
		}
		String message = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
		String withoutProof = message.substring(0, message.lastIndexOf(",p="));
		String authMessage = conversation.authMessage + "," + withoutProof;
		String hash = conversation.mechanism.equals(SHA1) ? "SHA-1" : "SHA-256";
		Document credential = conversation.credential;
		byte[] storedKey = Base64.getDecoder().decode((String) credential.get("storedKey"));
		byte[] proof = Base64.getDecoder().decode(fields(message).get("p"));
		byte[] clientKey = hmac(hash, storedKey, authMessage);
		for (int i = 0; i < clientKey.length && i < proof.length; i++) {
			clientKey[i] ^= proof[i];
		}
		if (!MessageDigest.isEqual(digest(hash, clientKey), storedKey)
				|| !fields(conversation.authMessage).get("r").equals(fields(message).get("r"))) {
			throw authenticationFailed();
		}
		Document user = conversation.user;
		loggedIn(channel).put((String) user.get("_id"), user);
		byte[] serverSignature = hmac(hash, Base64.getDecoder().decode((String) credential.get("serverKey")), authMessage);
		boolean done = Boolean.TRUE.equals(((Document) query.getOrDefault("options", new Document())).get("skipEmptyExchange"));
		if (!done) {
			conversation.done = true;
			conversations.put(channel, conversation);
		}
		return ok().append("conversationId", 1).append("done", done).append("payload",
				new BinData(("v=" + Base64.getEncoder().encodeToString(serverSignature)).getBytes(StandardCharsets.UTF_8)));
	}

	/** MONGODB-X509: logs in the subject of the certificate that the client showed in the TLS handshake. */
	private Document x509(Channel channel, Document query) {
		SslHandler tls = channel.pipeline().get(SslHandler.class);
		String subject;
		try {
			subject = ((X509Certificate) tls.engine().getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
		} catch (Exception e) {
			throw authenticationFailed();
		}
		if (!"MONGODB-X509".equals(query.get("mechanism")) || (query.get("user") != null && !subject.equals(query.get("user")))) {
			throw authenticationFailed();
		}
		// Any certificate subject is logged in as root on admin without a matching $external user,
		// whereas mongod requires such a user and grants only that user's roles.
		loggedIn(channel).put("$external." + subject, new Document("_id", "$external." + subject).append("user", subject)
				.append("db", "$external").append("roles", List.of(new Document("role", "root").append("db", "admin"))));
		return ok().append("user", subject).append("dbname", "$external");
	}

	/** The users this connection has logged in as, as connectionStatus tells them. */
	Document connectionStatus(Channel channel) {
		List<Document> users = new ArrayList<>(), roles = new ArrayList<>();
		for (Document user : loggedIn(channel).values()) {
			users.add(new Document("user", user.get("user")).append("db", user.get("db")));
			for (Object role : (List<?>) user.get("roles")) {
				roles.add((Document) role);
			}
		}
		return ok().append("authInfo", new Document("authenticatedUsers", users).append("authenticatedUserRoles", roles));
	}

	private static Map<String, String> fields(String message) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String part : message.split(",")) {
			if (part.length() > 1 && part.charAt(1) == '=') {
				fields.put(part.substring(0, 1), part.substring(2));
			}
		}
		return fields;
	}

	private Document credential(String hash, String password, int iterations) {
		byte[] salt = new byte[hash.equals("SHA-1") ? 16 : 28];
		random.nextBytes(salt);
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmac" + hash.replace("-", ""));
			int bits = hash.equals("SHA-1") ? 160 : 256;
			byte[] salted = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, bits)).getEncoded();
			Base64.Encoder base64 = Base64.getEncoder();
			return new Document("iterationCount", iterations).append("salt", base64.encodeToString(salt))
					.append("storedKey", base64.encodeToString(digest(hash, hmac(hash, salted, "Client Key"))))
					.append("serverKey", base64.encodeToString(hmac(hash, salted, "Server Key")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(String hash, byte[] key, String text) {
		try {
			String algorithm = "Hmac" + hash.replace("-", "");
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] digest(String hash, byte[] data) {
		try {
			return MessageDigest.getInstance(hash).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hexMd5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static RuntimeException authenticationFailed() {
		return StubBackend.error(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static Document ok() {
		return new Document("ok", 1.0);
	}

	private static final class Conversation {
		final String mechanism, authMessage;
		final Document user, credential;
		boolean done;

		Conversation(String mechanism, Document user, Document credential, String authMessage) {
			this.mechanism = mechanism;
			this.user = user;
			this.credential = credential;
			this.authMessage = authMessage;
		}
	}
}
