/*
 * Lays out a query plan's result banner: a heading, an arrow labeled with the returned document
 * count, and the root stage's section right of the arrow. Figures chain left to right, each
 * starting at the previous one's right edge, all aligned to the heading's y. As a node it reports
 * -1 for width and height, paints nothing and has no parent or owner.
 */
package t3.utils.plan.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

import t3.utils.explain.ParseResult;
import t3.utils.explain.PlanStage;
import t3.utils.explain.visual.EditTarget;
import t3.utils.explain.visual.Layer;
import t3.utils.explain.visual.DiagramNode;
import t3.utils.explain.visual.NodeLayer;
import t3.utils.explain.visual.Point2D;
import t3.utils.explain.figure.ArrowFigure;
import t3.utils.explain.figure.DurationFigure;
import t3.utils.explain.visual.view.figure.SectionFigure;
import t3.utils.explain.figure.TextFigure;
import t3.utils.gui.theming.Theme;

public class QueryResultLayer extends NodeLayer implements ImageSource {

	@Override
	public void build(Layer target) {
		ParseResult parseResult = getContext().getParseResult();
		PlanStage rootStage = parseResult.getRootStage();

		final long nDocs = rootStage.getDocumentCount();
		int y = getMargin();
		int dx = 2*getSpacing();
		// Reads Failure when the parse reported errors, otherwise Result, placed at the top margin
		// and two spacings in.
		DurationFigure heading = createHeading(parseResult.hasErrors() ? "Failure" : "Result");
		heading.setY(y); heading.setX(dx);
		target.add(heading);

		// Ten spacings long, centered on the heading line: with margin 10, height 12 and heading y
		// 10, y = 10 + 10 - 6 = 14.
		var arrow= createArrow(nDocs, new Point2D(getSpacing()*10, 0), new Point2D(0, 0));
		arrow.setY(heading.getY() + getMargin() - arrow.getHeight()/2); arrow.setX(heading.getRight());
		// The EditTarget text becomes the hover tooltip via TooltipTracker.
		arrow.setFeature(new EditTarget("Query result", "The produced documents are returned as a result of the query"));
		target.add(arrow);

		SectionFigure rootSection = createSection(rootStage);
		rootSection.setY(heading.getY()); rootSection.setX(arrow.getRight());
		target.add(rootSection);

		// query result count

		if (nDocs >= 0) {
			TextFigure countLabel = createCount(nDocs);
			countLabel.setFeature(new EditTarget("Document count", String.format("%d document(s)", nDocs)));
			countLabel.setX(arrow.getRight() - countLabel.getWidth() - getSpacing());
			countLabel.setY(heading.getY() - arrow.getHeadSize()/2);
			target.add(countLabel);
		}

		// blank anchor at the bottom right corner of the section
		var anchor = createBlank("  ");
		anchor.setX(rootSection.getRight());
		anchor.setY(rootSection.getBottom());
		target.add(anchor);
	}

	@Override
	public int getWidth() {
		return -1;
	}

	@Override
	public int getHeight() {
		return -1;
	}

	@Override
	public void paint(GC target) {
	}

	@Override
	public DiagramNode getParent() {
		return null;
	}

	@Override
	public void setParent(DiagramNode parent) {
	}

	@Override
	public DiagramNode getOwner() {
		return null;
	}

	private void buildIcon(final Layer target) {
		final Color color = Theme.getColor("text", Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

		ArrowFigure line = createLine(1, color, SWT.LINE_SOLID, new Point2D(0, 50), new Point2D(0, 0), new Point2D(50, 0));
		line.setX(25); line.setY(25);
		target.add(line);

		line = createLine(1, color, SWT.LINE_SOLID, new Point2D(0, 0), new Point2D(50, 0), new Point2D(50, 50));
		line.setX(225); line.setY(25);
		target.add(line);

		line = createLine(1, color, SWT.LINE_SOLID, new Point2D(50, 0), new Point2D(50, 50), new Point2D(0, 50));
		line.setX(225); line.setY(225);
		target.add(line);

		line = createLine(1, color, SWT.LINE_SOLID, new Point2D(50, 50), new Point2D(0, 50), new Point2D(0, 0));
		line.setX(25); line.setY(225);
		target.add(line);

		line = createLine(5, color, SWT.LINE_SOLID, new Point2D(0, 50), new Point2D(0, 0));
		line.setX(150); line.setY(25);
		target.add(line);


		line = createLine(5, color, SWT.LINE_SOLID, new Point2D(0, 0), new Point2D(50, 0));
		line.setX(225); line.setY(150);
		target.add(line);

		line = createLine(5, color, SWT.LINE_SOLID, new Point2D(0, 0), new Point2D(0, 50));
		line.setX(150); line.setY(225);
		target.add(line);

		line = createLine(5, color, SWT.LINE_SOLID, new Point2D(50, 0), new Point2D(0, 0));
		line.setX(25); line.setY(150);
		target.add(line);
	}
}
