package t3.utils.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import stubs.mongo.MongoStub;

/**
 * Completion at the caret ('|') against the MongoDB stand-in with the databases test and shop.
 */
public class CompletionProviderTest {
  private static MongoStub stub;
  private static MongoClient client;
  private static CompletionProvider provider;

  @BeforeAll
  static void start() {
    stub = MongoStub.start(0);
    client = MongoClients.create(stub.getConnectionString());
    client.getDatabase("test").getCollection("people")
        .insertOne(new Document("name", "Ada").append("address", new Document("city", "London")));
    client.getDatabase("shop").getCollection("orders").insertOne(new Document("total", 5));
    provider = newProvider();
  }

  @AfterAll
  static void stop() {
    provider.dispose();
    client.close();
    stub.stop();
  }

  private static CompletionProvider newProvider() {
    CompletionProvider p = new CompletionProvider();
    p.setSchemaProvider(new SchemaProvider(client, () -> "test"));
    return p;
  }

  private static CompletionResult complete(CompletionProvider p, String code) {
    return p.computeProposals(code.replace("|", ""), code.indexOf('|'));
  }

  private static List<String> texts(String code) {
    return complete(provider, code).getItems().stream().map(CompletionItem::getText).collect(Collectors.toList());
  }

  @Test
  void globalsOfferUseForEachDatabase() {
    assertTrue(texts("u|").containsAll(List.of("use test", "use shop", "show dbs", "ObjectId()")));
    CompletionResult result = complete(provider, "use sh|");
    assertTrue(result.getPrefix().equals("use sh") && result.getItems().stream().anyMatch(i -> i.getText().equals("use shop")));
  }

  @Test
  void dbMembersAndCollectionsOfTheCurrentDatabase() {
    List<String> texts = texts("db.|");
    assertTrue(texts.containsAll(List.of("people", "getCollection()", "getSiblingDB()")), texts::toString);
    assertFalse(texts.contains("orders"));
  }

  @Test
  void databasesInGetSiblingDB() {
    CompletionResult result = complete(provider, "db.getSiblingDB(\"|\")");
    assertTrue(result.isReplacing());
    assertTrue(result.getItems().stream().map(CompletionItem::getText).collect(Collectors.toList())
        .containsAll(List.of("shop\"", "test\"")));
    assertTrue(texts("db.getSiblingDB('shop').|").contains("orders"));
  }

  @Test
  void collectionAndCursorMethods() {
    assertTrue(texts("db.people.|").containsAll(List.of("find({})", "countDocuments({})", "drop()")));
    List<String> cursor = texts("db.people.find({name: 'Ada'}).limit(1).|");
    assertTrue(cursor.containsAll(List.of("sort({})", "toArray()")) && !cursor.contains("find({})"));
  }

  @Test
  void operatorsAndFieldsInQueries() {
    assertTrue(texts("db.people.find({|})").containsAll(List.of("$gt", "$or", "name", "address")));
    assertTrue(texts("db.people.find({\"address.|\"})").contains("address.city\""));
    assertTrue(texts("db.people.aggregate([{|}])").containsAll(List.of("$match", "name")));
    List<String> sort = texts("db.people.find().sort({|})");
    assertTrue(sort.contains("name") && !sort.contains("$gt"));
    assertTrue(texts("db.people.find({name: |})").contains("new Date()"));
  }

  @Test
  void typeScriptProposals() {
    assertTrue(texts("var counter = 1;\ncou|").contains("counter"));
    assertTrue(texts("Math.fl|").contains("floor()"));
  }

  @Test
  void nothingInsideComments() {
    assertNull(complete(provider, "// db.|"));
    assertNull(complete(provider, "/* db.| */"));
  }

  @Test
  void largeScriptsComplete() {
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
    ContentAssist assist = new ContentAssist(editor, newProvider());
    editor.setText("db.getCollection(\"people\").find({na})");
    editor.setCaretOffset(editor.getText().indexOf("na") + 2);
    assist.show();
    long until = System.currentTimeMillis() + 20_000;
    while (!assist.isOpen() && System.currentTimeMillis() < until) {
      if (!display.readAndDispatch()) {
        Thread.sleep(10);
      }
    }
    assertEquals("name", assist.getShownItems().get(0).getText());
    assist.apply();
    assertEquals("db.getCollection(\"people\").find({name})", editor.getText());
    shell.dispose();
  }
}
