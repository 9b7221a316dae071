/*
 * Stand-in for the OIDC identity provider and the Access Manager server, for tests and tries only
 * (stubs/idp). Sign-in services are not rebuilt: this one approves every authorization at once for its
 * current user and keeps everything in memory.
 */
package stubs.idp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An identity provider and Access Manager stand-in on 127.0.0.1.
 * <ul>
 * <li>{@code IdpStub idp = IdpStub.start(0)} (0 = a free port); {@link #getUrl()} is the Access Manager URL,
 * {@link #getIssuer()} the OIDC issuer ({@code URL/auth/realms/admin_portal}) with its discovery document,
 * authorize, token (authorization code with PKCE S256, refresh token, device code), device authorization,
 * end-session and JWKS endpoints.</li>
 * <li>Tokens are RS256 JWTs it signs; they last {@link #setTokenSeconds(int)} seconds (300 by default).
 * Authorization, and a device code at once, goes to the current user ({@link #setUser(String)}, "alice" by default);
 * {@link #disableUser(String)} makes the token endpoint refuse that user's refresh.</li>
 * <li>Access Manager: {@code /healthCheck}, {@code /app/v1/projects/user}, {@code /app/v1/settings} and
 * {@code /app/v1/connections/ID/uri?projectId=P}, with the ID token as bearer. One project, "Team", holds one
 * connection, "Team MongoDB", whose URI is {@link #setMongoUri(String)}.</li>
 * <li>{@code POST /admin/disable?user=NAME} disables a user of a running stand-in.</li>
 * <li>Command line: {@code PORT [--mongo-uri URI] [--token-seconds N] [--user NAME]}.</li>
 * </ul>
 */
public final class IdpStub {

	public static final String PROJECT_ID = "team";
	public static final String CONNECTION_ID = "6f1c2a52-0c3e-4c55-9d7e-3f7d1a2b9c01";

	private static final String REALM = "/auth/realms/admin_portal";
	private static final String OIDC = REALM + "/protocol/openid-connect";
	private static final String DEVICE_CODE = "urn:ietf:params:oauth:grant-type:device_code";

	private final HttpServer server;
	private final KeyPair keys;
	private final Algorithm algorithm;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
	private final Map<String, String[]> deviceCodes = new ConcurrentHashMap<>();
	private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
	private final Set<String> disabled = ConcurrentHashMap.newKeySet();
	private volatile String user = "alice";
	private volatile int tokenSeconds = 300;
	private volatile String mongoUri = "mongodb://127.0.0.1:27017";

	private IdpStub(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		algorithm = Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static IdpStub start(int port) throws Exception {
		return new IdpStub(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public String getIssuer() {
		return getUrl() + REALM;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setTokenSeconds(int seconds) {
		this.tokenSeconds = seconds;
	}

	public void setMongoUri(String uri) {
		this.mongoUri = uri;
	}

	public void disableUser(String name) {
		disabled.add(name);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			if (exchange.getRequestMethod().equals("POST")) {
				params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			if (path.equals(REALM + "/.well-known/openid-configuration")) {
				reply(exchange, 200, discovery());
			} else if (path.equals(OIDC + "/auth")) {
				authorize(exchange, params);
			} else if (path.equals(OIDC + "/auth/device")) {
				String deviceCode = randomString();
				deviceCodes.put(deviceCode, new String[] { user, params.get("client_id") });
				String userCode = randomString().replaceAll("[^A-Za-z0-9]", "").substring(0, 8).toUpperCase();
				reply(exchange, 200, Map.of("device_code", deviceCode, "user_code", userCode,
						"verification_uri", getIssuer() + "/device", "expires_in", 600, "interval", 1));
			} else if (path.equals(OIDC + "/token")) {
				token(exchange, params);
			} else if (path.equals(OIDC + "/logout")) {
				String subject = verify(params.get("id_token_hint"));
				refreshTokens.values().removeIf(owner -> owner[0].equals(subject));
				reply(exchange, subject == null ? 400 : 200, Map.of());
			} else if (path.equals(OIDC + "/certs")) {
				reply(exchange, 200, Map.of("keys", List.of(jwk())));
			} else if (path.equals("/admin/disable")) {
				disableUser(params.get("user"));
				reply(exchange, 200, Map.of());
			} else if (path.equals("/healthCheck")) {
				reply(exchange, 200, Map.of("status", "UP"));
			} else if (path.startsWith("/app/v1/")) {
				accessManager(exchange, path, params);
			} else {
				reply(exchange, 404, Map.of("error", "not_found"));
			}
		} catch (Exception e) {
			reply(exchange, 500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
		}
	}

	private Map<String, Object> discovery() {
		Map<String, Object> doc = new LinkedHashMap<>();
		doc.put("issuer", getIssuer());
		doc.put("authorization_endpoint", getUrl() + OIDC + "/auth");
		doc.put("token_endpoint", getUrl() + OIDC + "/token");
		doc.put("device_authorization_endpoint", getUrl() + OIDC + "/auth/device");
		doc.put("end_session_endpoint", getUrl() + OIDC + "/logout");
		doc.put("jwks_uri", getUrl() + OIDC + "/certs");
		doc.put("response_types_supported", List.of("code"));
		doc.put("grant_types_supported", List.of("authorization_code", "refresh_token", DEVICE_CODE));
		doc.put("code_challenge_methods_supported", List.of("S256"));
		doc.put("scopes_supported", List.of("openid", "offline_access"));
		doc.put("claims_supported", List.of("sub", "iss", "aud", "exp", "iat", "nonce", "preferred_username"));
		doc.put("id_token_signing_alg_values_supported", List.of("RS256"));
		return doc;
	}

	/** Approves at once: redirects with a code bound to the client, redirect URI, PKCE challenge and nonce. */
	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String redirect = params.get("redirect_uri");
		if (redirect == null || !"code".equals(params.get("response_type")) || params.get("code_challenge") == null
				|| !"S256".equals(params.get("code_challenge_method"))) {
			reply(exchange, 400, Map.of("error", "invalid_request"));
			return;
		}
		String code = randomString();
		Map<String, String> grant = new LinkedHashMap<>(params);
		grant.put("user", user);
		codes.put(code, grant);
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
				+ (params.get("state") == null ? "" : "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws Exception {
		String grantType = params.get("grant_type");
		if ("authorization_code".equals(grantType)) {
			Map<String, String> grant = codes.remove(String.valueOf(params.get("code")));
			if (grant == null || !grant.get("redirect_uri").equals(params.get("redirect_uri"))
					|| !grant.get("client_id").equals(params.get("client_id"))
					|| !grant.get("code_challenge").equals(challenge(params.get("code_verifier")))) {
				reply(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Invalid code or code verifier"));
				return;
			}
			reply(exchange, 200, tokens(grant.get("user"), grant.get("client_id"), grant.get("nonce")));
		} else if (DEVICE_CODE.equals(grantType)) {
			String[] owner = deviceCodes.remove(String.valueOf(params.get("device_code")));
			if (owner == null || !owner[1].equals(params.get("client_id"))) {
				reply(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Invalid device code"));
			} else {
				reply(exchange, 200, tokens(owner[0], owner[1], null));
			}
		} else if ("refresh_token".equals(grantType)) {
			String[] owner = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
			if (owner == null || !owner[1].equals(params.get("client_id"))) {
				reply(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Invalid refresh token"));
			} else if (disabled.contains(owner[0])) {
				reply(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Account disabled"));
			} else {
				reply(exchange, 200, tokens(owner[0], owner[1], null));
			}
		} else {
			reply(exchange, 400, Map.of("error", "unsupported_grant_type"));
		}
	}

	private Map<String, Object> tokens(String subject, String clientId, String nonce) {
		Instant now = Instant.now();
		Instant expiry = now.plusSeconds(tokenSeconds);
		JWTCreator.Builder id = JWT.create().withIssuer(getIssuer()).withSubject(subject).withAudience(clientId)
				.withIssuedAt(now).withExpiresAt(expiry).withKeyId("stub").withClaim("preferred_username", subject)
				.withJWTId(randomString());
		if (nonce != null) {
			id.withClaim("nonce", nonce);
		}
		String access = JWT.create().withIssuer(getIssuer()).withSubject(subject).withAudience(clientId)
				.withIssuedAt(now).withExpiresAt(expiry).withKeyId("stub").withJWTId(randomString()).sign(algorithm);
		String refresh = randomString();
		refreshTokens.put(refresh, new String[] { subject, clientId });
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("access_token", access);
		reply.put("id_token", id.sign(algorithm));
		reply.put("refresh_token", refresh);
		reply.put("token_type", "Bearer");
		reply.put("expires_in", tokenSeconds);
		return reply;
	}

	private void accessManager(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String subject = auth != null && auth.startsWith("Bearer ") ? verify(auth.substring(7)) : null;
		if (subject == null || disabled.contains(subject)) {
			reply(exchange, 401, Map.of("error", "unauthorized"));
		} else if (path.equals("/app/v1/projects/user")) {
			reply(exchange, 200, List.of(Map.of("id", PROJECT_ID, "name", "Team",
					"connections", List.of(Map.of("id", CONNECTION_ID, "name", "Team MongoDB")))));
		} else if (path.equals("/app/v1/settings")) {
			reply(exchange, 200, Map.of());
		} else if (path.equals("/app/v1/connections/" + CONNECTION_ID + "/uri") && PROJECT_ID.equals(params.get("projectId"))) {
			reply(exchange, 200, Map.of("connectionUri", mongoUri));
		} else {
			reply(exchange, 404, Map.of("error", "not_found"));
		}
	}

	/** The subject of a token this stand-in signed and that has not expired; null otherwise. */
	private String verify(String token) {
		try {
			DecodedJWT jwt = JWT.require(algorithm).withIssuer(getIssuer()).build().verify(token);
			return jwt.getSubject();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Map<String, Object> jwk() {
		RSAPublicKey key = (RSAPublicKey) keys.getPublic();
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return Map.of("kty", "RSA", "kid", "stub", "use", "sig", "alg", "RS256",
				"n", encoder.encodeToString(unsigned(key.getModulus().toByteArray())),
				"e", encoder.encodeToString(unsigned(key.getPublicExponent().toByteArray())));
	}

	private static byte[] unsigned(byte[] bytes) {
		return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	private static String challenge(String verifier) throws Exception {
		if (verifier == null) {
			return "";
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
	}

	private String randomString() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		IdpStub stub = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--mongo-uri")) {
				stub.setMongoUri(args[++i]);
			} else if (args[i].equals("--token-seconds")) {
				stub.setTokenSeconds(Integer.parseInt(args[++i]));
			} else if (args[i].equals("--user")) {
				stub.setUser(args[++i]);
			}
		}
		System.out.println("Identity provider and Access Manager stand-in at " + stub.getUrl() + ", issuer " + stub.getIssuer());
		Thread.currentThread().join();
	}
}
