/*
 * Stand-in for a MongoDB server (stubs/mongo-server): the memory backend of mongo-java-server with the commands
 * the project sends and that package lacks, each answered from the data it holds and the traffic it serves.
 */
package stubs.mongo;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.KeyValue;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.NamespaceExistsException;
import de.bwaldvogel.mongo.wire.bson.BsonEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/** The stand-in's command handling; {@link MongoStub} starts it. */
class StubBackend extends MemoryBackend {

	static final String VERSION = "5.0.0";
	/**
	 * Caps connections.available at 1000 minus the open connections in this stub, whereas mongod
	 * derives that figure from its configured incoming-connection limit.
	 */
	private static final int MAX_CONNECTIONS = 1000;
	private static final Set<String> READS = Set.of("find", "count", "distinct", "aggregate", "getmore",
			"listcollections", "listindexes", "collstats", "dbstats", "explain", "usersinfo", "rolesinfo");
	private static final Set<String> ADMIN_COMMANDS = Set.of("whatsmyuri", "buildinfo", "dropdatabase", "getmore",
			"killcursors", "ping", "listdatabases", "replsetgetstatus", "getlog", "renamecollection", "getlasterror",
			"hostinfo", "getcmdlineopts", "getfreemonitoringstatus", "endsessions");
	private static final Set<String> WRITES = Set.of("insert", "update", "delete", "findandmodify", "create",
			"createindexes", "drop", "dropindexes", "dropdatabase", "renamecollection", "createuser");

	private final Users users = new Users(this);
	private InetSocketAddress address;

