/*
 * Starts a MongoStub server, seeds a collection in test and one in shop, and opens a real mongosh
 * session on test before any test runs. Every test then asks a CompletionProvider for proposals at
 * the caret position marked by '|'. The provider, the shell and the client are shared static state
 * that is created once and torn down once. The last test drives the SWT ContentAssist popup to
 * check that choosing a proposal edits the text.
 */
package t3.utils.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import stubs.mongo.MongoStub;
import t3.exec.ProcessConnector;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ProgressMonitor;
import t3.utils.connman.hosts.ServerAddress;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.shell.MongoShell;
import t3.utils.shell.MongoshConnection;
import t3.utils.shell.ShellCommand;

/**
 * Completion at the caret ('|') in a mongosh session on the database test of the MongoDB stand-in,
 * which also holds the database shop.
 */
public class CompletionProviderTest {
  /**
   * These are shared by every test; they are set in start and released in stop in the reverse
   * order.
   */
  private static MongoStub stub;
  private static MongoClient client;
  private static MongoShell shell;
  private static CompletionProvider provider;

  @BeforeAll
  static void start(@TempDir Path home) throws Exception {
    // The settings file is pointed at the temporary home before the shell or the provider is
    // built, so they read and write there.
    System.setProperty(ShortcutChangeNotifier.FILE_PROPERTY, home.resolve("settings.properties").toString());
    // Port 0 lets the stub choose a free port, and getPort is later used to pass that port to the
    // connection options.
    stub = MongoStub.start(0);
    client = MongoClients.create(stub.getConnectionString());
    // The seeded fields name and address.city are the ones the schema-based proposals below expect
    // to see.
    client.getDatabase("test").getCollection("people")
        .insertOne(new Document("name", "Ada").append("address", new Document("city", "London")));
    client.getDatabase("shop").getCollection("orders").insertOne(new Document("total", 5));
    ConnectionOptions options = new ConnectionOptions();
    options.setName("stub");
    options.setHosts(List.of(new ServerAddress("127.0.0.1", stub.getPort())));
    // The session opens on database test, so that database is the "current" one for db. proposals.
    shell = new MongoshConnection(new ConnectionInfo(options, client), "test", () -> { }, new ProcessConnector(null), null);
    shell.start(new ProgressMonitor() {
      public void beginTask(String name) {
      }

      public void beginSubTask(String name) {
      }

      public void endTask(String name, boolean successful, boolean cancelled) {
      }
    });
    // Defining myCounter in the live session lets variablesOfTheShellSession find it among the
    // proposals.
    shell.executeSafely(new ShellCommand("var myCounter = 1", true, true), null, () -> false, null);
    provider = newProvider();
  }

  @AfterAll
  static void stop() {
    provider.dispose();
    shell.stop(true);
    client.close();
    stub.stop();
  }

  private static CompletionProvider newProvider() {
    CompletionProvider p = new CompletionProvider(shell);
    // Both suppliers are called when proposals are computed, so the schema follows the session's
    // current database rather than the one in use at construction.
    p.setSchemaProvider(new SchemaProvider(shell.getConnection()::getClient, () -> shell.getStatus().getDatabase()));
    return p;
  }

  private static CompletionResult complete(CompletionProvider p, String code) {
    // The marker is removed and its index becomes the caret; for example, "db.|" gives the text
    // "db." with caret 3.
    return p.computeProposals(code.replace("|", ""), code.indexOf('|'));
  }

  private static List<String> texts(String code) {
    return complete(provider, code).getItems().stream().map(CompletionItem::getText).collect(Collectors.toList());
  }

  @Test
  void globalsOfferUseForEachDatabase() {
    assertTrue(texts("u|").containsAll(List.of("use test", "use shop", "show dbs", "ObjectId()")));
    CompletionResult result = complete(provider, "use sh|");
    // The prefix is the whole "use sh", not just "sh", so the chosen proposal replaces the entire
    // command.
    assertTrue(result.getPrefix().equals("use sh") && result.getItems().stream().anyMatch(i -> i.getText().equals("use shop")));
  }

  @Test
  void dbMembersAndCollectionsOfTheCurrentDatabase() {
    List<String> texts = texts("db.|");
    assertTrue(texts.containsAll(List.of("people", "getCollection()", "getSiblingDB()")), texts::toString);
    // orders belongs to shop, so it must not be proposed while the session is on test.
    assertFalse(texts.contains("orders"));
  }

