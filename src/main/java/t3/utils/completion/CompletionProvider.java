/*
 * Computes code completion proposals for a shell script at a caret offset by combining proposals
 * from an ANTLR parse of the input with proposals from a TypeScript service. A request flows from
 * computeProposals to resolveProposals and then to parseForCompletion, which picks global, member
 * (collection, database, operator, field) or identifier proposals depending on what sits at the
 * caret; TypeScript proposals are kept only when the parse found a component. Inputs over 20,000
 * characters are parsed on a background task while TypeScript runs, and the parsed prefix reaches
 * TypeScript through a future. resolveNode turns an AST path into a chain of ScopeNodes tagged
 * with types such as "database", "collection" or "query-cursor", and those tags steer which
 * CompletionDefs apply. CompletionDefs become CompletionItems through createItemWithRewriter,
 * where ItemRewriter lambdas quote, prefix or rewrite the inserted text, after shell-flavor and
 * version filtering chosen by the connection's class.
 */
package t3.utils.completion;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.Token;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.utils.BackgroundTasks;
import t3.utils.CompletionDef;
import t3.utils.Diagnostics;
import t3.utils.ShellFlavor;
import t3.utils.TempFiles;
import t3.utils.connman.filter.ConnectionFilter;
import t3.utils.shell.grammar.antlr.ShellLexer;
import t3.utils.shell.grammar.antlr.ShellParser;
import t3.utils.shell.grammar.antlr.ShellParser.CallContext;
import t3.utils.shell.grammar.antlr.ShellParser.IndexContext;
import t3.utils.shell.MongoShell;
import t3.utils.shell.MongoShellSession;
import t3.utils.shell.MongoshConnection;
import t3.dataman.gui.StyledStrings;
import t3.utils.typescript.TypeScriptCancelledException;
import t3.utils.typescript.TypeScriptException;

/**
 * Subclasses can override the populateMap and populateFieldMap hooks to add schema entries; the
 * base class leaves both maps as they are.
 */
public class CompletionProvider {
  private SchemaProvider schemaProvider;
  /**
   * May be null; then the environment is empty and filterForShell returns definitions unfiltered.
   */
  private MongoShell connection;
  /**
   * Version filter for shell and server compatibility; when null, filterByFlavor checks only the
   * shell flavor.
   */
  private ConnectionFilter itemFilter;
  /**
   * Set to null by dispose; every use checks for null first.
   */
  private TypeScriptService typeScriptService;
  /**
   * Called again on each global expansion and each known-token check, so its list is rebuilt each
   * time.
   */
  private Supplier<List<CompletionDef>> extraItemsSupplier;
  /**
   * Latest background parse for large inputs; starts as an unset future so the field is never
   * null.
   */
  private ListenableFuture<ParseResult> pendingCompletion;

  public CompletionProvider() {
    // Without a connection there is no environment and no item filter.
    this(null);
  }

  public CompletionProvider(MongoShell connection) {
    this.connection = connection;
    this.typeScriptService = new TypeScriptService();
    this.pendingCompletion = SettableFuture.create();
    this.extraItemsSupplier = null;

    // The connection's server monitor also serves as the item filter; no connection means no
    // filter.
    itemFilter = connection != null ? connection.getServerMonitor(): null;
  }

  public ConnectionFilter getItemFilter() {
    return itemFilter;
  }

  public void setItemFilter(ConnectionFilter filter) {
    itemFilter = filter;
  }

  public void setConnection(MongoShell connection) {
    this.connection = connection;
  }

  public SchemaProvider getSchemaProvider() {
    return schemaProvider;
  }

  public void setSchemaProvider(SchemaProvider schemaProvider) {
    this.schemaProvider = schemaProvider;
  }

  public void setExtraItemsSupplier(Supplier<List<CompletionDef>> extraItemsSupplier) {
    this.extraItemsSupplier = extraItemsSupplier;
  }

  public void dispose() {
    // Repeated calls do nothing; afterwards TypeScript proposals come back as empty lists.
    if (typeScriptService != null) {
      typeScriptService.dispose();
      typeScriptService = null;
    }
  }

  /**
   * Returns null when the request is cancelled, when resolving fails, or when the parser found no
   * component; failures are logged and, with diagnostics enabled, the input is dumped to temp
   * files.
   */
  public CompletionResult computeProposals(String input, int offset) {
    CompletionResult completionResult = null;

    try {
      completionResult = resolveProposals(input, offset);
    } catch (InterruptedException e) {
      Logger.debug(e, "computeCompletionProposals task was cancelled");
    } catch (CancellationException e) {
      Logger.debug(e, "computeCompletionProposals task was cancelled");
    } catch (Exception e) {
      Logger.error(e, "Exception while getting MongoDB custom completion proposals");
      logCompletionException(input, offset, e);
    }

    return completionResult;
  }

