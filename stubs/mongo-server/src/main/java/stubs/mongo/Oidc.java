/*
 * Stand-in for a MongoDB server (stubs/mongo-server): MONGODB-OIDC logins with the access tokens that the identity
 * provider stand-in (stubs/idp) signs, checked against its published key.
 */
package stubs.mongo;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/** MONGODB-OIDC: tells the client its identity provider, then accepts a token the provider signed for a configured user. */
class Oidc {

	static final String MECHANISM = "MONGODB-OIDC";

	private final String issuer, clientId;
	private final Set<String> users;
	private final Map<Channel, Instant> expiries = new ConcurrentHashMap<>();

	Oidc(String issuer, String clientId, Set<String> users) {
		this.issuer = issuer;
		this.clientId = clientId;
		this.users = users;
	}

	/** One saslStart or saslContinue step: the identity provider's details without a token, the login with one. */
	Document step(Channel channel, Document query, Map<String, Document> loggedIn) {
		BsonDocument payload = new RawBsonDocument(((BinData) query.get("payload")).getData());
		if (!payload.containsKey("jwt")) {
			BsonDocument idpInfo = new BsonDocument("issuer", new BsonString(issuer)).append("clientId", new BsonString(clientId));
			return new Document("ok", 1.0).append("conversationId", 1).append("done", false)
					.append("payload", new BinData(bytes(idpInfo)));
		}
		DecodedJWT jwt;
		try {
			jwt = JWT.require(Algorithm.RSA256(key(), null)).withIssuer(issuer).withAudience(clientId).build()
					.verify(payload.getString("jwt").getValue());
		} catch (RuntimeException e) {
			throw StubBackend.error(18, "AuthenticationFailed", "Authentication failed.");
		}
		if (!users.contains(jwt.getSubject())) {
			throw StubBackend.error(18, "AuthenticationFailed", "Authentication failed.");
		}
		String user = "idp/" + jwt.getSubject();
		loggedIn.put("$external." + user, new Document("_id", "$external." + user).append("user", user).append("db", "$external")
				.append("roles", List.of(new Document("role", "root").append("db", "admin"))));
		expiries.put(channel, jwt.getExpiresAtAsInstant());
		return new Document("ok", 1.0).append("conversationId", 1).append("done", true).append("payload", new BinData(new byte[0]));
	}

	/** As mongod: once the token of the connection's login has expired, commands ask the client to log in again. */
	void checkExpiry(Channel channel, String command) {
		Instant expiry = channel == null ? null : expiries.get(channel);
		if (expiry != null && Instant.now().isAfter(expiry) && !command.startsWith("sasl") && !command.equals("hello")
				&& !command.equals("ismaster")) {
			expiries.remove(channel);
			throw StubBackend.error(391, "ReauthenticationRequired", "Access token expired");
		}
	}

	void logout(Channel channel) {
		expiries.remove(channel);
	}

	/** The signing key, from the identity provider's discovery document and key set (read at each login). */
	private RSAPublicKey key() {
		try {
			org.bson.Document discovery = org.bson.Document.parse(get(issuer + "/.well-known/openid-configuration"));
			org.bson.Document jwk = org.bson.Document.parse(get(discovery.getString("jwks_uri")))
					.getList("keys", org.bson.Document.class).get(0);
			Base64.Decoder decoder = Base64.getUrlDecoder();
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
					new BigInteger(1, decoder.decode(jwk.getString("n"))), new BigInteger(1, decoder.decode(jwk.getString("e")))));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the identity provider's key", e);
		}
	}

	private static String get(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static byte[] bytes(BsonDocument document) {
		RawBsonDocument raw = new RawBsonDocument(document, new BsonDocumentCodec());
		byte[] bytes = new byte[raw.getByteBuffer().remaining()];
		raw.getByteBuffer().get(bytes);
		return bytes;
	}
}
