/*
 * Drives a popup list of proposals for a StyledText. show snapshots the text and caret and gives
 * them to the CompletionProvider on a background task. Back on the display thread, only the newest
 * answer becomes result. open and refilter then fill the table from items matching what was typed
 * since, and apply writes the chosen item into the text. While the popup is open, keys go to
 * handleKey.
 */
package t3.utils.completion;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.BackgroundTasks;
import t3.utils.swt.SwtHelper;

/**
 * Content assist of a script editor: Ctrl+Space, or a typed '.', computes the proposals at the
 * caret in the background and shows them under it; Enter, Tab or a double click inserts the chosen
 * one, Escape cancels. The provider is disposed with the editor.
 */
public class ContentAssist {
  private final StyledText text;
  private final CompletionProvider provider;
  private Shell popup;
  private Table table;
  private CompletionResult result;
  private List<CompletionItem> shown;
  /**
   * Counts show calls; a finished computation is used only if no later show has started.
   */
  private int request;
  /**
   * True while apply edits the text, so its own Modify event neither reopens nor refilters the
   * list.
   */
  private boolean inserting;

  public ContentAssist(StyledText text, CompletionProvider provider) {
    this.text = text;
    this.provider = provider;
    text.addVerifyKeyListener(e -> {
      if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == ' ' || e.character == ' ')) {
        e.doit = false;
        show();
      } else if (isOpen()) {
        // A key the list uses is kept from the editor. Other keys edit the text, and that edit
        // refilters through the Modify listener.
        e.doit = !handleKey(e.keyCode);
      }
    });
    text.addListener(SWT.Modify, e -> {
      int caret = text.getCaretOffset();
      if (inserting) {
        return;
      } else if (caret > 0 && caret <= text.getCharCount() && ".".equals(text.getTextRange(caret - 1, 1))) {
        show();
      } else if (isOpen()) {
        refilter();
      }
    });
    // The check is deferred with asyncExec so focus has settled first. Focus moving into the table
    // keeps the list open.
    text.addListener(SWT.FocusOut, e -> text.getDisplay().asyncExec(() -> {
      if (isOpen() && !popup.isDisposed() && !table.isFocusControl()) {
        close();
      }
    }));
    text.addListener(SWT.Dispose, e -> {
      close();
      provider.dispose();
    });
  }

  /** Computes the proposals at the caret and shows them. */
  public void show() {
    String input = text.getText();
    int caret = text.getCaretOffset();
    int id = ++request;
    BackgroundTasks.addCallback(BackgroundTasks.submit(() -> provider.computeProposals(input, caret), "Code completion"),
        computed -> SwtHelper.runOnDisplay(text, () -> {
          // The answer is dropped if a newer request exists, the editor is disposed, nothing came
          // back, or the caret moved left of where the request started.
          if (id == request && !text.isDisposed() && computed != null && text.getCaretOffset() >= caret) {
            result = computed;
            open();
          }
        }), e -> { });
  }

  public boolean isOpen() {
    return popup != null && !popup.isDisposed();
  }

  /** The items of the open list. */
  public List<CompletionItem> getShownItems() {
    return shown;
  }

  private void open() {
    if (!isOpen()) {
      popup = new Shell(text.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.RESIZE);
      popup.setLayout(new FillLayout());
      table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
      table.addListener(SWT.DefaultSelection, e -> apply());
    }
    // refilter closes a new popup when nothing matches, so open checks again before placing it.
    refilter();
    if (!isOpen()) {
      return;
    }
    // The popup goes one line below the result offset, clamped to the text length, at a fixed size
    // of 420 by 220.
    Point at = text.toDisplay(text.getLocationAtOffset(Math.min(result.getOffset(), text.getCharCount())));
    Rectangle bounds = new Rectangle(at.x, at.y + text.getLineHeight(), 420, 220);
    popup.setBounds(bounds);
    popup.setVisible(true);
  }

  private String typedPrefix() {
    int caret = text.getCaretOffset();
    // For example, offset 10 and prefix "fi" give start 8, and a caret at 12 reads the four
    // characters from 8. Null closes the list.
    int start = result.getOffset() - result.getPrefix().length();
    if (caret < result.getOffset() || start < 0) {
      return null;
    }
    return text.getTextRange(start, caret - start);
  }

  private void refilter() {
    String prefix = typedPrefix();
    if (prefix == null) {
      close();
      return;
    }
    shown = result.getItems().stream().filter(i -> i.matches(prefix)).collect(Collectors.toList());
    if (shown.isEmpty()) {
      close();
      return;
    }
    table.setRedraw(false);
    table.removeAll();
    for (CompletionItem item : shown) {
      TableItem row = new TableItem(table, SWT.NONE);
      String description = item.getDescription() != null ? "  " + item.getDescription() : "";
      row.setText(item.getLabel().getString() + "  (" + item.getType() + ")" + description);
    }
    table.setSelection(0);
    table.setRedraw(true);
  }

  /** Returns true when the key was used by the list. */
  private boolean handleKey(int keyCode) {
    switch (keyCode) {
      case SWT.ARROW_DOWN:
      case SWT.ARROW_UP:
        int next = table.getSelectionIndex() + (keyCode == SWT.ARROW_DOWN ? 1 : -1);
        // Clamped, so Up on the first row or Down on the last row stays put.
        table.setSelection(Math.max(0, Math.min(table.getItemCount() - 1, next)));
        return true;
      case SWT.CR:
      case SWT.KEYPAD_CR:
      case SWT.TAB:
        apply();
        return true;
      case SWT.ESC:
        provider.cancelCompletions();
        close();
        return true;
      default:
        return false;
    }
  }

  /** Inserts the selected proposal. */
  public void apply() {
    int index = table.getSelectionIndex();
    if (index < 0) {
      return;
    }
    CompletionItem item = shown.get(index);
    int caret = text.getCaretOffset();
    int start = result.getOffset() - result.getPrefix().length();
    // Replacing covers the whole name plus anything typed since. For example, start 8, name
    // "find", offset 10 and caret 11 give end 13. Otherwise the text up to the caret is replaced.
    int end = result.isReplacing() ? start + result.getName().length() + (caret - result.getOffset()) : caret;
    int from = start + item.getReplacementStart();
    close();
    inserting = true;
    try {
      text.replaceTextRange(from, Math.min(end, text.getCharCount()) - from, item.getText());
      // For example, "find()" written at 8 with caretOffset -1 puts the caret at 13, between the
      // brackets.
      text.setCaretOffset(from + item.getText().length() + item.getCaretOffset());
    } finally {
      inserting = false;
    }
    text.setFocus();
  }

  private void close() {
    if (isOpen()) {
      popup.dispose();
    }
    popup = null;
  }
}