  /**
   * Parses the whole input and builds items from the grammar alone; the result carries whether
   * TypeScript proposals should be merged, the typed prefix, the parse context and the component
   * at the caret.
   */
  public ParseResult parseForCompletion(String input, int offset) {
    List<CompletionItem> items = new ArrayList();
    boolean includeTypeScript = false;
    long timeMs = System.currentTimeMillis();
    ShellLexer lexer = new ShellLexer(CharStreams.fromString(input));
    // Partial scripts are usually invalid, so the console listeners are removed to keep syntax
    // errors off standard error.
    lexer.removeErrorListener(ConsoleErrorListener.INSTANCE);
    CommonTokenStream stream = new CommonTokenStream(lexer);
    ShellParser parser = new ShellParser(stream);
    parser.removeErrorListener(ConsoleErrorListener.INSTANCE);

    ParseContext context = ParseContext.create(parser.program(), stream, offset);
    // Without a connection, lookups on the environment find nothing.
    Map<String, List<CompletionDef>> environment = Collections.emptyMap();

    if (connection != null) {
      environment = connection.getEnvironment();
    }

    AstNode component = context.getComponent();
    String componentVal = "null";
    if (component != null) {
      // Only used for the log line below; a path a, b, c logs as "a.b.c".
      componentVal = component.getPath().stream().map(Object::toString).collect(Collectors.joining("."));
    }
    Logger.info("component: " + componentVal);
    
    TokenKind kind = context.getTokenKind();

    // Inside a comment no proposals are made: items stay empty and includeTypeScript stays false.
    if (kind != TokenKind.SingleLineComment && kind != TokenKind.MultiLineComment) {
      Token token = context.getStartToken();
      // The caret is on a keyword from the globals or the extra items, so the typed prefix is
      // matched against the global list rather than member scopes.
      if (token != null && isKnownToken(token)) {
        // Still completing on a symbol already known to us, get all the global proposals
        int prefixLength = offset - token.getStartIndex();
        String name = stream.getText(token, context.getStopToken()).substring(0, prefixLength);
        // With the caret at the token start the name is empty and no globals are added, yet the
        // component is still replaced below.
        if (!name.isEmpty()) {
          addGlobalProposals(items);
        }
        // The component becomes a plain identifier for the typed text, so prefix and replacement
        // come from it; includeTypeScript stays false on this path.
        component = IdentifierNode.create(name, token.getStartIndex());
      } else if (component != null) {
        // TypeScript proposals are wanted whenever a component exists, even one that is not
        // completable.
        includeTypeScript = true;
        if (component.isCompletable()) {
          MemberContext memberContext = context.getMemberContext();
          if (memberContext != null) {
            addMemberProposals(component, memberContext, environment, kind, items);
          }
          // Identifier proposals only apply in plain code, not inside string literals.
          if (kind == TokenKind.Code) {
            addIdentifierProposals(component, offset, memberContext, environment, items);
          }
        }
      }
    }
    Logger.info("Parser completion proposals took " + (System.currentTimeMillis() - timeMs) + "ms");

    // With no component the prefix is empty.
    return new ParseResult(includeTypeScript, component != null ? component.getPrefix(offset) : "", context,
        component, items);
  }
  
  /**
   * Runs the parser and TypeScript, merges their items and decides whether the result replaces the
   * typed name or inserts at the caret.
   */
  private CompletionResult resolveProposals(String input, int offset) throws ExecutionException, InterruptedException {
    List<CompletionItem> completionItems;
    ParseResult parseResult;
    // Carries the parser's prefix to the TypeScript service; it is completed either after the
    // synchronous parse or by the background callback.
    SettableFuture<String> typeScriptPrefixFuture = SettableFuture.create();

    if (input.length() > 20_000) {
      // Parse large inputs in the background while TypeScript computes its proposals
      pendingCompletion = BackgroundTasks.submit(() -> parseForCompletion(input, offset),
          "Compute javaScript completion proposals");

      // On success the prefix is published; on failure the exception is passed on and TypeScript
      // is cancelled so this thread does not wait on a result that will be thrown away.
      BackgroundTasks.addCallback(pendingCompletion,
          res -> typeScriptPrefixFuture.set(res.prefix),
          t -> {
            typeScriptPrefixFuture.setException(t);
            // quickly cancel the TypeScript computation, no need to continue.
            cancelCompletions();
          });

      // Runs on the calling thread while the parse proceeds in the background.
      List<CompletionItem> typeScriptItems = getTypeScriptProposals(input, offset, typeScriptPrefixFuture);
      // Blocks until the parse ends; a failed parse surfaces as ExecutionException, which
      // computeProposals logs.
      parseResult = pendingCompletion.get();
      completionItems = parseResult.items;

      // TypeScript items were computed anyway, but are dropped when the parser found no component.
      if (parseResult.includeTypeScript) {
        completionItems.addAll(typeScriptItems);
      }
    } else {
      parseResult = parseForCompletion(input, offset);
      // The prefix is ready before TypeScript is asked, unlike the background path.
      typeScriptPrefixFuture.set(parseResult.prefix);
      completionItems = parseResult.items;

      if (parseResult.includeTypeScript) {
        // The parser found a component, add the TypeScript proposals as well.
        completionItems.addAll(getTypeScriptProposals(input, offset, typeScriptPrefixFuture));
      }
    }
    AstNode component = parseResult.component;

    if (component == null) {
      // Even items gathered on the large-input path are discarded when there is no component.
      return null;
    } else {
      // With the component at 4 named "find", offset 8 gives 4 + 4 >= 8, so the result replaces
      // "find"; at offset 9 the caret is past the name and items are inserted there with empty
      // prefix and name.
      if (component.getStart() + component.getName().length() >= offset) {
        return new CompletionResult(parseResult.prefix, component.getName(),
            parseResult.context.isReplacing(), offset, completionItems);
      } else {
        return new CompletionResult("", "", false, offset, completionItems);
      }
    }
  }

  public void cancelCompletions() {
    if (typeScriptService != null) {
      typeScriptService.cancel();
    }
  }

  /**
   * Adds every global definition plus extra items, expanding each "<database-name>" placeholder
   * into one item per known database.
   */
  private void addGlobalProposals(List<CompletionItem> completionItems) {
    SchemaProvider schemaProvider = getSchemaProvider();
    List<CompletionDef> dbItems = new ArrayList();

    // A blank entry goes first so each placeholder also gets a generic variant: "x
    // <database-name>" yields "x " next to "x admin" and so on.
    dbItems.add(new CompletionDef("", "database"));
    dbItems.addAll(schemaProvider.getDatabases());

    // The constant globals are copied so supplier items can be appended without changing the
    // shared list.
    List<CompletionDef> rawItems = new LinkedList(CompletionData.GLOBALS);
    if (extraItemsSupplier != null) {
      rawItems.addAll(extraItemsSupplier.get());
    }
    List<CompletionItem> newItems = new ArrayList();

    for (CompletionDef def: rawItems) {
      String name = def.getName();
      String type = def.getType();
      String signature = def.getSignature();
      String snippet = def.getSnippet();
      String desc = def.getDescription();

      // Expand keywords oriented around the 'database' type
      if (name.contains("<database-name>") && !dbItems.isEmpty()) {
        newItems.addAll(
            dbItems.stream().map(dbDef -> {
              String dbName = dbDef.getName();
              StyledString dbStyledStr = dbDef.getStyledLabel();
              String newName = name.replace("<database-name>", dbName);
              // The label puts the database's styled label where the placeholder was, so its
              // styling is kept.
              StyledString newLabel = StyledStrings.replace(name, "<database-name>", dbStyledStr);
              // The definition's own description wins; the database's description is used only
              // when the definition has none.
              String newDesc = desc != null ? desc : dbDef.getDescription();

              return createItemWithLabel(newName, type, signature, snippet, newDesc, newLabel);
            }).toList()
        );
      } else {
        newItems.add(createSimpleItem(name, type, signature, snippet, desc));
      }
    }

    completionItems.addAll(newItems);
  }
  
