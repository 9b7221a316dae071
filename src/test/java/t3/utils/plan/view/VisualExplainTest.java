package t3.utils.plan.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import stubs.mongo.MongoStub;
import t3.utils.explain.ParseResult;
import t3.utils.explain.figure.ArrowFigure;
import t3.utils.explain.figure.DurationFigure;
import t3.utils.explain.figure.IconLabelFigure;
import t3.utils.explain.figure.TextFigure;
import t3.utils.explain.visual.EditTarget;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.view.figure.GroupFigure;
import t3.utils.explain.visual.view.figure.TextLayerFigure;

class VisualExplainTest {

	private static MongoStub stub;
	private static MongoClient client;
	private MongoCollection<Document> people;
	private Shell shell;

	@BeforeAll
	static void startStub() {
		stub = MongoStub.start(0);
		client = MongoClients.create(stub.getConnectionString());
	}

	@AfterAll
	static void stopStub() {
		client.close();
		stub.stop();
	}

	@BeforeEach
	void fill() {
		people = client.getDatabase("test").getCollection("people");
		people.drop();
		for (int i = 0; i < 100; i++) {
			people.insertOne(new Document("name", "n" + i).append("age", i));
		}
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(900, 400);
	}

	@AfterEach
	void close() {
		for (Shell open : shell.getDisplay().getShells()) {
			open.dispose();
		}
	}

	private ExplainCanvas show(ParseResult result) {
		VisualExplainTab tab = new VisualExplainTab(new CTabFolder(shell, SWT.NONE), null);
		tab.show(result);
		shell.open();
		return tab.getCanvas();
	}

	private static List<DiagramNode> nodes(ExplainCanvas canvas) {
		List<DiagramNode> all = new ArrayList<>();
		canvas.getContext().getRootLayer().getNodes().forEach(node -> collect(node, all));
		return all;
	}

	private static void collect(DiagramNode node, List<DiagramNode> all) {
		all.add(node);
		node.getChildren().forEach(child -> collect(child, all));
	}

	private static <T> List<T> nodesOf(ExplainCanvas canvas, Class<T> type) {
		return nodes(canvas).stream().filter(type::isInstance).map(type::cast).toList();
	}

	private static List<String> stages(ExplainCanvas canvas) {
		return nodesOf(canvas, TextLayerFigure.class).stream().map(box -> box.getModel().getType()).toList();
	}

	private static TextLayerFigure box(ExplainCanvas canvas, String stage) {
		return nodesOf(canvas, TextLayerFigure.class).stream().filter(box -> box.getModel().getType().equals(stage)).findFirst().get();
	}

	@Test
	void layoutShowsTheStagesWithTheirCountsFromRightToLeft() {
		Document collscan = new Document("stage", "COLLSCAN").append("filter", new Document("age", new Document("$gt", 30)))
				.append("nReturned", 69).append("executionTimeMillisEstimate", 1).append("docsExamined", 100);
		Document sort = new Document("stage", "SORT").append("nReturned", 5).append("sortPattern", new Document("name", 1))
				.append("inputStage", collscan);
		Document limit = new Document("stage", "LIMIT").append("nReturned", 5).append("limitAmount", 5).append("inputStage", sort);
		Document explain = new Document("queryPlanner", new Document("namespace", "test.people"))
				.append("executionStats", new Document("executionSuccess", true).append("executionTimeMillis", 7)
						.append("executionStages", limit)).append("ok", 1.0);

		ExplainCanvas canvas = show(ParseResult.parse(explain));

		assertEquals(List.of("LIMIT", "SORT", "COLLSCAN"), stages(canvas));
		assertTrue(box(canvas, "LIMIT").getRight() < box(canvas, "SORT").getX());
		assertTrue(box(canvas, "SORT").getRight() < box(canvas, "COLLSCAN").getX());
		assertEquals(List.of("100", "5", "5", "69"), nodesOf(canvas, TextFigure.class).stream().map(TextFigure::getText).sorted().toList());
		IconLabelFigure collection = nodesOf(canvas, IconLabelFigure.class).get(0);
		assertEquals("test.people", collection.getPlanNode().getDisplayName());
		// the label wraps to the width it gets, not to the height
		assertTrue(nodesOf(canvas, GroupFigure.class).stream().anyMatch(line -> line.getText().equals("test.people")));
		assertTrue(box(canvas, "COLLSCAN").getRight() < collection.getX());
		assertEquals(7, nodesOf(canvas, DurationFigure.class).get(0).getDuration());
		Rectangle size = canvas.getCanvas().getBounds();
		assertTrue(size.width >= collection.getRight() && size.height > 0);
	}

