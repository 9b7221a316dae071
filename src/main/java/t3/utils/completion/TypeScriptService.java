/*
 * Runs the language service as a node child process, started on first use and started again if it
 * has died. Requests and replies are single JSON lines on stdin and stdout, matched by an integer
 * id. send registers a future under that id before writing the request. A daemon reader thread
 * completes the future when the reply with that id arrives. When the output ends, every request
 * still waiting fails. getCompletions waits a bounded time for its reply, keeps the names that
 * start with the typed prefix, and turns functions and methods into calls.
 */
package t3.utils.completion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.utils.typescript.TypeScriptCancelledException;
import t3.utils.typescript.TypeScriptException;

/**
 * TypeScript's language service, run by node from typescript-service.js beside this class. The
 * node executable is the system property nimbusdesk.node (default "node"), and the typescript
 * package is looked up in nimbusdesk.node.modules (default .tools/node_modules).
 */
public class TypeScriptService {
  /**
   * Upper bound on the wait for one reply in getCompletions.
   */
  private static final long TIMEOUT_SECONDS = 20;

  /**
   * Futures of requests awaiting a reply. Entries are removed by the reader on reply or by
   * failPending. The map is shared by caller threads and the reader thread.
   */
  private final Map<Integer, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  private Process process;
  private PrintWriter writer;
  private boolean disposed;

  public List<CompletionItem> getCompletions(String input, int caret, Future<String> prefix)
      throws TypeScriptException, InterruptedException, ExecutionException {
    // The request is written before the prefix is awaited, so the service can work while the
    // prefix future resolves.
    CompletableFuture<JsonObject> reply = send(input, caret);
    String typed = prefix.get();
    JsonObject result;
    try {
      result = reply.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      throw new TypeScriptException("No answer from the TypeScript service", e);
    } catch (ExecutionException e) {
      // Failures put into the future by failPending, such as the service stopping or a cancel,
      // reach the caller as the TypeScriptException itself.
      if (e.getCause() instanceof TypeScriptException) {
        throw (TypeScriptException) e.getCause();
      }
      throw e;
    }
    if (result.has("error")) {
      throw new TypeScriptException(result.get("error").getAsString());
    }
    List<CompletionItem> items = new ArrayList<>();
    for (JsonElement element : result.getAsJsonArray("items")) {
      String name = element.getAsJsonObject().get("name").getAsString();
      String kind = element.getAsJsonObject().get("kind").getAsString();
      // Matching is case sensitive. An empty prefix keeps every item.
      if (!name.startsWith(typed)) {
        continue;
      }
      // Functions and methods get kind "function", insert text such as "find()", and -1 as the
      // last constructor argument; every other item gets 0 there.
      boolean function = "function".equals(kind) || "method".equals(kind);
      items.add(new CompletionItem(name, function ? "function" : kind, null, null, function ? name + "()" : name,
          new StyledString(name), 0, function ? -1 : 0));
    }
    return items;
  }

  /**
   * Synchronized, so concurrent callers cannot start two processes or interleave request lines on
   * the shared writer.
   */
  private synchronized CompletableFuture<JsonObject> send(String input, int caret) throws TypeScriptException {
    if (disposed) {
      throw new TypeScriptCancelledException();
    }
    if (process == null || !process.isAlive()) {
      start();
    }
    // Ids start at 1 and grow with each request for the life of this service.
    int id = ids.incrementAndGet();
    CompletableFuture<JsonObject> reply = new CompletableFuture<>();
    pending.put(id, reply);
    JsonObject request = new JsonObject();
    request.addProperty("id", id);
    request.addProperty("text", input);
    request.addProperty("offset", caret);
    // The writer does not flush on its own, so without flush the request could sit in the buffer
    // and never reach node.
    writer.println(request);
    writer.flush();
    return reply;
  }

  private void start() throws TypeScriptException {
    // The script is read from the classpath and passed inline with -e. NODE_PATH is made absolute
    // so module lookup does not depend on node's working directory. stderr is discarded.
    try (InputStream script = TypeScriptService.class.getResourceAsStream("typescript-service.js")) {
      ProcessBuilder builder = new ProcessBuilder(System.getProperty("nimbusdesk.node", "node"), "-e",
          IOUtils.toString(script, StandardCharsets.UTF_8));
      builder.environment().put("NODE_PATH",
          new File(System.getProperty("nimbusdesk.node.modules", ".tools/node_modules")).getAbsolutePath());
      builder.redirectError(ProcessBuilder.Redirect.DISCARD);
      process = builder.start();
    } catch (IOException e) {
      throw new TypeScriptException("Can't start the TypeScript service", e);
    }
    writer = new PrintWriter(process.getOutputStream(), false, StandardCharsets.UTF_8);
    // Captured so that the reader thread stays bound to the process it was started for, even after
    // the field points at a newer process.
    Process started = process;
    Thread reader = new Thread(() -> read(started), "typescript-service");
    // Daemon, so a blocked read does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  private void read(Process started) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        JsonObject reply = JsonParser.parseString(line).getAsJsonObject();
        // A reply whose id has no pending future, for instance one already failed by cancel, is
        // dropped.
        CompletableFuture<JsonObject> future = pending.remove(reply.get("id").getAsInt());
        if (future != null) {
          future.complete(reply);
        }
      }
    } catch (IOException | RuntimeException e) {
      Logger.debug(e, "TypeScript service output ended");
    }
    // Reached on end of stream, on a read error, or on a line that is not a JSON object with an
    // id. Each of these fails all requests still waiting.
    failPending(new TypeScriptException("The TypeScript service stopped"));
  }

  private void failPending(TypeScriptException e) {
    // Iterates over a copy of the keys. remove returns null if the reader completed that id
    // meanwhile, and that id is then skipped.
    for (Integer id : new ArrayList<>(pending.keySet())) {
      CompletableFuture<JsonObject> future = pending.remove(id);
      if (future != null) {
        future.completeExceptionally(e);
      }
    }
  }

  /** Ends the requests in progress with TypeScriptCancelledException. */
  public void cancel() {
    failPending(new TypeScriptCancelledException());
  }

  public synchronized void dispose() {
    // Set first, so any later send throws TypeScriptCancelledException instead of starting a new
    // process.
    disposed = true;
    cancel();
    if (process != null) {
      process.destroy();
      process = null;
    }
  }
}