  /**
   * Resolves the target of a member access into a scope chain and picks proposals by access kind
   * (index or call) and by the types tagged on the node before the call.
   */
  private void addMemberProposals(AstNode component, MemberContext memberContext,
      Map<String, List<CompletionDef>> environment, TokenKind tokenKind,
      List<CompletionItem> modelSpecificItems) {
    // Invoke a property on the database
    // Something like db.Account.[find, aggregate, ...]
    AstNode object = memberContext.getTarget();
    ScopeNode node = resolveNode(object, schemaProvider, environment);
    // A part without a name, such as db[1], leaves nothing to resolve members on.
    if (node == null) {
      // resolveNode also returns null when any path entry has a null name.
      return;
    }

    // Handle db[<collection>] and friends
    if (memberContext.getAccessKind() == AccessKind.IndexAccess) {
      if (node.getTypes().contains("database")) {
        // Inside db[...] only the database's collection names apply.
        addCollectionProposals(component, node, tokenKind, modelSpecificItems);
      }
    } else if (memberContext.getAccessKind() == AccessKind.FunctionCall) {
      // db.getCollection(),
      // db.getSiblingDB()
      // db1.Account.find().sort()
      ScopeNode previous = node.getPrevious();
      String name = object.getName();

      if (previous != null && previous.getTypes().contains("database")) {
        if ("getCollection".equals(name)) {
          addCollectionProposals(component, previous, tokenKind, modelSpecificItems);
        } else if ("getSiblingDB".equals(name) || "getSisterDB".equals(name)) {
          addSiblingDbProposals(component, previous, tokenKind, modelSpecificItems);
        }
      } else if (previous != null && previous.getTypes().contains("collection")) {
        // Handle top level find() and aggregate() arguments object properties
        List<AstNode> args = memberContext.getArguments();

        // Inside a collection method's arguments: at an object key, operators plus schema entries
        // from lookupMemberMap and populateMap; at a field position, hashtags plus entries from
        // populateFieldMap.
        if (ObjectLiteralUtils.isElementObjectLiteralKey(args)) {
          addOperatorProposals(component, previous, modelSpecificItems);
          addNodeProposals(component, previous, tokenKind, modelSpecificItems);
        } else if (ObjectLiteralUtils.isElementObjectLiteralField(args)) {
          addHashtagProposals(component, tokenKind, modelSpecificItems);
          addFieldProposals(component, previous, tokenKind, modelSpecificItems);
        }
      } else if (previous != null && previous.getTypes().contains("query-cursor") && "sort".equals(name)) {
        // Backtrack to the collection behind the query cursor
        // Like: coll.find().sort(...)
        ScopeNode collectionScopeNode = null;
        ScopeNode cur = previous;

        // For db.Account.find().sort( with find tagged "query-cursor", the walk passes find,
        // records Account as "collection", then stops at db, which is neither tag.
        while (cur.getPrevious() != null) {
          cur = cur.getPrevious();
          Set<String> types = cur.getTypes();

          if (types.contains("collection")) {
            collectionScopeNode = cur;
          } else if (!types.contains("query-cursor")) {
            break;
          }
        }

        if (collectionScopeNode != null) {
          // Sort only takes proposals at a key position of the object literal.
          if (ObjectLiteralUtils.isElementObjectLiteralKey(memberContext.getArguments())) {
            addNodeProposals(component, collectionScopeNode, tokenKind, modelSpecificItems);
          }
        }
      }
    }
  }

  /**
   * Looks up the map by the dotted path of the component's parent, so for a component under a.b
   * the key is "a.b" and at top level it is "".
   */
  private void addSchemaProposals(Map<String,List<CompletionDef>> map,
      AstNode component,
      TokenKind tokenKind,
      List<CompletionItem> modelSpecificItems,
      boolean escapeNames) {
    String fullId = "";

    AstNode baseNode = component.getParent();
    if (baseNode != null) {
      fullId = baseNode.getPath().stream().map(AstNode::getName).
          collect(Collectors.joining("."));
    }
    List<CompletionDef> itemDefs = map.get(fullId);

    if (itemDefs != null) {
      // Top-level entries stay bare when they are identifiers; nested entries, or any entry when
      // escapeNames is set, are prefixed with the parent path and quoted, so item c under a.b
      // becomes "a.b.c" in quotes in code.
      if (fullId.isEmpty() && !escapeNames) {
        modelSpecificItems.addAll(mapItems(itemDefs, unquotedRewriter(tokenKind)));
  		} else {
  			modelSpecificItems.addAll(mapItems(itemDefs,
  			    prefixRewriter(component, true).andThen(quoteRewriter(tokenKind))));
  		}
    }
  }
  
  private void addNodeProposals(AstNode component, ScopeNode nodeScope,
      TokenKind tokenKind, List<CompletionItem> modelSpecificItems) {
    // Schema entries come first, then the populateMap hook may add to or change the map before
    // lookup.
    Map<String,List<CompletionDef>> map = lookupMemberMap(nodeScope, schemaProvider);
    populateMap(map, component, nodeScope, tokenKind);
    addSchemaProposals(map, component, tokenKind, modelSpecificItems, false);
  }

