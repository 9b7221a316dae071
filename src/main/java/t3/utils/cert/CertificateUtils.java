package t3.utils.cert;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.util.Pair;

/**
 * Reads the client certificate of a connection, a PKCS#12 file whose private keys are encrypted with a
 * passphrase, and writes keys and certificates as the PEM text that the MongoDB Shell takes.
 */
public class CertificateUtils {

	/** The private keys and the certificates of the file, decrypted with the passphrase. */
	public static Pair<List, List> readKeysAndCertificates(String clientCertificate, char[] passphrase)
			throws CertificateException {
		List<PrivateKey> keys = new ArrayList<>();
		List<Certificate> certificates = new ArrayList<>();
		try (InputStream in = Files.newInputStream(Paths.get(clientCertificate))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, passphrase);
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					Key key = store.getKey(alias, passphrase);
					if (key instanceof PrivateKey) {
						keys.add((PrivateKey) key);
					}
					Certificate[] chain = store.getCertificateChain(alias);
					if (chain != null) {
						Collections.addAll(certificates, chain);
					}
				} else if (store.getCertificate(alias) != null) {
					certificates.add(store.getCertificate(alias));
				}
			}
		} catch (Exception e) {
			throw new CertificateException("Unable to read the client certificate " + clientCertificate + ": " + e.getMessage(), e);
		}
		return new Pair<List, List>(keys, certificates);
	}

	/** The keys (unencrypted PKCS#8) and then the certificates, as PEM text. */
	public static String toPem(List<PrivateKey> keys, List<Certificate> certificates) throws CertificateException {
		StringBuilder pem = new StringBuilder();
		for (PrivateKey key : keys) {
			append(pem, "PRIVATE KEY", key.getEncoded());
		}
		for (Certificate certificate : certificates) {
			append(pem, "CERTIFICATE", certificate.getEncoded());
		}
		return pem.toString();
	}

	private static void append(StringBuilder pem, String type, byte[] der) {
		pem.append("-----BEGIN ").append(type).append("-----\n")
				.append(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der))
				.append("\n-----END ").append(type).append("-----\n");
	}
}
