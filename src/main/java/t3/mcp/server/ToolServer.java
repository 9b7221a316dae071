/*
 * start lists the tool objects with their descriptions; the constructor turns each annotated
 * method into a tool specification through specification, registers them on a synchronous MCP
 * server over the streamable HTTP transport, then serves that transport as a servlet from an
 * embedded Jetty server on the loopback address. The Jetty server is the only state kept, and stop
 * shuts it down.
 */
package t3.mcp.server;

import static t3.mcp.support.JsonSupport.mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.JsonSchema;
import io.modelcontextprotocol.spec.McpSchema.ServerCapabilities;
import io.modelcontextprotocol.spec.McpSchema.Tool;
import t3.mcp.context.McpContext;
import t3.mcp.tools.CollectionStatsTool;
import t3.mcp.tools.ConnectedTabsTool;
import t3.mcp.tools.DatabaseListTool;
import t3.mcp.tools.QueryExplainTool;
import t3.mcp.tools.ToolMethod;
import t3.utils.Diagnostics;

/**
 * The program's MCP server: streamable HTTP at {@code http://127.0.0.1:PORT/mcp}. Each method of a tool marked
 * {@link ToolMethod} is a tool named after its class, with the class's description and an input schema made from
 * its request record; the call's arguments become the record, the returned JSON text the tool's text result, and a
 * thrown error an error result.
 */
public class ToolServer {

	private final Server jetty;

	private ToolServer(int port, Map<Object, String> tools) throws Exception {
		// No idle-session sweeper: its thread is no daemon, outlives stop() and would keep the program from ending.
		HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder()
				.jsonMapper(new JacksonMcpJsonMapper(mapper())).mcpEndpoint("/mcp").sessionSweepInterval(null).build();
		List<SyncToolSpecification> specifications = new ArrayList<>();
		tools.forEach((tool, description) -> {
			// getDeclaredMethods leaves out inherited methods, so only methods declared on the
			// tool's own class become tools.
			for (Method method : tool.getClass().getDeclaredMethods()) {
				if (method.isAnnotationPresent(ToolMethod.class)) {
					specifications.add(specification(tool, method, description));
				}
			}
		});
		// The built server is not stored; building it attaches it to the transport, whose servlet
		// then answers the tool calls, so this comes before Jetty starts. tools(false) tells
		// clients that the tool list sends no change notices.
		McpServer.sync(transport).serverInfo(Diagnostics.getProductName(), "1.0")
				.capabilities(ServerCapabilities.builder().tools(false).build()).tools(specifications).build();
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		// Only the loopback interface is bound, so clients on other machines cannot reach the
		// endpoint.
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(transport), "/*");
		jetty.setHandler(context);
		// Binding happens here: an occupied port throws out of the constructor, so start returns
		// no server.
		jetty.start();
	}

	/**
	 * Starts the server with the four tools on the program's connections, at that port of 127.0.0.1 (0 = a free
	 * one).
	 */
	public static ToolServer start(int port, McpContext context) throws Exception {
		Map<Object, String> tools = new LinkedHashMap<>();
		tools.put(new ConnectedTabsTool(), "Discovers all currently open tabs that have database context: their "
				+ "connection ID, database name and collection name where available. Call it first: the other tools "
				+ "take the connectionId it gives.");
		tools.put(new DatabaseListTool(context), "Lists all accessible databases on a connection with their storage "
				+ "sizes. Optionally fetches collection counts per database, though this adds latency.");
		tools.put(new CollectionStatsTool(context), "Returns detailed statistics for a specific MongoDB collection: "
				+ "document count, data size, storage size, index count, and size details for each index.");
		tools.put(new QueryExplainTool(context), "Executes a MongoDB explain of a find with executionStats verbosity "
				+ "to understand query performance: which indexes were used, documents examined and execution timing. "
				+ "This helps identify performance issues like full collection scans or inefficient index usage. "
				+ "filter, sort and projection are JSON text.");
		return new ToolServer(port, tools);
	}

	public void stop() throws Exception {
		jetty.stop();
	}

	/**
	 * Only the first parameter is used, as the request record, and it must be a record class
	 * because getRecordComponents gives null for any other class.
	 */
	private static SyncToolSpecification specification(Object tool, Method method, String description) {
		method.setAccessible(true);
		Class<?> request = method.getParameterCount() == 0 ? null : method.getParameterTypes()[0];
		Map<String, Object> properties = new LinkedHashMap<>();
		for (RecordComponent component : request == null ? new RecordComponent[0] : request.getRecordComponents()) {
			// Only a boxed Boolean becomes a boolean property and every other type a string, e.g.
			// DatabaseListRequest gives includeCollectionCounts boolean and connectionId string.
			properties.put(component.getName(), Map.of("type", component.getType() == Boolean.class ? "boolean" : "string"));
		}
		// E.g. CollectionStatsTool gives CollectionStats, then Collection_Stats, then
		// collection_stats; QueryExplainTool gives query_explain.
		String name = tool.getClass().getSimpleName().replaceFirst("Tool$", "")
				.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
		// The required list is empty, so a client may leave out any argument; that component then
		// arrives as null.
		Tool spec = Tool.builder().name(name).description(description)
				.inputSchema(new JsonSchema("object", properties, List.of(), null, null, null)).build();
		return new SyncToolSpecification(spec, (exchange, call) -> {
			// Null arguments become an empty map, so every record component is null; the shared
			// mapper drops unknown names.
			try {
				Object[] arguments = request == null ? new Object[0]
						: new Object[] { mapper().convertValue(call.arguments() == null ? Map.of() : call.arguments(), request) };
				// The tool method must return its JSON as a String; any other type fails the cast
				// and comes back as an error result.
				return CallToolResult.builder().addTextContent((String) method.invoke(tool, arguments)).build();
			} catch (InvocationTargetException e) {
				// The tool's own exception is unwrapped so its message, e.g. connectionId is
				// required, reaches the client.
				return error(e.getCause());
			} catch (ReflectiveOperationException | RuntimeException e) {
				return error(e);
			}
		});
	}

	private static CallToolResult error(Throwable error) {
		// String.valueOf turns a null message into the text null.
		return CallToolResult.builder().addTextContent(String.valueOf(error.getMessage())).isError(true).build();
	}
}