  private void addFieldProposals(AstNode component, ScopeNode nodeScope,
      TokenKind tokenKind, List<CompletionItem> modelSpecificItems) {
    // Starts empty, so only populateFieldMap supplies field entries; the base class contributes
    // none.
    Map<String, List<CompletionDef>> map = new HashMap<>();
    populateFieldMap(map, component, nodeScope, tokenKind);
  	// escapeNames forces quoting even for top-level identifiers.
  	addSchemaProposals(map, component, tokenKind, modelSpecificItems, true);
  }

  /**
   * Ignores the node and returns every known database.
   */
  private List<CompletionDef> getRootItems(ScopeNode node) {
    return schemaProvider.getDatabases();
  }

  private List<CompletionDef> getNodeItems(ScopeNode node) {
    return lookupItems(node, getSchemaProvider());
  }
  
  /**
   * Returns the collections of a database node, found by binding or by the name passed to
   * getSiblingDB or getSisterDB; null for any other node, which callers check.
   */
  private static List<CompletionDef> lookupItems(ScopeNode node, SchemaProvider schemaProvider) {
    List<CompletionDef> results = null;

    if (node.getTypes().contains("database")) {
      if (node.hasBinding()) {
        results = schemaProvider.getCollectionsByBinding(node.getBinding());
      } else if (node.getKind() == NodeKind.DatabaseGetSiblingOrSisterDB) {
        results = schemaProvider.getCollectionsByDatabase(node.getName());
      }
    }

    return results;
  }
  
  /**
   * Returns the field map for a collection node, found by its own binding or by its name under a
   * bound or sibling database; never null.
   */
  private static Map<String,List<CompletionDef>> lookupMemberMap(ScopeNode node,
      SchemaProvider schemaProvider) {
    Map<String,List<CompletionDef>> results = Collections.emptyMap();

    if (schemaProvider != null) {
      // Marks the schema as requested before the lookups below.
      schemaProvider.setSchemaRequested(true);
    }

    // Dereference types to properties based on the last node.  Something like Account.find
    if (node.hasBinding()) {
      results = SchemaProvider.toFieldMap(
          schemaProvider.getFieldsByBinding(node.getBinding()));
    } else if (node.getKind() != NodeKind.Expression) {
      String name = node.getName();
      ScopeNode previousNode = node.getPrevious();

      // Something like Connection.Account.[map, toList]
      if (previousNode.getTypes().contains("database")) {
        if (previousNode.hasBinding()) {
          results = SchemaProvider.toFieldMap(
              schemaProvider.getCollectionFieldsByBinding(previousNode.getBinding(), name));
        } else if (previousNode.getKind() == NodeKind.DatabaseGetSiblingOrSisterDB) {
          // db1.Account.[find|aggregate|map|toList|...]
          results = SchemaProvider.toFieldMap(
              schemaProvider.getCollectionFieldsByDatabase(previousNode.getName(), name));
        }
      }
    }

    // Guards against the provider handing back null.
    return results == null ? Collections.emptyMap() : results;
  }

  /**
   * Hook for subclasses to add entries keyed by dotted parent path, as read by addSchemaProposals.
   */
  protected void populateMap(Map<String, List<CompletionDef>> map, AstNode component,
      ScopeNode nodeScope, TokenKind tokenKind) {
    // Do nothing at this level
  }

  /**
   * Hook for subclasses to fill field-position entries; without an override no field proposals
   * appear.
   */
  protected void populateFieldMap(Map<String, List<CompletionDef>> map, AstNode component,
      ScopeNode nodeScope, TokenKind tokenKind) {
    // Do nothing at this level
  }

  /**
   * Operators are filtered with generic version filters against the provider's "db" version filter
   * rather than the item filter.
   */
  private void addOperatorProposals(AstNode component, ScopeNode collectionNode,  List<CompletionItem> modelSpecificItems) {
    // Get operators for the top level node like db1.Account.find({<operator>: ...})
    if (component.acceptsProposals()) {
      List<CompletionDef> defs = convertForShell(
          CompletionData.MEMBERS.get("operators"),
          schemaProvider.getVersionFilter("db"));
      modelSpecificItems.addAll(toItems(defs));
    }
  }

  /**
   * Hashtags are not filtered by shell or version and apply only in plain code.
   */
  private void addHashtagProposals(AstNode component, TokenKind tokenKind,  List<CompletionItem> modelSpecificItems) {
    ImmutableList<CompletionDef> hashtagDefs = CompletionData.MEMBERS.get("hashtags");
    // Add hash tags to free floating identifiers
    if (tokenKind == TokenKind.Code && component.acceptsProposals()) {
      modelSpecificItems.addAll(toItems(hashtagDefs));
    }
  }

  /**
   * Database names replace the whole expression from its head, without a path prefix, and are
   * quoted for the token kind.
   */
  private void addSiblingDbProposals(AstNode component, ScopeNode databaseNode,  TokenKind tokenKind,  List<CompletionItem> modelSpecificItems) {
    // Add database proposals after db.getSiblingDB() or db.getSisterDB()
    if (component.acceptsProposals()) {
      List<CompletionDef> defs = getRootItems(databaseNode);
      if (defs != null) {
        modelSpecificItems.addAll(mapItems(defs, prefixRewriter(component, false)
            .andThen(quoteRewriter(tokenKind))));
      }
    }
  }

  /**
   * Lists a database node's collections, rewriting names that are not plain identifiers into
   * getCollection calls.
   */
  private void addNodeItems(ScopeNode currentNode, List<CompletionItem> modelSpecificItems) {
    // Add collection proposals for a database node
    List<CompletionDef> defs = getNodeItems(currentNode);
    if (defs != null) {
      modelSpecificItems.addAll(mapItems(defs, collectionNameRewriter()));
    }
  }