	/** The global lock: reads share it, writes hold it alone; its waiters and holders are the lock counters. */
	private final ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);
	private final AtomicInteger activeReaders = new AtomicInteger(), activeWriters = new AtomicInteger();
	private final AtomicInteger queuedReaders = new AtomicInteger(), queuedWriters = new AtomicInteger();
	private final Set<Channel> connections = ConcurrentHashMap.newKeySet();
	private final AtomicLong totalCreated = new AtomicLong(), numRequests = new AtomicLong();
	private final AtomicLong bytesIn = new AtomicLong(), bytesOut = new AtomicLong();
	private final ConcurrentHashMap<String, AtomicLong> opcounters = new ConcurrentHashMap<>();

	Users getUsers() {
		return users;
	}

	void setAddress(InetSocketAddress address) {
		this.address = address;
	}

	InetSocketAddress getAddress() {
		return address;
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		count(channel, command, query);
		users.checkAllowed(channel, databaseName, command);
		String name = command.toLowerCase(Locale.ROOT);
		boolean read = READS.contains(name), write = WRITES.contains(name);
		// Only commands in READS or WRITES take the lock, and each write here shuts out every
		// other read and write; mongod instead takes intent locks, so writes to different
		// documents or collections can run at once.
		Lock lock = read ? globalLock.readLock() : write ? globalLock.writeLock() : null;
		AtomicInteger queued = read ? queuedReaders : queuedWriters, active = read ? activeReaders : activeWriters;
		if (lock != null) {
			queued.incrementAndGet();
			lock.lock();
			queued.decrementAndGet();
			active.incrementAndGet();
		}
		try {
			return dispatch(channel, databaseName, name, command, query);
		} finally {
			if (lock != null) {
				active.decrementAndGet();
				lock.unlock();
			}
		}
	}

	private Document dispatch(Channel channel, String databaseName, String name, String command, Document query) {
		switch (name) {
		case "ismaster":
		case "hello":
			Document hello = users.hello(super.handleCommand(channel, databaseName, "ismaster", query), query);
			if (name.equals("hello")) {
				hello.put("isWritablePrimary", hello.remove("ismaster"));
			}
			return hello;
		case "serverstatus":
			return getServerStatus();
		case "listdatabases":
			return databaseName.equals("admin") ? listDatabases(query) : passOn(channel, databaseName, command, query);
		case "collstats":
			return collStats(channel, databaseName, command, query);
		case "create":
			if (query.containsKey("viewOn")) {
				return createView(databaseName, query);
			}
			break;
		case "dbstats":
			return dbStats(channel, databaseName, command, query);
		case "aggregate":
			List<?> stages = (List<?>) query.get("pipeline");
			// The $collStats stage is answered with storageStats whatever options it names, and
			// the pipeline's later stages are dropped, whereas MongoDB returns only the sections
			// the stage asks for and then runs the rest of the pipeline.
			if (!stages.isEmpty() && ((Document) stages.get(0)).containsKey("$collStats")) {
				return collStatsStage(channel, databaseName, String.valueOf(query.get(command)));
			}
			// fall through: an aggregate on a view
		case "find":
		case "drop":
			Document view = view(databaseName, String.valueOf(query.get(command)));
			if (view != null) {
				return name.equals("drop") ? dropView(databaseName, view) : queryView(channel, databaseName, view, name, query);
			}
			break;
		case "listcollections":
			return listCollections(channel, databaseName, command, query);
		case "explain":
			return new Explain(this, databaseName, query).run();
		case "createuser":
		case "usersinfo":
		case "rolesinfo":
		case "saslstart":
		case "saslcontinue":
		case "authenticate":
		case "logout":
			return users.handle(channel, databaseName, name, query);
		case "connectionstatus":
			return users.connectionStatus(channel);
		default:
		}
		return passOn(channel, databaseName, command, query);
	}

	/** The package's own handling; on admin it serves only its admin commands, so the others go to the database. */
	private Document passOn(Channel channel, String databaseName, String command, Document query) {
		if (databaseName.equals("admin") && !ADMIN_COMMANDS.contains(command.toLowerCase(Locale.ROOT))) {
			return resolveDatabase(databaseName).handleCommand(channel, command, query, this::resolveDatabase, oplog);
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	private void count(Channel channel, String command, Document query) {
		numRequests.incrementAndGet();
		if (channel != null && connections.add(channel)) {
			totalCreated.incrementAndGet();
			channel.pipeline().addFirst("stubTraffic", new ChannelDuplexHandler() {
				@Override
				public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
					if (msg instanceof ByteBuf) {
						bytesIn.addAndGet(((ByteBuf) msg).readableBytes());
					}
					super.channelRead(ctx, msg);
				}

				@Override
				public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
					if (msg instanceof ByteBuf) {
						bytesOut.addAndGet(((ByteBuf) msg).readableBytes());
					}
					super.write(ctx, msg, promise);
				}
			});
			// The request that opened the connection was read before the traffic handler was
			// added, so only its command's BSON size is counted, not the whole wire message that
			// mongod counts.
			bytesIn.addAndGet(bsonSize(query));
		}
		switch (command.toLowerCase(Locale.ROOT)) {
		case "find":
			opcounter("query", 1);
			break;
		case "getmore":
			opcounter("getmore", 1);
			break;
		case "insert":
			opcounter("insert", ((List<?>) query.get("documents")).size());
			break;
		case "update":
			opcounter("update", ((List<?>) query.get("updates")).size());
			break;
		case "delete":
			opcounter("delete", ((List<?>) query.get("deletes")).size());
			break;
		default:
			opcounter("command", 1);
		}
	}

	private void opcounter(String name, int n) {
		opcounters.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(n);
	}

	@Override
	public void handleClose(Channel channel) {
		connections.remove(channel);
		users.logoutAll(channel);
		super.handleClose(channel);
	}

	@Override
	public Document getServerStatus() {
		Document status = super.getServerStatus();
		status.put("host", address.getHostString() + ":" + address.getPort());
		status.put("process", "mongod");
		Document counters = new Document();
		for (String name : List.of("insert", "query", "update", "delete", "getmore", "command")) {
			counters.put(name, opcounters.computeIfAbsent(name, k -> new AtomicLong()).get());
		}
		status.put("opcounters", counters);
		int readers = activeReaders.get(), writers = activeWriters.get();
		int queueReaders = queuedReaders.get(), queueWriters = queuedWriters.get();
		// totalTime here takes uptimeMillis, a count of milliseconds, while mongod reports
		// globalLock.totalTime in microseconds.
		status.put("globalLock", new Document("totalTime", status.get("uptimeMillis"))
				.append("currentQueue", new Document("total", queueReaders + queueWriters)
						.append("readers", queueReaders).append("writers", queueWriters))
				.append("activeClients", new Document("total", readers + writers)
						.append("readers", readers).append("writers", writers)));
		int current = connections.size();
		status.put("connections", new Document("current", current).append("available", MAX_CONNECTIONS - current)
				.append("totalCreated", totalCreated.get()));
		status.put("network", new Document("bytesIn", bytesIn.get()).append("bytesOut", bytesOut.get())
				.append("numRequests", numRequests.get()));
		return status;
	}

	private Document listDatabases(Document query) {
		List<Document> databases = new ArrayList<>();
		long total = 0;
		Document filter = (Document) query.getOrDefault("filter", new Document());
		for (String name : new ArrayList<>(listDatabaseNames())) {
			long size = 0;
			for (MongoCollection<?> collection : collections(name)) {
				size += dataSize(collection);
				size += indexSizes(collection).values().stream().mapToLong(v -> (Long) v).sum();
			}
			// sizeOnDisk is the summed BSON size of documents and index keys, not the space the
			// storage engine has allocated on disk as mongod reports.
			Document database = new Document("name", name).append("sizeOnDisk", size).append("empty", size == 0);
			if (new DefaultQueryMatcher().matches(database, filter)) {
				total += size;
				databases.add(Boolean.TRUE.equals(query.get("nameOnly")) ? new Document("name", name) : database);
			}
		}
		return new Document("databases", databases).append("totalSize", total)
				.append("totalSizeMb", total / (1024 * 1024)).append("ok", 1.0);
	}

	/** The collections of a database, from its namespaces, with the users and views it keeps. */
	List<MongoCollection<?>> collections(String databaseName) {
		List<MongoCollection<?>> result = new ArrayList<>();
		MongoDatabase database = resolveDatabase(databaseName);
		List<String> names = new ArrayList<>(List.of("system.users", "system.views"));
		for (Document namespace : database.resolveCollection("system.namespaces", true).queryAll()) {
			names.add(((String) namespace.get("name")).substring(databaseName.length() + 1));
		}
		for (String name : names) {
			MongoCollection<?> collection = database.resolveCollection(name, false);
			if (collection != null) {
				result.add(collection);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static List<Document> firstBatch(Document cursorResponse) {
		return (List<Document>) ((Document) cursorResponse.get("cursor")).get("firstBatch");
	}

	static long dataSize(MongoCollection<?> collection) {
		long size = 0;
		for (Document document : collection.queryAll()) {
			size += bsonSize(document);
		}
		return size;
	}

	/** The size of each index: the keys it holds for each document, as BSON, plus a record id each. */
	static Document indexSizes(MongoCollection<?> collection) {
		Document sizes = new Document();
		for (Index<?> index : collection.getIndexes()) {
			long size = 0;
			for (Document document : collection.queryAll()) {
				for (KeyValue key : index.getKeyValues(document)) {
					Document entry = new Document();
					for (Object value : key) {
						entry.put(String.valueOf(entry.size()), value);
					}
					size += bsonSize(entry) + 8;
				}
			}
			sizes.put(index.getName(), size);
		}
		return sizes;
	}

	static int bsonSize(Document document) {
		ByteBuf buffer = Unpooled.buffer();
		try {
			BsonEncoder.encodeDocument(document, buffer);
			return buffer.writerIndex();
		} finally {
			buffer.release();
		}
	}

	private Document collStats(Channel channel, String databaseName, String command, Document query) {
		Document stats = passOn(channel, databaseName, command, query);
		MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection(String.valueOf(query.get(command)), false);
		if (collection != null) {
			stats.remove("indexSize");
			stats.remove("numExtents");
			Document indexSizes = indexSizes(collection);
			long totalIndexSize = indexSizes.values().stream().mapToLong(v -> (Long) v).sum();
			long size = dataSize(collection);
			stats.put("size", size);
			// storageSize repeats the uncompressed data size, unlike mongod, which reports the
			// space allocated for the collection.
			stats.put("storageSize", size);
			stats.put("totalIndexSize", totalIndexSize);
			stats.put("totalSize", size + totalIndexSize);
			stats.put("indexSizes", indexSizes);
			// Any scale argument is ignored and all sizes stay in bytes, whereas collStats in
			// MongoDB divides them by the requested scale.
			stats.put("scaleFactor", 1);
		}
		return stats;
	}

	/** The $collStats stage (mongosh's stats()): the collection's storage statistics as one document. */
	private Document collStatsStage(Channel channel, String databaseName, String collectionName) {
		Document stats = collStats(channel, databaseName, "collStats", new Document("collStats", collectionName));
		stats.remove("ok");
		Document result = new Document("ns", databaseName + "." + collectionName)
				.append("host", address.getHostString() + ":" + address.getPort()).append("localTime", Instant.now())
				.append("storageStats", stats);
		return new Document("cursor", new Document("id", 0L).append("ns", databaseName + "." + collectionName)
				.append("firstBatch", List.of(result))).append("ok", 1.0);
	}

	/** Views are kept as MongoDB keeps them: one document each in the database's system.views. */
	private Document createView(String databaseName, Document query) {
		String name = String.valueOf(query.get("create"));
		MongoDatabase database = resolveDatabase(databaseName);
		if (database.resolveCollection(name, false) != null || view(databaseName, name) != null) {
			throw new NamespaceExistsException("Namespace already exists: " + databaseName + "." + name);
		}
		Document view = new Document("_id", databaseName + "." + name).append("viewOn", query.get("viewOn"))
				.append("pipeline", query.getOrDefault("pipeline", List.of()));
		systemViews(databaseName, true).addDocument(view);
		return new Document("ok", 1.0);
	}

	private MongoCollection<?> systemViews(String databaseName, boolean create) {
		MongoDatabase database = resolveDatabase(databaseName);
		MongoCollection<?> views = database.resolveCollection("system.views", false);
		return views == null && create ? database.createCollectionOrThrowIfExists("system.views") : views;
	}

	Document view(String databaseName, String name) {
		MongoCollection<?> views = systemViews(databaseName, false);
		if (views == null) {
			return null;
		}
		for (Document view : views.handleQuery(new Document("_id", databaseName + "." + name))) {
			return view;
		}
		return null;
	}

	/** A find or aggregate on a view runs the view's pipeline on its source, then the query's own stages. */
	@SuppressWarnings("unchecked")
	private Document queryView(Channel channel, String databaseName, Document view, String command, Document query) {
		List<Object> pipeline = new ArrayList<>((List<Object>) view.get("pipeline"));
		if (command.equals("aggregate")) {
			pipeline.addAll((List<Object>) query.get("pipeline"));
		} else {
			pipeline.add(new Document("$match", query.getOrDefault("filter", new Document())));
			for (String[] stage : new String[][] {{"sort", "$sort"}, {"skip", "$skip"}, {"limit", "$limit"}, {"projection", "$project"}}) {
				Object value = query.get(stage[0]);
				if (value != null && !(value instanceof Document && ((Document) value).isEmpty())
						&& !(value instanceof Number && ((Number) value).intValue() == 0)) {
					pipeline.add(new Document(stage[1], value instanceof Number n ? Math.abs(n.intValue()) : value));
				}
			}
		}
		Document aggregate = new Document("aggregate", view.get("viewOn")).append("pipeline", pipeline)
				.append("cursor", query.getOrDefault("cursor", new Document()));
		return passOn(channel, databaseName, "aggregate", aggregate);
	}

	private Document dropView(String databaseName, Document view) {
		systemViews(databaseName, false).deleteDocuments(new Document("_id", view.get("_id")), 1);
		return new Document("ns", view.get("_id")).append("ok", 1.0);
	}

	private Document dbStats(Channel channel, String databaseName, String command, Document query) {
		Document stats = passOn(channel, databaseName, command, query);
		long dataSize = 0, indexSize = 0;
		for (MongoCollection<?> collection : collections(databaseName)) {
			dataSize += dataSize(collection);
			indexSize += indexSizes(collection).values().stream().mapToLong(v -> (Long) v).sum();
		}
		MongoCollection<?> views = systemViews(databaseName, false);
		stats.put("views", views == null ? 0 : views.count());
		stats.put("dataSize", dataSize);
		// dbStats likewise ignores scale and reports storageSize as the data size rather than the
		// allocated space.
		stats.put("storageSize", dataSize);
		stats.put("indexSize", indexSize);
		stats.put("totalSize", dataSize + indexSize);
		return stats;
	}

	private Document listCollections(Channel channel, String databaseName, String command, Document query) {
		Document response = passOn(channel, databaseName, command, new Document(command, 1));
		List<Document> all = firstBatch(response);
		MongoCollection<?> views = systemViews(databaseName, false);
		if (views != null) {
			for (Document view : views.queryAll()) {
				String id = (String) view.get("_id");
				all.add(new Document("name", id.substring(databaseName.length() + 1)).append("type", "view")
						.append("options", new Document("viewOn", view.get("viewOn")).append("pipeline", view.get("pipeline")))
						.append("info", new Document("readOnly", true)));
			}
		}
		Document filter = (Document) query.getOrDefault("filter", new Document());
		all.removeIf(info -> !new DefaultQueryMatcher().matches(info, filter));
		if (Boolean.TRUE.equals(query.get("nameOnly"))) {
			all.replaceAll(info -> new Document("name", info.get("name")).append("type", info.get("type")));
		}
		return response;
	}

	static MongoServerError error(int code, String codeName, String message) {
		return new MongoServerError(code, codeName, message);
	}
}
