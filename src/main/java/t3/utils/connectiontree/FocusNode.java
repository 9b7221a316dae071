/*
 * UI task that moves keyboard focus to the tree widget of its owning connection tree view.
 */
package t3.utils.connectiontree;

class FocusNode extends t3.utils.swt.UiTask {
    final ConnectionTreeView owner;

    FocusNode(final ConnectionTreeView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void execute() {
        this.owner.tree.setFocus();
    }
}