  /**
   * The replacement starts at the head of the expression and the name is quoted to suit the token
   * kind.
   */
  private void addCollectionProposals(AstNode component, ScopeNode node, TokenKind tokenKind, List<CompletionItem> modelSpecificItems) {
    // Add collection proposals after db.getCollection() and the array index operator on the database "db1["
    if (component.acceptsProposals()) {
      List<CompletionDef> defs = getNodeItems(node);
      if (defs != null) {
        modelSpecificItems.addAll(mapItems(defs, prefixRewriter(component, false).andThen(quoteRewriter(tokenKind))));
      }
    }
  }

  /**
   * Adds globals for bare identifiers, shell globals always, and then the members known for the
   * scope before the component.
   */
  private void addIdentifierProposals(AstNode component, int offset, MemberContext memberContext,
      Map<String, List<CompletionDef>> environment, List<CompletionItem> modelSpecificItems) {
    // Add globals to free floating identifiers
    if (component.acceptsProposals()) {
      if (memberContext == null) {
        addGlobalProposals(modelSpecificItems);
      }

      ConnectionFilter shellFilter = getItemFilter();
      List<CompletionDef> shellItems = filterForShell(CompletionData.SHELL_GLOBALS, shellFilter);
      List<CompletionItem> leafItems = toItems(shellItems);

      // Shell globals are marked global so they can be told apart from scope members.
      leafItems.forEach(i -> i.setGlobal(true));
      modelSpecificItems.addAll(leafItems);
    }

    ScopeNode pathNode = null;

    // Resolve the scope if the select value ends at the caret
    if (component.getStart() + component.getName().length() >= offset) {
      pathNode = resolveNode(component.getParent(), schemaProvider, environment);
    }
    Map<String, List<CompletionDef>> envCopy = new HashMap(environment);

    // Handle Identifier referenced by variable or function
    String pathId = ScopeNode.pathOf(pathNode);

    List<CompletionDef> environmentDefs = envCopy.get(pathId);
    List<CompletionDef> globalDefs = CompletionData.MEMBERS.get(pathId);

    // A database scope lists its collections in addition to any members found below.
    if (pathNode != null && pathNode.getTypes().contains("database")) {
      addNodeItems(pathNode, modelSpecificItems);
    }


    // Members from the environment or the shared data win; only when neither knows the path are
    // members listed by the scope's type tags.
    if (environmentDefs != null || globalDefs != null) {
      mergeAndAddProposals(environmentDefs, globalDefs, modelSpecificItems);
    } else if (pathNode != null) {
      addKeywordProposals(pathNode.getTypes(), modelSpecificItems);
    }
  }

  /**
   * Environment entries come first; when both lists exist, global entries replace environment
   * entries with the same name and global-only entries are dropped, so env [find, custom] with
   * global [find', count] gives [find', custom].
   */
  private void mergeAndAddProposals(List<CompletionDef> environmentDefs, List<CompletionDef> globalDefs, List<CompletionItem> modelSpecificItems) {
    List<CompletionDef> completionDefs = new ArrayList<>();

    if (environmentDefs != null) {
      completionDefs.addAll(environmentDefs);
    }

    if (globalDefs != null) {
      if (environmentDefs == null) {
        completionDefs.addAll(globalDefs);
      } else {
        completionDefs = mergeItemLists(completionDefs, globalDefs);
      }
    }

    // Filtering runs after merging, so replaced entries are checked with their new versions.
    completionDefs = filterForShell(completionDefs, getItemFilter());

    modelSpecificItems.addAll(mapItems(completionDefs, collectionNameRewriter()));
  }

  /**
   * A node can carry several type tags, so members of every known tag are added, duplicates
   * included.
   */
  private void addKeywordProposals(Set<String> pathNodeTypes,  List<CompletionItem> modelSpecificItems) {
    // Add the members known for each of the node's types
    for (String type: pathNodeTypes) {
      if (CompletionData.MEMBERS.containsKey(type)) {
        modelSpecificItems.addAll(toItems(filterForShell(CompletionData.MEMBERS.get(type), getItemFilter())));
      }
    }
  }

  /**
   * Filters by flavor only for the two known shell connections; any other connection still gets
   * the generic version checks with no flavor check.
   */
  private List<CompletionDef> convertForShell(
      ImmutableList<CompletionDef> list,
      ConnectionFilter filter) {

    // Other connection types are not filtered by shell flavor
    ShellFlavor flavor = null;
    if (connection instanceof MongoshConnection) {
      flavor = ShellFlavor.MONGOSH;
    } else if (connection instanceof MongoShellSession) {
      flavor = ShellFlavor.MONGO;
    }

    return filterByFlavor(list, filter, flavor,
        (def) -> def.getShellVersions().getGeneric(),
        (def) -> def.getServerVersions().getGeneric());
  }

  /**
   * Uses the flavor-specific version filters of each definition; other connection types, including
   * none, leave the list untouched.
   */
  private List<CompletionDef> filterForShell(List<CompletionDef> defs, ConnectionFilter filter) {
    //
    // Filter completion items based on the shells and versions (cluster and mongosh) they
    // are compatible with in addition to the active connection.
    //
    if (connection instanceof MongoshConnection) {
      return filterByFlavor(
          defs, filter, ShellFlavor.MONGOSH,
          (def) -> def.getShellVersions().getMongosh(),
          (def) -> def.getServerVersions().getMongosh());
    } else if (connection instanceof MongoShellSession) {
      return filterByFlavor(
          defs, filter, ShellFlavor.MONGO,
          (def) -> def.getShellVersions().getMongo(),
          (def) -> def.getServerVersions().getMongo());
    } else {
      return defs;
    }
  }

