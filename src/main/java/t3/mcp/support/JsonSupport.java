package t3.mcp.support;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper of the MCP tools and their server.
 */
public final class JsonSupport {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JsonSupport() {
	}

	public static ObjectMapper mapper() {
		return MAPPER;
	}
}
