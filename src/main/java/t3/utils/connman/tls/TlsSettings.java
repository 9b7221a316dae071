package t3.utils.connman.tls;

/**
 * TLS protocol versions a connection can ask for.
 */
public class TlsSettings {

	public enum TlsVersion {
		TLS_1_2("TLSv1.2"), TLS_1_3("TLSv1.3");

		private final String protocol;

		TlsVersion(String protocol) {
			this.protocol = protocol;
		}

		public String getProtocol() {
			return protocol;
		}

		/**
		 * The version for a protocol name such as "TLSv1.3", or null when there is none.
		 */
		public static TlsVersion fromProtocol(String protocol) {
			for (TlsVersion version : values()) {
				if (version.protocol.equals(protocol)) {
					return version;
				}
			}
			return null;
		}
	}
}