  @Test
  void databasesInGetSiblingDB() {
    CompletionResult result = complete(provider, "db.getSiblingDB(\"|\")");
    // Inside the open quote the proposal replaces the typed text and carries the closing quote, as
    // in shop".
    assertTrue(result.isReplacing());
    assertTrue(result.getItems().stream().map(CompletionItem::getText).collect(Collectors.toList())
        .containsAll(List.of("shop\"", "test\"")));
    assertTrue(texts("db.getSiblingDB('shop').|").contains("orders"));
  }

  @Test
  void collectionAndCursorMethods() {
    assertTrue(texts("db.people.|").containsAll(List.of("find({})", "countDocuments({})", "drop()")));
    List<String> cursor = texts("db.people.find({name: 'Ada'}).limit(1).|");
    // After limit the chain is a cursor, so collection methods such as find are absent.
    assertTrue(cursor.containsAll(List.of("sort({})", "toArray()")) && !cursor.contains("find({})"));
    // An index that names no collection still gets the global proposals.
    assertTrue(texts("db[\"pe\" + \"ople\"].find({|})").contains("ObjectId()"));
  }

  @Test
  void operatorsAndFieldsInQueries() {
    assertTrue(texts("db.people.find({|})").containsAll(List.of("$gt", "$or", "name", "address")));
    // A dotted key inside quotes completes to the full path plus its closing quote.
    assertTrue(texts("db.people.find({\"address.|\"})").contains("address.city\""));
    assertTrue(texts("db.people.aggregate([{|}])").containsAll(List.of("$match", "name")));
    List<String> sort = texts("db.people.find().sort({|})");
    // A sort document offers field names but no query operators.
    assertTrue(sort.contains("name") && !sort.contains("$gt"));
    assertTrue(texts("db.people.find({name: |})").contains("new Date()"));
  }

  @Test
  void variablesOfTheShellSession() {
    assertTrue(texts("myC|").contains("myCounter"));
  }

  @Test
  void typeScriptProposals() {
    assertTrue(texts("var counter = 1;\ncou|").contains("counter"));
    assertTrue(texts("Math.fl|").contains("floor()"));
  }

  @Test
  void nothingInsideComments() {
    // Inside a comment the provider returns null rather than an empty result.
    assertNull(complete(provider, "// db.|"));
    assertNull(complete(provider, "/* db.| */"));
  }

  @Test
  void largeScriptsComplete() {
    // 2000 repeated lines come to about 22,000 characters before the completion point.
    String big = "var x = 1;\n".repeat(2000);
    assertTrue(texts(big + "db.people.|").contains("find({})"));
  }

  @Test
  void cancelAndDisposeDropTypeScript() throws Exception {
    CompletionProvider p = newProvider();
    CompletableFuture<CompletionResult> running = CompletableFuture.supplyAsync(() -> complete(p, "Math.|"));
    Thread.sleep(300);
    p.cancelCompletions();
    CompletionResult cancelled = running.get(5, TimeUnit.SECONDS);
    assertNotNull(cancelled);
    assertFalse(cancelled.getItems().stream().anyMatch(i -> i.getKey().equals("floor")));
    p.dispose();
    CompletionResult afterDispose = complete(p, "Math.fl|");
    assertTrue(afterDispose.getItems().isEmpty());
  }

  @Test
  void choosingAProposalInsertsIt() throws InterruptedException {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    StyledText editor = new StyledText(shell, SWT.MULTI);
    // A fresh provider is used so that disposing the widgets leaves the shared provider untouched.
    ContentAssist assist = new ContentAssist(editor, newProvider());
    // The first proposal for "db." is the collection people, and applying it gives "db.people".
    assertEquals("db.people", chooseFirst(display, assist, editor, "db.|"));
    // The typed prefix na is replaced by the field name, leaving the surrounding braces and quotes
    // unchanged.
    assertEquals("db.getCollection(\"people\").find({name})", chooseFirst(display, assist, editor,
        "db.getCollection(\"people\").find({na|})"));
    shell.dispose();
  }

  /**
   * Pumps SWT events for up to 20 seconds until the popup opens, sleeping 10 ms when the queue is
   * empty. It then applies the selected proposal even if the popup never opened and returns the
   * editor text.
   */
  private static String chooseFirst(Display display, ContentAssist assist, StyledText editor, String code)
      throws InterruptedException {
    editor.setText(code.replace("|", ""));
    editor.setCaretOffset(code.indexOf('|'));
    assist.show();
    long until = System.currentTimeMillis() + 20_000;
    while (!assist.isOpen() && System.currentTimeMillis() < until) {
      if (!display.readAndDispatch()) {
        Thread.sleep(10);
      }
    }
    assist.apply();
    return editor.getText();
  }
}
