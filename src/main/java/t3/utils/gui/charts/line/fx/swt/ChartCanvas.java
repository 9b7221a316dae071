package t3.utils.gui.charts.line.fx.swt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.pmw.tinylog.Logger;

import com.sun.javafx.scene.SceneHelper;

/**
 * The SWT control that shows a JavaFX scene. No registry serves javafx-swt (FXCanvas), so this control hosts the
 * scene itself: JavaFX runs on its headless Monocle platform, the scene sits in an off-screen stage, and after each
 * pulse it is rendered into an image painted on this canvas, together with the scene's popups (tooltips). SWT mouse
 * events are passed on to the scene. Unlike FXCanvas, the scene's event handlers run on the JavaFX thread, not on the
 * SWT thread: a handler that uses SWT hands that work to the display.
 */
public class ChartCanvas extends Canvas {

	private static boolean started;

	private volatile Stage stage;
	private volatile Scene scene;
	private Image image;
	private boolean capturing;
	private final AtomicBoolean captureQueued = new AtomicBoolean();
	private final Runnable pulseListener = this::queueCapture;
	private final ListChangeListener<Window> windowsListener = change -> queueCapture();

	public ChartCanvas(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		startPlatform(parent.getDisplay());
		addPaintListener(e -> {
			if (image != null && !image.isDisposed()) {
				e.gc.drawImage(image, 0, 0);
			}
		});
		addListener(SWT.Resize, e -> {
			Point size = getSize();
			Platform.runLater(() -> resizeStage(size.x, size.y));
		});
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseExit }) {
			addListener(type, this::passMouseEvent);
		}
		addDisposeListener(e -> {
			Platform.runLater(() -> {
				Window.getWindows().removeListener(windowsListener);
				if (stage != null) {
					stage.hide();
				}
			});
			if (image != null) {
				image.dispose();
			}
		});
	}

	/**
	 * Starts JavaFX on the headless Monocle platform, once per program.
	 */
	static synchronized void startPlatform(Display display) {
		if (started) {
			return;
		}
		System.setProperty("glass.platform", "Monocle");
		System.setProperty("monocle.platform", "Headless");
		System.setProperty("prism.order", "sw");
		System.setProperty("headless.geometry", "3840x2160");
		CountDownLatch latch = new CountDownLatch(1);
		try {
			Platform.startup(latch::countDown);
			latch.await();
		} catch (IllegalStateException e) {
			// already started
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Platform.setImplicitExit(false);
		// JavaFX's threads would keep the program running after the display is gone.
		display.disposeExec(Platform::exit);
		started = true;
	}

	/**
	 * Shows the scene. It is put into the stage once the current SWT event is handled, so the caller may go on
	 * filling it on the SWT thread until then.
	 */
	public void setScene(Scene newScene) {
		getDisplay().asyncExec(() -> {
			if (isDisposed()) {
				return;
			}
			Point size = getSize();
			Platform.runLater(() -> {
				// A new stage for each scene: a shown stage would take the new scene's preferred size.
				if (stage != null) {
					scene.removePostLayoutPulseListener(pulseListener);
					stage.hide();
				} else {
					Window.getWindows().addListener(windowsListener);
				}
				stage = new Stage(StageStyle.UNDECORATED);
				stage.setX(0);
				stage.setY(0);
				scene = newScene;
				stage.setScene(newScene);
				newScene.addPostLayoutPulseListener(pulseListener);
				resizeStage(size.x, size.y);
				stage.show();
				queueCapture();
			});
		});
	}

	public Scene getScene() {
		return scene;
	}

	private void resizeStage(int width, int height) {
		if (stage != null) {
			stage.setWidth(Math.max(1, width));
			stage.setHeight(Math.max(1, height));
		}
	}

	private void queueCapture() {
		if (!capturing && captureQueued.compareAndSet(false, true)) {
			Platform.runLater(this::capture);
		}
	}

	/**
	 * Renders the scene and its showing popups into pixels (on the JavaFX thread) and paints them here.
	 */
	private void capture() {
		captureQueued.set(false);
		if (scene == null || stage == null || !stage.isShowing()) {
			return;
		}
		int width = (int) Math.ceil(scene.getWidth());
		int height = (int) Math.ceil(scene.getHeight());
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] pixels = new int[width * height];
		capturing = true;
		try {
			blend(scene.snapshot(null), pixels, width, height, 0, 0);
			for (Window window : Window.getWindows()) {
				if (window instanceof PopupWindow && window.isShowing()
						&& ((PopupWindow) window).getOwnerWindow() == stage && window.getScene() != null) {
					Node root = window.getScene().getRoot();
					SnapshotParameters parameters = new SnapshotParameters();
					parameters.setFill(Color.TRANSPARENT);
					blend(root.snapshot(parameters, null), pixels, width, height,
							(int) (window.getX() - stage.getX() + root.getBoundsInParent().getMinX()),
							(int) (window.getY() - stage.getY() + root.getBoundsInParent().getMinY()));
				}
			}
		} catch (RuntimeException e) {
			Logger.warn(e, "Could not render the chart scene");
			return;
		} finally {
			capturing = false;
		}
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(() -> {
			if (isDisposed()) {
				return;
			}
			ImageData data = new ImageData(width, height, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
			for (int y = 0; y < height; y++) {
				data.setPixels(0, y, width, pixels, y * width);
			}
			if (image != null) {
				image.dispose();
			}
			image = new Image(getDisplay(), data);
			redraw();
		});
	}

	/**
	 * Draws the image over the pixels at (left, top), blending by its alpha.
	 */
	private static void blend(WritableImage shot, int[] pixels, int width, int height, int left, int top) {
		int w = (int) shot.getWidth();
		int h = (int) shot.getHeight();
		int[] src = new int[w * h];
		shot.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), src, 0, w);
		for (int y = Math.max(0, -top); y < h && y + top < height; y++) {
			for (int x = Math.max(0, -left); x < w && x + left < width; x++) {
				int s = src[y * w + x];
				int alpha = s >>> 24;
				int i = (y + top) * width + x + left;
				if (alpha == 255) {
					pixels[i] = s;
				} else if (alpha > 0) {
					int d = pixels[i];
					int r = (((s >> 16) & 0xFF) * alpha + ((d >> 16) & 0xFF) * (255 - alpha)) / 255;
					int g = (((s >> 8) & 0xFF) * alpha + ((d >> 8) & 0xFF) * (255 - alpha)) / 255;
					int b = ((s & 0xFF) * alpha + (d & 0xFF) * (255 - alpha)) / 255;
					pixels[i] = 0xFF000000 | r << 16 | g << 8 | b;
				}
			}
		}
	}

	private void passMouseEvent(Event e) {
		Scene target = scene;
		if (target == null) {
			return;
		}
		MouseButton button = e.button == 1 ? MouseButton.PRIMARY
				: e.button == 2 ? MouseButton.MIDDLE : e.button == 3 ? MouseButton.SECONDARY : MouseButton.NONE;
		boolean primary = isDown(e, SWT.BUTTON1, 1);
		boolean middle = isDown(e, SWT.BUTTON2, 2);
		boolean secondary = isDown(e, SWT.BUTTON3, 3);
		javafx.event.EventType<MouseEvent> type;
		switch (e.type) {
		case SWT.MouseDown:
			type = MouseEvent.MOUSE_PRESSED;
			break;
		case SWT.MouseUp:
			type = MouseEvent.MOUSE_RELEASED;
			break;
		case SWT.MouseExit:
			type = MouseEvent.MOUSE_EXITED;
			break;
		default:
			type = primary || middle || secondary ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_MOVED;
			button = MouseButton.NONE;
		}
		MouseEvent event = new MouseEvent(type, e.x, e.y, e.x, e.y, button, Math.max(1, e.count),
				(e.stateMask & SWT.SHIFT) != 0, (e.stateMask & SWT.CTRL) != 0, (e.stateMask & SWT.ALT) != 0,
				(e.stateMask & SWT.COMMAND) != 0, primary, middle, secondary, false,
				e.type == SWT.MouseDown && e.button == 3, false, null);
		Platform.runLater(() -> SceneHelper.processMouseEvent(target, event));
	}

	private static boolean isDown(Event e, int mask, int button) {
		if (e.type == SWT.MouseDown && e.button == button) {
			return true;
		}
		return (e.stateMask & mask) != 0 && !(e.type == SWT.MouseUp && e.button == button);
	}
}
