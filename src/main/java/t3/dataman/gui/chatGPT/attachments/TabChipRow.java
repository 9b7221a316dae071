/*
 * Draws the given tabs as chips in a container, then sizes the container and its shell to fit.
 * renderTabs rebuilds every chip, lays out the container and its parent, and queues fitToContent
 * on the default display so measuring happens after that layout. fitToContent sets the container's
 * GridData height hint to its wrapped height. resizeShell then changes the shell height and moves
 * its top edge so the bottom stays fixed.
 */
package t3.dataman.gui.chatGPT.attachments;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.widgets.WidgetUtils;

final class TabChipRow {
    /**
     * Longer labels are cut to 17 characters plus an ellipsis, 18 in all.
     */
    private static final int MAX_LABEL_LENGTH = 18;

    private final Composite container;
    private final Shell shell;
    /**
     * Shell height apart from the chips; the shell's target height is this plus the chip height.
     */
    private final int extraHeight;

    TabChipRow(Composite container, Shell shell, int extraHeight) {
        this.container = container;
        this.shell = shell;
        this.extraHeight = extraHeight;
    }

    void renderTabs(List<TabModel> tabs) {
        if (WidgetUtils.isNullOrDisposed(container)) {
            return;
        }

        // Old chips are disposed before new ones are added, so each call shows exactly the given
        // list, and null leaves the row empty.
        for (Control control : container.getChildren()) {
            control.dispose();
        }

        if (tabs != null) {
            for (TabModel tab : tabs) {
                addChip(container, tab);
            }
        }

        container.layout(true, true);
        Composite parent = container.getParent();
        if (!WidgetUtils.isNullOrDisposed(parent)) {
            parent.layout(true, true);
        }

        // Deferred so the size is measured after the layout just requested; the queued call checks
        // disposal again because the widgets may be gone by then.
        Display.getDefault().asyncExec(this::fitToContent);
    }

    private void fitToContent() {
        if (WidgetUtils.isNullOrDisposed(container)) {
            return;
        }

        Composite parent = container.getParent();
        if (WidgetUtils.isNullOrDisposed(parent)) {
            return;
        }

        // The width actually available, so chips wrap against it and more rows give a taller
        // preferred size.
        int wrapWidth = container.getClientArea().width;
        // A zero width occurs before the container is laid out. Measuring then would give a wrong
        // height.
        if (wrapWidth <= 0) {
            return;
        }

        Point prefSize = container.computeSize(wrapWidth, SWT.DEFAULT);
        Object layoutData = container.getLayoutData();
        // Only a GridData height hint is adjusted, and the shell is resized only in that case.
        if (layoutData instanceof GridData gd) {
            if (gd.heightHint != prefSize.y) {
                gd.heightHint = prefSize.y;
                parent.layout(true, true);
            }

            resizeShell(prefSize.y);
        }
    }

    private void resizeShell(int chipsHeight) {
        if (WidgetUtils.isNullOrDisposed(shell)) {
            return;
        }

        int targetShellHeight = extraHeight + Math.max(0, chipsHeight);
        Rectangle bounds = shell.getBounds();
        // Even when the height already matches, the shell is laid out again so the new chips are
        // placed.
        if (targetShellHeight == bounds.height) {
            shell.layout(true, true);
            return;
        }

        // Example: height 200 with target 240 gives delta 40, so y moves up by 40 and the bottom
        // edge stays where it was.
        int delta = targetShellHeight - bounds.height;
        shell.setBounds(bounds.x, bounds.y - delta, bounds.width, targetShellHeight);
        shell.layout(true, true);
    }

    private static void addChip(Composite parent, TabModel tab) {
        String label = tab.getLabel();
        if (label == null) {
            label = "";
        }

        // Example: a 25-character label becomes its first 17 characters followed by an ellipsis.
        if (label.length() > MAX_LABEL_LENGTH) {
            label = label.substring(0, MAX_LABEL_LENGTH - 1) + "\u2026";
        }

        // The same grey on every channel: 49 in the dark theme, 217 otherwise.
        boolean dark = ThemeManager.INSTANCE.isDarkTheme();
        Color bg = ColorUtils.rgb(
            dark ? 49 : 217,
            dark ? 49 : 217,
            dark ? 49 : 217
        );

        new TabChip(parent, label, tab.getIcon(), bg);
    }
}
