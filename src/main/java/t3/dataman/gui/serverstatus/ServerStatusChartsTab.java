/*
 * Shows live line charts of a MongoDB server's status counters for one connection, refreshed on a
 * timer. A java.util.Timer runs a RefreshTask at the chosen period. Documents passed to
 * updateFromDocument go to every ChartGroup, and refreshWidgets then copies the newest points of
 * each visible series into the JavaFX LineChartView widgets on the SWT UI thread. buildCharts
 * recreates the JavaFX scene for the selected groups, and layoutWidgets places them on a
 * six-column grid. A new tab takes its chart selection and period from ShortcutChangeNotifier
 * settings; a restored tab takes them from a ChartsState, and getState writes the same keys back.
 */
package t3.dataman.gui.serverstatus;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.mongodb.MongoException;
import com.mongodb.MongoTimeoutException;

import java.net.ConnectException;
import java.text.DateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.dataman.gui.SelectionScope;
import t3.dataman.gui.ServerSelector;
import t3.utils.BinarySubtypes;
import t3.utils.OsUtils;
import t3.utils.PathMap;
import t3.utils.analytics.UsageTracker;
import t3.utils.connman.ConnectionInfo;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.charts.line.ChartSeriesData;
import t3.utils.gui.charts.line.LineChartBuilder;
import t3.utils.gui.charts.line.LineChartView;
import t3.utils.gui.charts.line.fx.swt.ChartCanvas;
import t3.utils.gui.dialogs.ErrorDialogs;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.settings.ShortcutChangeNotifier;
import t3.utils.state.RestoreContext;
import t3.utils.swt.SwtHelper;
import t3.utils.swt.WidgetFactory;
import t3.utils.swt.tabs.ConnectionTab;

/**
 * Tab with a server selector and control row on top and a ChartCanvas below, which hosts the
 * JavaFX chart scene inside SWT.
 */
public final class ServerStatusChartsTab extends ConnectionTab {
	/**
	 * Combo items in ascending order. Index 1, "2 sec", is the initial selection and matches the
	 * 2000 ms default used when no period is stored.
	 */
	private static final String[] UPDATE_INTERVAL_LABELS = { "1 sec", "2 sec", "5 sec", "10 sec", "30 sec", "1 min",
        "2 min", "5 min", "10 min" };
	/**
	 * Label to period in milliseconds. ImmutableMap keeps insertion order, so iteration runs from
	 * shortest to longest, and loadSettings depends on that.
	 */
	private static final Map INTERVAL_MILLIS_BY_LABEL;
	
	/**
	 * Set once the first MongoException has been sent to UsageTracker, so later failures are not
	 * logged again.
	 */
	private boolean serverErrorLogged = false;
	boolean chartsReady = false;
	/**
	 * One popup menu reused for every chart; its items are rebuilt each time it opens.
	 */
	private final Menu optionsMenu;
	private ServerSelector serverSelector;
	/**
	 * Single-thread executor, shut down when the tab is disposed or when the server reports
	 * missing permissions.
	 */
	final ExecutorService chartExecutor;
	/**
	 * Replaced by scheduleRefresh on every period change, since a cancelled Timer cannot take new
	 * tasks.
	 */
	private Timer timer;
	final List<ChartGroup> chartGroups;
	/**
	 * Chart id to the view in the current scene; cleared and refilled by buildCharts.
	 */
	private final Map<Integer, LineChartView> chartWidgets;
	/**
	 * Ids of the groups to show. Charts are drawn in chartGroups order whatever the set's order,
	 * because buildCharts filters chartGroups by membership.
	 */
	Set<Integer> selectedChartIds;
	private final ChartCanvas chartView;
	private Button pauseButton;
	private Composite selectorComposite;
	/**
	 * Pause flag; updatePauseState pushes its value to the button text and to every chart view.
	 */
	final AtomicBoolean paused;
	/**
	 * Current refresh period in milliseconds. 0 means unset and is replaced by 2000 before
	 * scheduling.
	 */
	private int updatePeriodMillis;
	private Combo frequencyCombo;
	/**
	 * Keys of error dialogs that are queued or open. A key stays here until its showError call
	 * returns, so the same failure does not stack dialogs.
	 */
	private Set reportedErrors;
	/**
	 * Matched as a substring of the exception message; the other two names below are only keys in
	 * reportedErrors.
	 */
	private static final String UNAUTHORIZED = "Unauthorized";
	private static final String CONNECT_EXCEPTION_NAME = "ConnectException";
	private static final String TIMEOUT_EXCEPTION_NAME = "MongoTimeoutException";
	private static final String TAB_ID = "ServerStatusChartsTab";
	