  /**
   * Drops a definition when its flavor is unsupported or when a filter is given and either its
   * shell or its server version filter fails; a definition with no version info passes, so with
   * filter null only the flavor check applies.
   */
  private List<CompletionDef> filterByFlavor(
      List<CompletionDef> defs,
      ConnectionFilter filter,
      ShellFlavor flavor,
      Function<CompletionDef, ConnectionFilter> shellFilterOf,
      Function<CompletionDef, ConnectionFilter> serverFilterOf) {
    List<CompletionDef> results = new ArrayList<>();

    for (CompletionDef def: defs) {
      if (flavor != null && !def.supports(flavor)) continue;

      ConnectionFilter shellFilter = null;
      ConnectionFilter serverFilter = null;

      if (def.getShellVersions() != null) {
        shellFilter = shellFilterOf.apply(def);
      }

      if (def.getServerVersions() != null) {
        serverFilter = serverFilterOf.apply(def);
      }

      if (filter != null && ((shellFilter != null && !filter.matchesShell(shellFilter))
        || (serverFilter != null && !filter.matchesServer(serverFilter)))) {
          continue;
        }

      results.add(def);
    }

    return results;
  }

  /**
   * Starts with an empty list, which is returned on cancellation, on error or after dispose.
   */
  private List<CompletionItem> getTypeScriptProposals(String input, int caretPosition, Future<String> typeScriptPrefixFuture) {
    // Get completion items from TypeScript

    long timeMs = System.currentTimeMillis();
    List<CompletionItem> completions = new ArrayList<>();

    try {
      if (typeScriptService != null) {
        completions = typeScriptService.getCompletions(input, caretPosition, typeScriptPrefixFuture);
      }
    } catch (TypeScriptCancelledException e) {
      Logger.debug(e, "getTypeScriptCompletionProposals task was cacelled");
    } catch (InterruptedException e) {
      Logger.debug(e, "getTypeScriptCompletionProposals task was cacelled");
    } catch (TypeScriptException | ExecutionException e) {
      // Errors are logged and the input dumped, but the parser's items still go out.
      logCompletionException(input, caretPosition, e);
      Logger.error(e, "Exception while computing TypeScript completion proposals");
    }

    Logger.info("getTypeScriptCompletionProposals() took " + (System.currentTimeMillis() - timeMs) + "ms");

    return completions;
  }

  /**
   * The result keeps the order and length of items. Each entry is swapped for the overrides entry
   * with the same name, and overrides entries missing from items are dropped. For example, items
   * [a, b] and overrides [b', c] give [a, b'].
   */
  private static List<CompletionDef> mergeItemLists(List<CompletionDef> items, List<CompletionDef> overrides) {
    // Prefer the overrides list
    var overridesByName = overrides.stream().collect(Collectors.toMap(
        CompletionDef::getName,
        Function.identity(),
        (a, b) -> a // Merge function, keep the first value in case of conflict
    ));

    // Items with no override under their name are kept as they are.
    return items.stream()
    .map(item ->
        Optional.ofNullable(overridesByName.get(item.getName()))
        .orElse(item))
        .collect(Collectors.toList());
  }

  /**
   * Holds the first whitespace-separated word of each global name, so a name like "x y"
   * contributes "x".
   */
  private static final Set<String> keywordNames = collectNames(CompletionData.GLOBALS);
  
  private static Set<String> collectNames(List<CompletionDef> items) {
    // The split has limit -1; a name with leading whitespace contributes an empty first word.
    return items.stream()
        .map(item -> item.getName().split("\\s", -1)[0]) // Split by whitespace and take the first part
        .collect(Collectors.toSet());
  }

  /**
   * Static keywords are checked first; the extra names are rebuilt from the supplier on every
   * call.
   */
  private boolean isKnownToken(Token token) {
    String text = token.getText();

    if (keywordNames.contains(text)) { return true; }

    if (extraItemsSupplier != null) {
      List<CompletionDef> rawItems = extraItemsSupplier.get();

      return collectNames(rawItems).contains(text);
    }

    return false;
  }

  /**
   * Maps the primitive types to "var" and "undefined" to "unknown"; other types pass through. type
   * must be non-null, because a switch on a null String throws NullPointerException.
   */
  private static String normalizeType(String type) { 
    switch (type) {
      case "string":
      case "boolean":
      case "number":
        type = "var";
        break;
      case "undefined":
        type = "unknown";
        break;
      default:
        break;
    }

    return type;
  }