	@Test
	void anIndexTurnsTheCollectionScanIntoAnIndexScanAndFetch() {
		Document filter = new Document("age", new Document("$gte", 90));
		assertEquals(List.of("COLLSCAN"), stages(show(VisualExplainTab.explain(people.find(filter)))));

		people.createIndex(new Document("age", 1));
		ExplainCanvas canvas = show(VisualExplainTab.explain(people.find(filter)));

		assertEquals(List.of("FETCH", "IXSCAN"), stages(canvas));
		assertEquals("age_1", nodesOf(canvas, IconLabelFigure.class).get(0).getPlanNode().getDisplayName());
		assertTrue(nodesOf(canvas, TextFigure.class).stream().allMatch(count -> count.getText().equals("10")));
	}

	@Test
	void hoverFindsTheStageUnderTheMouseAndItsTooltip() {
		ExplainCanvas canvas = show(VisualExplainTab.explain(people.find()));
		TextLayerFigure collscan = box(canvas, "COLLSCAN");
		int x = collscan.getX() + collscan.getWidth() / 2, y = collscan.getY() + collscan.getHeight() / 2;

		assertEquals(collscan, canvas.hitTest(x, y));
		mouse(canvas, SWT.MouseHover, x, y);
		assertTrue(canvas.getCanvas().getToolTipText().startsWith("Collection scan"));

		ArrowFigure arrow = nodesOf(canvas, ArrowFigure.class).get(0);
		DiagramNode hit = canvas.hitTest(arrow.getX() + arrow.getWidth() / 2, arrow.getY() + arrow.getHeight() / 2);
		assertEquals(arrow, hit);
		assertInstanceOf(EditTarget.class, hit.getFeature());
		assertNull(canvas.hitTest(1, canvas.getCanvas().getBounds().height - 1));
	}

	@Test
	void doubleClickOnAStageShowsItsPartOfTheExplainOutput() {
		people.createIndex(new Document("age", 1));
		ExplainCanvas canvas = show(VisualExplainTab.explain(people.find(new Document("age", 3))));
		TextLayerFigure ixscan = box(canvas, "IXSCAN");
		int x = ixscan.getX() + 2, y = ixscan.getY() + 2;

		mouse(canvas, SWT.MouseMove, x, y);
		canvas.openFragment(x, y);

		Shell json = Arrays.stream(shell.getDisplay().getShells()).filter(open -> open.getText().equals("JSON")).findFirst().get();
		String text = ((Text) json.getChildren()[0]).getText();
		assertEquals(ixscan.getModel().getStage().getDocument().keySet(), Document.parse(text).keySet());
		assertEquals("age_1", Document.parse(text).getString("indexName"));
	}

	@Test
	void aFailedExplainShowsAsAFailure() {
		ParseResult result = VisualExplainTab.explain(people.find(new Document("$where", new Document("$bad", 1))));
		ExplainCanvas canvas = show(result);

		assertTrue(result.hasErrors());
		assertEquals(List.of("FAILURE"), stages(canvas));
		assertTrue(nodesOf(canvas, DurationFigure.class).get(0).getResult().hasErrors());
		assertTrue(box(canvas, "FAILURE").getModel().getDisplayName().length() > 0);
	}

	private static void mouse(ExplainCanvas canvas, int type, int x, int y) {
		Event event = new Event();
		event.widget = canvas.getCanvas();
		event.x = x;
		event.y = y;
		if (type == SWT.MouseHover) {
			new TooltipTracker(canvas, canvas.getCanvas()).mouseHover(new MouseEvent(event));
		} else {
			canvas.getCanvas().notifyListeners(type, event);
		}
	}
}