	/**
	 * Construction and initialize() happen together here, so the tab is fully set up before it is
	 * returned.
	 */
	public static ServerStatusChartsTab create(Composite parent, ConnectionInfo cInfo) {
		final ServerStatusChartsTab result = new ServerStatusChartsTab(parent, cInfo);
		result.initialize();
		return result;
	}
	
	/**
	 * The selector row is built before the canvas, so the canvas takes the remaining space below
	 * it.
	 */
	private ServerStatusChartsTab(Composite parent, ConnectionInfo cInfo) {
		super(parent, SWT.NONE, cInfo);
		this.chartExecutor = Executors.newSingleThreadExecutor();
		this.chartWidgets = new HashMap<>();
		this.selectedChartIds = new LinkedHashSet<>();
		this.paused = new AtomicBoolean(false);
		this.reportedErrors = new HashSet();
		// A daemon thread, so a pending timer does not keep the JVM alive.
		this.timer = new Timer(true);
		this.optionsMenu = new Menu(this.getShell());
		this.setLayout(GridLayoutFactory.fillDefaults().margins(0, 0).create());
		this.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		this.createSelector(this);
		this.chartView = new ChartCanvas(this, SWT.NONE);
		this.chartView.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		// Nine groups whose ids equal their list positions, which the range filters in
		// loadSettings and loadState rely on. One field can back several series:
		// connections.totalCreated is in group 3 with flag true and in group 6 with flag false,
		// and the network fields repeat between groups 4 and 7 and between groups 5 and 8. Only
		// groups 5 and 8 pass byte-size formatters.
		this.chartGroups = Lists.newArrayList(new ChartGroup[] {new ChartGroup(0, "Operation Counts", "The number of database operations by type during the update period.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Query", "opcounters.query", true), new ChartSeries("Getmore", "opcounters.getmore", true), new ChartSeries("Insert", "opcounters.insert", true), new ChartSeries("Update", "opcounters.update", true), new ChartSeries("Delete", "opcounters.delete", true)})), new ChartGroup(1, "Active Clients", "The number of the active client connections performing read and write operations.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Readers", "globalLock.activeClients.readers", false), new ChartSeries("Writers", "globalLock.activeClients.writers", false)})), new ChartGroup(2, "Current Queue", "The number of operations that are currently queued and waiting for the read or write lock.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Readers", "globalLock.currentQueue.readers", false), new ChartSeries("Writers", "globalLock.currentQueue.writers", false)})), new ChartGroup(3, "Current Connections", "The number of incoming connections from clients to the database server.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("In use", "connections.current", false), new ChartSeries("Available", "connections.available", false), new ChartSeries("Created", "connections.totalCreated", true)})), new ChartGroup(4, "Current Network Requests", "The number of distinct requests that the server has received during the update period.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Number of requests", "network.numRequests", true)})), new ChartGroup(5, "Current Network Traffic", "The number of bytes that reflects the amount of network traffic received by and sent from this database during the update period.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Bytes in", "network.bytesIn", true), new ChartSeries("Bytes out", "network.bytesOut", true)}), n -> BinarySubtypes.formatSize(n), n -> BinarySubtypes.formatSizeShort(n)), new ChartGroup(6, "Total Connections Created", "Count of all incoming connections created to the server. This number includes connections that have since closed.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Total created", "connections.totalCreated", false)})), new ChartGroup(7, "Total Network Requests", "The total number of distinct requests that the server has received.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Number of requests", "network.numRequests", false)})), new ChartGroup(8, "Total Network Traffic", "The total number of bytes that reflects the amount of network traffic received by and sent from this database.", Lists.newArrayList(new ChartSeries[] {new ChartSeries("Bytes in", "network.bytesIn", false), new ChartSeries("Bytes out", "network.bytesOut", false)}), n -> BinarySubtypes.formatSize(n), n -> BinarySubtypes.formatSizeShort(n))});
		// Shows every group until loadSettings or loadState replaces the selection.
		this.selectedChartIds.addAll(this.chartGroups.stream().map(ch -> ch.id).collect(Collectors.toList()));
		// The timer and the executor are stopped on dispose so no refresh runs against a disposed
		// tab. The series menu belongs to the shell, so it is disposed with the tab.
		this.addDisposeListener(e -> {
			if (this.timer != null) {
				this.timer.cancel();
			}
			this.chartExecutor.shutdownNow();
			this.optionsMenu.dispose();
		});
		// A null connection means the restore constructor is running; it takes settings from the
		// saved state and schedules once the connection comes back.
		if (cInfo != null) {
			this.loadSettings();
			this.scheduleRefresh(this.updatePeriodMillis, TimeUnit.MILLISECONDS);
		}
	}

	static {
		// Entries are added in ascending order of milliseconds.
		INTERVAL_MILLIS_BY_LABEL = ImmutableMap.builder().put("1 sec", 1000)
			.put("2 sec", 2000).put("5 sec", 5000).put("10 sec", 10000).
			put("30 sec", 30000).put("1 min", 60000).put("2 min", 120000).
			put("5 min", 300000).put("10 min", 600000).build();
	}
	
	/**
	 * Restores a saved tab. State is loaded before the connection returns, so the callback
	 * schedules with the restored period and chart selection.
	 */
	private ServerStatusChartsTab(ChartsState state, RestoreContext context) {
		this((Composite) context.get("parent"), null);
		this.markRestored();
		this.loadState(state);
		this.loadFields(state);
		// Refreshing starts only once restoreConnection supplies a connection.
		this.restoreConnection(state, cInfo -> {
			this.serverSelector.setConnection(cInfo);
			this.scheduleRefresh(this.updatePeriodMillis, TimeUnit.MILLISECONDS);
		});
	}
	
	/**
	 * Reads the selection and period from the stored settings and snaps the period to a combo
	 * value.
	 */
	private void loadSettings() {
		this.selectedChartIds.clear();
		// Ids outside 0 to 8 are dropped; for example, a stored set {2, 12} becomes {2}.
		this.selectedChartIds.addAll(ShortcutChangeNotifier.getInstance().getServerStatusCharts().stream().filter(integer -> integer.intValue() >= 0 && integer.intValue() < this.chartGroups.size()).collect(Collectors.toSet()));
		// If no valid id remains, all nine charts are shown.
		if (this.selectedChartIds.isEmpty()) {
			this.selectedChartIds.addAll(IntStream.range(0, this.chartGroups.size()).boxed().collect(Collectors.toList()));
		}
		this.updatePeriodMillis = ShortcutChangeNotifier.getInstance().getServerStatusPeriod();
		if (this.updatePeriodMillis == 0) {
			this.updatePeriodMillis = 2000;
		}
		// pick the first interval that is at least the stored period
		Iterator iterator = INTERVAL_MILLIS_BY_LABEL.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry entry = (Entry)iterator.next();
			// Example: a stored 3000 ms skips 1000 and 2000 and stops at 5000, showing "5 sec". A
			// period above 600000 matches nothing, so it is kept as stored and the combo text is
			// not changed.
			if (((Integer)entry.getValue()).intValue() >= this.updatePeriodMillis) {
				this.updatePeriodMillis = ((Integer)entry.getValue()).intValue();
				this.frequencyCombo.setText((String)entry.getKey());
				break;
			}
		}
	}
	
	/**
	 * Persists the current period and chart selection, then saves the settings store; runs after
	 * each valid frequency change.
	 */
	final void applySettings() {
		ShortcutChangeNotifier.getInstance().setServerStatusSettings(this.updatePeriodMillis, this.selectedChartIds);
		ShortcutChangeNotifier.getInstance().save();
	}
	
	private void createSelector(Composite parent) {
		this.selectorComposite = new Composite(parent, SWT.NONE);
		// Two columns: the server selector on the left and the right-aligned control row on the
		// right.
		this.selectorComposite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).spacing(0, -1).margins(0, 0).create());
		this.selectorComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		this.serverSelector = ServerSelector.create(selectorComposite, getConnectionInfo(),
				getDatabaseName(),
				getCollectionName(),
				SelectionScope.COLLECTION, Optional.empty());
		if (getConnectionInfo() != null) {
			this.serverSelector.setConnection(getConnectionInfo());
		}
	  
		Composite updated = new Composite(this.selectorComposite, SWT.NONE);
		// Six columns for pause button, spacer, label, combo, spacer and link.
		updated.setLayout(GridLayoutFactory.swtDefaults().numColumns(6).margins(2, 0).spacing(5, 0).create());
		updated.setLayoutData(GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).grab(true, false).create());
		
		this.pauseButton = new Button(updated, SWT.NONE);
		this.pauseButton.setText("Pause Charts");
		this.pauseButton.addSelectionListener(new PauseButtonListener(this));
		
		(new Label(updated, SWT.NONE)).setLayoutData(GridDataFactory.fillDefaults().hint(8, SWT.DEFAULT).create());
		Label frequencyLabel = new Label(updated, SWT.NONE);
		frequencyLabel.setLayoutData(GridDataFactory.fillDefaults().indent(0, OsUtils.isMac() ? 6 : 5).create());
		frequencyLabel.setText("Update frequency:");
		this.frequencyCombo = (Combo)WidgetFactory.COMBO.create(updated);
		this.frequencyCombo.setLayoutData(GridDataFactory.swtDefaults().create());
		this.frequencyCombo.setItems(UPDATE_INTERVAL_LABELS);
		// Set before the modify listener is added, so this default does not trigger a reschedule.
		this.frequencyCombo.setText(UPDATE_INTERVAL_LABELS[1]);
		this.frequencyCombo.addModifyListener(e -> {
			String selected = this.frequencyCombo.getText();
			// With no connection, or with text that is not one of the labels, the timer is left
			// alone and settings are not saved, but the state change is still announced.
			if ( (getConnectionInfo() != null) && INTERVAL_MILLIS_BY_LABEL.containsKey(selected)) {
				this.scheduleRefresh(((Integer)INTERVAL_MILLIS_BY_LABEL.get(selected)).intValue(), TimeUnit.MILLISECONDS);
				this.applySettings();
			}
			this.fireStateChanged();
		});
		registerWidget(this.frequencyCombo, "updateFrequency");
		
		(new Label(updated, SWT.NONE)).setLayoutData(GridDataFactory.fillDefaults().hint(8, SWT.DEFAULT).create());
		Link selectChartsLink = new Link(updated, SWT.NONE);
		selectChartsLink.setLayoutData(GridDataFactory.fillDefaults().indent(0, OsUtils.isMac() ? 6 : 5).create());
		selectChartsLink.setText("<a>Select Charts</a>");
		selectChartsLink.addSelectionListener(new SelectChartsListener(this));
	}
  
	/**
	 * Brings the button text and every chart view in line with the paused flag.
	 */
	final void updatePauseState() {
		if (!this.paused.get()) {
			this.pauseButton.setText("Pause Charts");
		} else {
			this.pauseButton.setText("Resume Charts");
		}
		// Re-lays out the row because the two button texts differ in length.
		this.selectorComposite.layout(true, true);
		this.chartWidgets.values().forEach(w -> w.setPaused(this.paused.get()));
	}
	
	final void openSettings() {
		// Charts are rebuilt only when the dialog closes with OK.
		if (this.createSettingsDialog().open() == Dialog.OK) {
			this.buildCharts();
		}
	}
	
	/**
	 * Places the chart nodes on a six-column grid using a table of (column, row, span) triples
	 * chosen by the number of charts.
	 */
	private void layoutWidgets(GridPane chartGrid) {
		for(int i = 0; i < 6; ++i) {
			chartGrid.addColumn(i, new Node[0]);
		}
		
		ColumnConstraints constraints = new ColumnConstraints();
		// Each column gets one sixth of the width, 100 / 6 percent.
		constraints.setPercentWidth(16.666666666666668D);
		int i;
		
		for(i = 0; i < 6; ++i) {
			chartGrid.getColumnConstraints().add(constraints);
		}

		// column, row and column span of each chart, keyed by the number of charts
		List layout = (List) ImmutableMap.builder().put(1,
			Lists.newArrayList(new Integer[]{0,0,6})).
		  put(2, Lists.newArrayList(new Integer[]{0,0,6,0,1,6})).
		  put(3, Lists.newArrayList(new Integer[]{0,0,6,0,1,3,3,1,3})).
		  put(4, Lists.newArrayList(new Integer[]{0,0,3,3,0,3,0,1,3,3,1,3})).
		  put(5, Lists.newArrayList(new Integer[]{0,0,6,0,1,3,3,1,3,0,2,3,3,2,3})).
		  put(6, Lists.newArrayList(new Integer[]{0,0,3,3,0,3,0,1,3,3,1,3,0,2,3,3,2,3})).
		  put(7, Lists.newArrayList(new Integer[]{0,0,3,3,0,3,0,1,3,3,1,3,0,2,2,2,2,2,4,2,2})).
		  put(8, Lists.newArrayList(new Integer[]{0,0,3,3,0,3,0,1,2,2,1,2,4,1,2,0,2,2,2,2,2,4,2,2})).
		  put(9, Lists.newArrayList(new Integer[]{0,0,2,2,0,2,4,0,2,0,1,2,2,1,2,4,1,2,0,2,2,2,2,2,4,2,2})).build()
		  .get(chartGrid.getChildren().size());
		// Example with three charts: the triples 0,0,6 then 0,1,3 then 3,1,3 put the first chart
		// across row 0 and the other two side by side in row 1. With no charts the table lookup
		// gives null, but this loop body never runs.
		for(int layoutIndex = 0; layoutIndex < chartGrid.getChildren().size(); ++layoutIndex) {
			Node chartNode = chartGrid.getChildren().get(layoutIndex);
			i = (Integer) layout.get(layoutIndex * 3 + 1);
			GridPane.setColumnIndex(chartNode, (Integer) layout.get(layoutIndex * 3));
			GridPane.setRowIndex(chartNode, i);
			GridPane.setColumnSpan(chartNode, (Integer) layout.get(layoutIndex * 3 + 2));
			
			// Adds row constraints until the chart's row has one, so every row from 0 to the
			// highest used row exists.
			while(chartGrid.getRowConstraints().size() <= i) {
				chartGrid.getRowConstraints().add(new RowConstraints());
			}
		}
	}
	
	/**
	 * Replaces the whole JavaFX scene with a new one holding only the selected charts, then fills
	 * it with the current data.
	 */
	final void buildCharts() {
		this.chartWidgets.clear();
		VBox root = new VBox();
		Color backgroundColor = ThemeManager.INSTANCE.isDarkTheme() ? Theme.getColor("secondary-background") : ColorUtils.rgb(255, 255, 255);
		// JavaFX colours take components from 0 to 1, so SWT's 0 to 255 values are divided by 255.
		root.setBackground(new Background(new BackgroundFill[]{new BackgroundFill(javafx.scene.paint.Color.color(backgroundColor.getRed() / 255.0D, backgroundColor.getGreen() / 255.0D, backgroundColor.getBlue() / 255.0D), CornerRadii.EMPTY, Insets.EMPTY)}));
		root.setFillWidth(true);
		root.setAlignment(Pos.TOP_CENTER);
		this.chartView.setScene(new Scene(root));
		GridPane grid = new GridPane();
		root.getChildren().add(grid);
		// The chart's mouse handlers run on the JavaFX thread, so the menu is built on the SWT thread.
		Consumer<ChartGroup> openMenu = group -> this.getDisplay().asyncExec(() -> {
			// Items from the previous opening are disposed, so the menu lists only this group's
			// series.
			MenuItem[] old = this.optionsMenu.getItems();
      
			for(MenuItem m : old) {
				m.dispose();
			}
      
			// A disabled header item acts as a title above the check items.
			MenuItem seriesHeader = new MenuItem(this.optionsMenu, SWT.CASCADE);
			seriesHeader.setText("Visible Graph Lines:");
			seriesHeader.setEnabled(false);
      
			for (ChartSeries series : group.series) {
				MenuItem menuItem = new MenuItem(this.optionsMenu, SWT.CHECK);
				menuItem.setText(series.name);
				// Check marks mirror each series' current visibility.
				menuItem.setSelection(series.visible);
				menuItem.addSelectionListener(new ContextMenuItemListener(this, series, menuItem));
			}
			
			this.optionsMenu.setVisible(true);
		});
		
		(this.chartGroups.stream().filter(group -> this.selectedChartIds.contains(group.id))).forEach(group -> {
			LineChartView chartWidget = (new LineChartBuilder()).animated(false)
          .tooltipFormatter((point, seriesName, value) -> {
					// Point keys count seconds from the group's start time; for example, key 30 is
					// startTime plus 30 seconds. The extra value carries the series, and the value
					// is shown with the group's label formatter.
					Date date = Date.from(group.startTime.plus(((Long)point.getKey()).longValue(), ChronoUnit.SECONDS));
					ChartSeries series = (ChartSeries)point.getExtraValue();
					return "[" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH).format(date) + "] " + series.name + ": " + group.labelFormatter.apply(point.getYValue());
        })
           .valueFormatter(value -> group.valueFormatter.apply(value))
				   .title(group.title).padding(new Insets(SwtHelper.scaleY(20), 0.0D, 0.0D, 0.0D))
           .legendVisible(true).paused(this.paused.get()).legendSide(Side.BOTTOM).autoRanging(true)
				   .build(event -> {
             // Primary clicks reported by the chart and secondary clicks on the node both open the
             // same series menu.
             if (event.getButton() == MouseButton.PRIMARY) {
					     openMenu.accept(group);
				     }
        });
			grid.getChildren().add(chartWidget.getNode());
      
			chartWidget.getNode().setBackground(new Background(new BackgroundFill[]{new BackgroundFill(javafx.scene.paint.Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)}));
			chartWidget.getNode().setOnMouseClicked(mouseEvent -> {
				if (mouseEvent.getButton() == MouseButton.SECONDARY) {
          openMenu.accept(group);
				}
        });
			// There are only nine groups, so every built chart is stored here.
			if (this.chartWidgets.size() < 9) {
			  this.chartWidgets.put(group.id, chartWidget);
      }
        
		});
		
		// Layout runs after all nodes are added because the triple table is chosen by the child
		// count.
		this.layoutWidgets(grid);
		this.refreshWidgets();
	}
	
	private Dialog createSettingsDialog() {
		return new SettingsDialog(this, this.getShell());
	}
	
	/**
	 * Restarts polling at a new period. All groups get the period, the old timer is cancelled, and
	 * a new daemon timer runs RefreshTask at once and then with the period as a fixed delay.
	 */
	private void scheduleRefresh(int period, TimeUnit timeUnit) {
		this.updatePeriodMillis = period;
		// A fresh baseline time handed to the new task; each reschedule starts a new one.
		AtomicLong lastTimeNano = new AtomicLong(System.nanoTime());
		this.chartGroups.forEach(group -> group.setPeriod(period, timeUnit));
		// A cancelled Timer cannot schedule again, hence a new Timer after cancel.
		this.timer.cancel();
		this.timer = new Timer(true);
		this.timer.schedule(new RefreshTask(this, lastTimeNano, period, timeUnit), 0L,
      TimeUnit.MILLISECONDS.convert((long)period, timeUnit) );
		// Clears every group's points and rebuilds the charts, so the new period starts with empty
		// charts.
		this.resetCharts();
	}
	
	final void resetCharts() {
		this.chartGroups.forEach(group -> group.clear());
		this.buildCharts();
	}
	
	/**
	 * Every group is updated, including unselected ones, before the visible charts are redrawn.
	 */
	void updateFromDocument(Document result) {
		this.chartGroups.forEach(group -> group.update(result));
		this.refreshWidgets();
	}
	
	/**
	 * Posts a redraw to the UI thread; each pass also checks the server status and sends failures
	 * to reportError.
	 */
	private void refreshWidgets() {
		if (!this.isDisposed()) {
			this.getDisplay().asyncExec(() -> {
				// Checked again because asyncExec runs later on the UI thread, and the tab may
				// have been disposed in between. A restored tab has neither a connection nor data
				// until restoreConnection supplies the connection.
				if (!this.isDisposed() && this.getConnectionInfo() != null) {
					// The status callback does nothing; only failures are handled, and they are
					// reported unless the display is gone.
					this.getConnectionInfo().getServerMonitor().checkStatus(this.getConnectionInfo(), status -> {}, e -> {
						if (!this.getDisplay().isDisposed()) {
							this.reportError(e);
						}
					});
					chartGroups.stream().filter(group -> selectedChartIds.contains(group.id))
          .forEach(group -> {
						List seriesMaps = new ArrayList<>();
						LineChartView widget = this.chartWidgets.get(group.id);
						// Points shown = max(100, width in px) / scaled 20 px. Example: an 800 px
						// wide chart with scaleX(20) = 20 shows the last 40 points; a chart not
						// yet laid out (width 0) shows 5.
						int ptCount = Math.max(100, (int)widget.getNode().getWidth()) / SwtHelper.scaleX(20);
						for (int i = 0; i<group.series.size(); i++) {
							ChartSeries series = group.series.get(i);
							if (series.visible) {
								// Takes the newest ptCount points; for example, 50 points with
								// ptCount 40 gives indices 10 to 49, and fewer points than ptCount
								// gives all of them.
								seriesMaps.add(ChartSeriesData
                    .of(series.data.subList(Math.max(0, series.data.size() - ptCount), series.data.size()))
                    .withName(series.name));
							}
						}
           
						// Hidden series are left out of the list, so the chart shows only the
						// visible ones.
						widget.setData(seriesMaps);
					});
				}
			});
		}
	}
	
	/**
	 * Shows at most one dialog per error kind at a time: the key is added before the dialog is
	 * queued and removed after showError returns. Permission errors are detected by message,
	 * connection loss and timeouts by type, and any other error is keyed by its message.
	 */
	final void reportError(Throwable throwable) {
		if (throwable.getMessage() != null && throwable.getMessage().contains(UNAUTHORIZED)) {
			this.logError(throwable);
			if (!this.reportedErrors.contains(UNAUTHORIZED)) {
				this.reportedErrors.add(UNAUTHORIZED);
				this.getDisplay().asyncExec(() -> {
          // Missing permissions stop the chart executor from accepting new work.
          chartExecutor.shutdown();
          ErrorDialogs.showError(this.getShell(), "Insufficient permissions on $admin database",
          "Currently authenticated user cannot execute commands on admin database. Please ensure you have read privileges to be able to see charts.",
          throwable);
          this.reportedErrors.remove(UNAUTHORIZED);
        });
			}
		} else if (throwable instanceof ConnectException) {
			if (!this.reportedErrors.contains(CONNECT_EXCEPTION_NAME)) {
				this.reportedErrors.add(CONNECT_EXCEPTION_NAME);
				this.getDisplay().asyncExec(() -> {
          ErrorDialogs.showError(this.getShell(),
            "Could not display server status charts, because the connection is lost.", throwable);
          this.reportedErrors.remove(CONNECT_EXCEPTION_NAME);
        });
			}
		} else if (throwable instanceof MongoTimeoutException) {
			if (!this.reportedErrors.contains(TIMEOUT_EXCEPTION_NAME)) {
				this.reportedErrors.add(TIMEOUT_EXCEPTION_NAME);
				this.getDisplay().asyncExec(() -> {
          ErrorDialogs.showError(this.getShell(),
						"Could not display server status charts, because the request timed out.", throwable);
					this.reportedErrors.remove(TIMEOUT_EXCEPTION_NAME);
        });
			}
		} else if (!this.reportedErrors.contains(throwable.getMessage())) {
			this.reportedErrors.add(throwable.getMessage());
			this.logError(throwable);
			this.getDisplay().asyncExec(() -> {
        ErrorDialogs.showError(this.getShell(), "Could not display server status charts.", throwable);
				this.reportedErrors.remove(throwable.getMessage());
      });
		}
	}
	
	/**
	 * Only the first MongoException per tab is sent to UsageTracker; other throwable types are
	 * never logged here.
	 */
	private void logError(Throwable throwable) {
		if (!this.serverErrorLogged && throwable instanceof MongoException) {
			UsageTracker.INSTANCE.logFailedReadingServerStatusCharts((MongoException) throwable);
			this.serverErrorLogged = true;
		}
	}
	
	@Override
	public final ChartsState getState() {
		ChartsState state = new ChartsState();
		saveConnectionState(state);
		saveTabState(state);
		this.saveServerSelector(state);
		this.saveFlags(state);
		this.saveFields(state);
		return state;
	}
	
	private void saveServerSelector(ChartsState state) {
		state.putServerSelector(this.serverSelector);
	}
	
	private void saveFlags(ChartsState state) {
		// These keys are read back by loadState.
		state.put("pause", this.paused.get());
		state.put("timePeriod", this.updatePeriodMillis);
		state.put("selectedCharts", this.selectedChartIds);
	}
	
	/**
	 * Stores each series' visibility under "groupId.fieldKey", e.g. "5.network.bytesIn". The id
	 * prefix keeps apart a field used in two groups, such as connections.totalCreated in groups 3
	 * and 6.
	 */
	private void saveFields(ChartsState state) {
		PathMap fieldsMap = new PathMap();
		Iterator groupIterator = this.chartGroups.iterator();
		
		while(groupIterator.hasNext()) {
			ChartGroup group = (ChartGroup)groupIterator.next();
			Iterator seriesIterator = group.series.iterator();
			
			while(seriesIterator.hasNext()) {
				ChartSeries series = (ChartSeries)seriesIterator.next();
				fieldsMap.put(group.id + "." + series.key, series.visible);
			}
		}
		
		state.put("fields", fieldsMap.toMap());
	}
	
	/**
	 * Reads the same composed keys; a missing map or entry leaves the series visibility as it is.
	 */
	private void loadFields(ChartsState state) {
		Map fields = (Map)state.get("fields");
		if (fields != null) {
			PathMap fieldsMap = new PathMap(fields);
			for (ChartGroup group : this.chartGroups) {
				for (ChartSeries series : group.series) {
					Boolean visible = (Boolean)fieldsMap.get(group.id + "." + series.key);
					if (visible != null) {
						series.visible = visible;
					}
				}
			}
		}
	}
	
	/**
	 * Expects the keys written by saveFlags; the selected ids are filtered to valid group indices,
	 * as in loadSettings.
	 */
	private void loadState(ChartsState state) {
		// Set before updatePauseState, so the button text matches the restored state.
		this.paused.set((Boolean)state.get("pause"));
		this.updatePauseState();
		// The set from Collectors.toSet has no fixed order, which does not matter because charts
		// are drawn in chartGroups order.
		this.selectedChartIds = ((Set<Integer>)state.get("selectedCharts")).stream().filter(integer -> {
			return integer >= 0 && integer < this.chartGroups.size();
		}).collect(Collectors.toSet());
		this.updatePeriodMillis = (Integer)state.get("timePeriod");
		// A tab saved without a connection has period 0, which Timer refuses: it counts as unset, as in
		// loadSettings.
		if (this.updatePeriodMillis == 0) {
			this.updatePeriodMillis = 2000;
		}
	}
}