  /**
   * Turns each part of the AST path into one or two ScopeNodes chained through their previous
   * link, tagging each with types from the entry, the environment, shared members, a database
   * parent and call return types; returns the last node, or null when node is null or any entry
   * name is null.
   */
  public static ScopeNode resolveNode(AstNode node,
      SchemaProvider schemaProvider,
      Map<String, List<CompletionDef>> environment) {
    ScopeNode last = null;

    if (node == null) {
      return null;
    }

    // Holds the previous node's tags, so each new node is typed from its parent.
    Set<String> parentKinds = new HashSet<>();
    var globalMembers = CompletionData.MEMBERS;

    for (AstNode part: node.getPath()) {
      Stack<StackEntry> stack = new Stack<>();
      String partName = part.getName();

      if (part instanceof IdentifierNode) {
        stack.push(new StackEntry(partName, NodeKind.Identifier));
      } else if (part instanceof CallNode) {
        CallContext invoke = ((CallNode) part).getCall();
        Set<String> kinds =  new HashSet<>();
        kinds.add("function");
        NodeKind nodeKind = NodeKind.Expression;
        // Parse Simple collection and database constructs
        if (parentKinds.contains("database") &&
            "getCollection".equals(partName) && !invoke.argument().isEmpty()) {
          String name = NameUtils.extractName(invoke.argument(0).expression(), Integer.MAX_VALUE);

          // Only use the argument if it is not blank
          if (StringUtils.isNotBlank(name)) {
            partName = name;
            nodeKind = NodeKind.DatabaseGetCollection;
          }

          kinds.add("collection");
        } else if (parentKinds.contains("database") &&
            ("getSiblingDB".equals(partName) || "getSisterDB".equals(partName)) &&
            !invoke.argument().isEmpty()) {
          // db.getSiblingDB("admin") becomes a node named admin of kind
          // DatabaseGetSiblingOrSisterDB tagged "database", which lookupItems can then list
          // collections for.
          String name = NameUtils.extractName(invoke.argument(0).expression(), Integer.MAX_VALUE);

          // Only use the argument if it is not blank
          if (StringUtils.isNotBlank(name)) {
            partName = name;
            nodeKind = NodeKind.DatabaseGetSiblingOrSisterDB;
          }

          kinds.add("database");
        }

        stack.push(new StackEntry(partName, nodeKind, kinds));

      } else if (part instanceof IndexNode) {
        IndexNode idxNode = ((IndexNode) part);
        String targetName = idxNode.getName();
        // An empty index such as a[] names its key "?".
        String keyName = "?";

        IndexContext idxContext = idxNode.getIndex();

        if (!idxContext.indexExpression().isEmpty()) {
          keyName = NameUtils.extractName(idxContext.indexExpression(0), Integer.MAX_VALUE);
        }

        // The key is pushed before the target, so the target pops first and the chain reads target
        // then key, as in coll then x for coll["x"].
        stack.push(new StackEntry(keyName, NodeKind.MemberIndexAccess));

        if (NameUtils.isIdentifier(targetName)) {
          stack.push(new StackEntry(targetName, NodeKind.Identifier));
        } else {
          stack.push(new StackEntry(targetName, NodeKind.Expression));
        }
      } else {
        stack.push(new StackEntry(partName, NodeKind.Expression));
      }

      while (!stack.isEmpty()) {
        String key = ScopeNode.pathOf(last);
        List<CompletionDef> environmentNodes = Collections.emptyList();
        List<CompletionDef> globalNodes = Collections.emptyList();

        // Look up the path only at the root or after an identifier
        if (last == null || last.getKind() == NodeKind.Identifier) {
          environmentNodes = environment.get(key);
          globalNodes = globalMembers.get(key);
        }

        StackEntry entry = stack.pop();
        String name = entry.name;

        // Any null name stops the whole resolution rather than leaving a gap in the chain.
        if (name == null) { return null; }
        // Copy the entry as we will modify it later.
        Set<String> kinds =  new HashSet<>(entry.types);

        if (environmentNodes != null) {
          environmentNodes.stream().filter(x -> name.equals(x.getName())).findFirst().ifPresent(x -> {
            kinds.add(x.getType());
          });
        }

        if (globalNodes != null) {
          globalNodes.stream().filter(x -> name.equals(x.getName())).findFirst().ifPresent(x -> {
            kinds.add(x.getType());
          });
        }

        // Every member of a database-tagged node counts as a collection, as with Account in
        // db.Account.
        if (parentKinds.contains("database")) {
          kinds.add("collection");
        }

        // For each parent tag, RETURN_TYPES maps method names to result tags, so a call on a
        // collection-tagged parent takes the types listed for that method under "collection".
        if (part instanceof CallNode) {
          // Look up the result types of the call based on the parent's kinds
          for (String parentKind: parentKinds) {
            Map<String, ImmutableSet<String>> returnTypesByMethod = CompletionData.RETURN_TYPES.get(parentKind);

            if (returnTypesByMethod != null) {
              Set<String> potentialTypes = returnTypesByMethod.get(name);

              if (potentialTypes != null) {
                kinds.addAll(potentialTypes);
              }
            }
          }
        }

        // parentKinds moves forward per entry, so the key entry of an index part takes its parent
        // from the target entry.
        last = new ScopeNode(name, entry.kind, kinds, last);
        parentKinds = kinds;
      }
    }

    return last;
  }

  private static CompletionItem createSimpleItem(String key, String type,
      String signature, String snippet, String desc) {
    return createItemWithRewriter(key, type, signature, snippet, desc, null, null);
  }

  private static CompletionItem createItemWithLabel(String key, String type,
      String signature, String snippet, String desc, StyledString styledStr) {
    return createItemWithRewriter(key, type, signature, snippet, desc, styledStr, null);
  }

  /**
   * Builds the inserted text and a caret offset counted back from the end of that text, then lets
   * an optional rewriter change text, replacement start and caret.
   */
  private static CompletionItem createItemWithRewriter(String key, String type,
      String signature, String snippet, String desc,
      StyledString styledStr, ItemRewriter itemRewriter) {
    int caretOffset = 0;
    int replacementStart = 0;
    StringBuilder builder = new StringBuilder();
    String nodeType = normalizeType(type);

    // Function types get call text, from the snippet when there is one, otherwise the name
    // followed by "()".
    if (CompletionTypes.FUNCTION_TYPES.contains(nodeType)) {
      String trimmedSignature = StringUtils.trimToEmpty(signature);

      // Add () to handle functions with no arguments, like: coll.count()
      if (trimmedSignature.isEmpty()) {
        trimmedSignature = "()";
      }

      if (snippet != null) {
        // The definition provides the snippet. Just append it.
        int caretIndex = snippet.indexOf("|");
        // For the snippet "find({|})" the marker is at 6 and the text "find({})" has length 8, so
        // caretOffset is -2, between the braces.
        String snippetText = snippet.replaceFirst("\\|", "");

        if (caretIndex >= 0) {
          caretOffset = caretIndex - snippetText.length();
        }

        builder.append(snippetText);
      } else {
        // Construct the text, and figure out the cursor location
        builder.append(key);
        builder.append("()");

        // A blank signature was turned into "()", so functions without arguments leave the caret
        // after the parentheses; any other signature puts it inside with offset -1.
        if (trimmedSignature.endsWith("()")) {
          //    doSomething()|
        } else {
          //    doSomething(|)
          caretOffset = -1;
        }
      }
    } else {
      // Construct the text, and figure out the cursor location
      builder.append(key);
      //      key|
    }

    String newKey = builder.toString();

    // A rewriter may return null to keep the item unchanged, as collectionNameRewriter does for
    // plain names.
    if (itemRewriter != null) {
      RewriteEdit edit = itemRewriter.process(key,
          nodeType, signature, newKey, replacementStart, caretOffset);
      if (edit != null) {
        newKey = edit.getText();
        replacementStart = edit.getReplacementStart();
        caretOffset = edit.getCaretOffset();
      }
    }

    // replacementStart stays 0 unless a rewriter shifted it.
    return new CompletionItem(key, nodeType, signature, desc, newKey, styledStr,
        replacementStart, caretOffset);
  }
  
