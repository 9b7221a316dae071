/*
 * Tree node for one view in a views folder, wrapping the ViewInfo that holds its name and source.
 * Both constructors register the node with its folder, and stats are built from the model at once
 * without any fetch.
 */
package t3.utils.connectiontree;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;

import t3.dataman.gui.StyledStrings;
import t3.utils.BinarySubtypes;
import t3.utils.connectiontree.groups.ViewsFolder;
import t3.utils.connman.ViewInfo;

public class ViewNode extends ChildNode {
    protected final ViewInfo model;

    public ViewNode(final ViewInfo model, final ViewsFolder parent) {
        super(model.name, parent);
        this.model = model;
        parent.addView(this);
    }

    public ViewNode(final String name, final ViewsFolder parent) {
        super(name, parent);
        // The name-only constructor builds a fresh ViewInfo carrying just the name, so viewOn
        // keeps that class's default.
        this.model = new ViewInfo();
        model.name = name;
        parent.addView(this);
    }

    public ViewInfo getModel() {
        return model;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public void loadStats(final Consumer lambda, final boolean refresh) {
        // Nothing is fetched and refresh has no effect: the consumer is called once, on the
        // calling thread, with the source and the description.
        final StyledString sb = new StyledString();
        StyledStrings.appendLine(sb, StyledStrings.labeled("View on:", BinarySubtypes.toDisplayString(this.model.viewOn)));
        StyledStrings.appendLine(sb, getDescription());
        lambda.accept(sb);
    }
}
