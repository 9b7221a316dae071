package t3.utils.connectiontree;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

import t3.utils.swt.SwtHelper;

class RefreshListener extends SelectionAdapter {
    final ConnectionTreeView owner;

    RefreshListener(final ConnectionTreeView owner) {
        super();
        this.owner = owner;
    }

    /**
     * The git stores' files are read again and the feature set is refreshed off the UI thread. Only on
     * success is the application refresh posted back to the UI thread; a failure is logged and nothing is
     * refreshed.
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        CompletableFuture.runAsync(() -> {
                    t3.utils.connman.ConnectionManager.getInstance().getResourceTree().getGitConnections().keySet()
                            .forEach(store -> ((t3.git.GitStore) store).reload());
                    t3.auth.FeatureSet.getInstance().refresh();
                })
                .handle((r, t) -> {
                    if (t != null) {
                        Logger.error(t);
                    } else {
                        SwtHelper.runAsync(() -> t3.dataman.gui.Application.getInstance().refresh(false));
                    }
                    return null;
                });
    }
}