  private static CompletionItem createItemFromDef(CompletionDef def) {
    return createItemFromDefWithRewriter(def, null);
  }
  
  /**
   * Same as createItemWithRewriter, except operators also get the definition's keywords.
   */
  private static CompletionItem createItemFromDefWithRewriter(CompletionDef def, ItemRewriter itemRewriter) {
    String key = def.getName();
    String nodeType = def.getType();
    CompletionItem item = createItemWithRewriter(
        key, nodeType,
        def.getSignature(),
        def.getSnippet(),
        def.getDescription(),
        def.getStyledLabel(),
        itemRewriter);

    // Compares the raw definition type, not the normalized one.
    if (nodeType.equals("operator")) {
      // Modify the item to be simpler to navigate by adding additional keywords
      if (def.getKeywords() != null && !def.getKeywords().isEmpty()) {
        item = item.withKeywords(def.getKeywords());
      }
    }
    return item;
  }
  
  private static List<CompletionItem> toItems(List<CompletionDef> defs) {
    return defs.stream().map(CompletionProvider::createItemFromDef).collect(Collectors.toList());
  }
  
  private static List<CompletionItem> mapItems(List<CompletionDef> defs, ItemRewriter itemRewriter) {
    return defs.stream().map(def -> {
      return createItemFromDefWithRewriter(def, itemRewriter);
    }).collect(Collectors.toList());
  }

  /**
   * In code the key is wrapped in double quotes with ECMAScript escaping, so a"b becomes "a\"b";
   * inside an unterminated literal it is escaped and the matching quote is appended; other token
   * kinds keep the key.
   */
  private static String quoteForToken(String key, TokenKind tokenKind) {
    String result = key;
    // Quote the key for collections and similar
    if (tokenKind == TokenKind.Code) {
      result = "\"" + StringEscapeUtils.escapeEcmaScript(key) + "\"";
    } else if (tokenKind == TokenKind.UnterminatedSingleQuoteStringLiteral) {
      result = StringEscapeUtils.escapeEcmaScript(key) + "'";
    } else if (tokenKind == TokenKind.UnterminatedDoubleQuoteStringLiteral) {
      result = StringEscapeUtils.escapeEcmaScript(key) + "\"";
    }
    return result;
  }
  
  /**
   * Quotes the text built so far, so when chained after prefixRewriter the whole dotted path is
   * quoted.
   */
  private static ItemRewriter quoteRewriter(TokenKind tokenKind) {
    return (key, type, signature, newKey, replacementStart, caretOffset) -> {
      return new RewriteEdit(quoteForToken(newKey, tokenKind), replacementStart, caretOffset);
    };
  }

  private static ItemRewriter unquotedRewriter(TokenKind tokenKind) {
    return (key, type, signature, newKey, replacementStart, caretOffset) -> {
      // Identifiers stay bare, while a name such as "first name" is quoted to suit the token kind.
      String quotedKey = NameUtils.isIdentifier(newKey) ? newKey : quoteForToken(newKey, tokenKind);
      return new RewriteEdit(quotedKey, replacementStart, caretOffset);
    };
  }

  /**
   * Moves the replacement start back from the component to the head of its expression so the whole
   * expression is replaced; with includeStack the parent path and a dot are put in front of the
   * text.
   */
  private static ItemRewriter prefixRewriter(AstNode component, boolean includeStack) {
    String buf = "";
    if (includeStack) {
      AstNode base = component.getParent();
      if (base != null) {
        String fullId = base.getPath().stream().map(AstNode::getName).
            collect(Collectors.joining("."));
        buf = fullId + ".";
      }
    }
    final String prefix = buf;
    final int nodeStart = component.getStart();
    final int headStart = component.getHead().getStart();
    
    return (key, type, signature, newKey, replacementStart, caretOffset) -> {
      // With the head at 10 and the component at 14 the shift is -4, so replacement starts four
      // characters earlier.
      int startShift = -(nodeStart - headStart);
      return new RewriteEdit(prefix + newKey, replacementStart + startShift, caretOffset);
    };
  }
  
  private static ItemRewriter collectionNameRewriter() {
    return (key, type, signature, newKey, replacementStart, caretOffset) -> {
      RewriteEdit result = null;
      if ("collection-name".equals(type) || "collection-timeseries-name".equals(type)) {
        // Collection names starting with "_" or not valid identifiers become getCollection calls,
        // so "my-coll" is inserted as getCollection("my-coll"); other names keep their default
        // text.
        if (key.startsWith("_") || !NameUtils.isIdentifier(key)) {
          String text = "getCollection(" + quoteForToken(key, TokenKind.Code) + ")";
          result = new RewriteEdit(text, replacementStart, caretOffset);
        }
      }
      return result;
    };
  }

  /**
   * Runs only with diagnostics enabled; writes the input to a ".js" file and the stack trace to a
   * ".trace" file, both named by current millis and offset.
   */
  private void logCompletionException(String input, int offset, Exception e) {
    if (Diagnostics.isEnabled()) {
      String name = Long.toString(System.currentTimeMillis()) + "-completion-exception-at-offset-" + offset;
      

      try {
        Path path = TempFiles.resolveFile(name + ".js");

        if (path == null) {
          // Without a temp location neither file is written.
          return;
        }

        File file = path.toFile();

        FileUtils.writeStringToFile(file, input, "UTF-8");

        Logger.info("Logged code completion exception script to '" + file.getAbsolutePath());

        path = TempFiles.resolveFile(name + ".trace");
        // The trace is skipped on its own when its path cannot be resolved.
        if (path != null) {
          file = path.toFile();
          FileUtils.writeStringToFile(file, ExceptionUtils.getStackTrace(e), "UTF-8");
          Logger.info("Logged code completion exception stack trace to '" + file.getAbsolutePath());
        }
      } catch (IOException ioException) {
        // no-op
      }
    }
  }
}
