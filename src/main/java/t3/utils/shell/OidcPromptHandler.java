/*
 * Watches shell output during an OIDC login and shows the matching UI. The collector stores each
 * output line. Once any line mentions "waiting", the prompt listener pulls a URL and a code from
 * all lines seen so far. It then shows either a code prompt or a browser-authentication dialog on
 * the UI thread, and the closer later dismisses whichever of the two exists. `promptPending`
 * limits this to one prompt per handler.
 */
package t3.utils.shell;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.oidc.AuthPrompt;
import t3.utils.ErrorHandler;
import t3.utils.swt.SwtHelper;
import t3.utils.gui.dialogs.StatusDialog;
import t3.utils.gui.dialogs.StatusSeverity;

public class OidcPromptHandler {

    /**
     * Lines are kept in arrival order and never cleared, so each check sees all earlier output.
     */
    private final List<String> outputLines = new ArrayList<>();

    private volatile AuthPrompt codePrompt;
    private volatile StatusDialog browserDialog;
    /**
     * Volatile, as are the two UI fields: they are written and read from different threads.
     */
    private volatile boolean promptPending = true;
    private String database = "";

    public Consumer<String> createOutputCollector() {
        return (line) -> {
            // Null, the end-of-output marker, is not stored.
            if (line != null) {
                outputLines.add(line);
            }
        };
    }

    public Consumer createCloser() {
        return (v) -> {
            SwtHelper.runAsync(() -> {
                // The code prompt takes precedence; if it exists, the browser dialog is not closed
                // here.
                if (codePrompt != null) {
                    codePrompt.dismiss();
                } else if (browserDialog != null) {
                    browserDialog.close();
                }
            });
        };
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public Consumer createPromptListener() {
        return (v) -> {
            if (promptPending &&
                    outputLines.stream().anyMatch(s -> s.toLowerCase().contains("waiting"))) {

                promptPending = false;
                // Lines are joined with no separator before the URL and code are searched for.
                String fullOutput = String.join("", outputLines);
                String extractedUrl = extractUrl(fullOutput);
                String authCode = extractAuthCode(fullOutput);

                // The code prompt needs both a URL and a code. If either is missing, the raw
                // output is shown in an information dialog instead.
                if (!StringUtils.isBlank(extractedUrl) && !StringUtils.isBlank(authCode)) {
                    SwtHelper.runAsync(() -> {
                        codePrompt = new AuthPrompt();
                        codePrompt.showCode(extractedUrl, authCode, database);
                    });
                } else {
                    SwtHelper.runAsync(() -> {
                        browserDialog = new StatusDialog(
                                t3.dataman.gui.MainWindow.getShell(),
                                "Complete authentication in the browser",
                                fullOutput,
                                StatusDialog.options()
                                        .severity(StatusSeverity.INFORMATION)
                                        .header("Browser authentication needed")
                        );
                        browserDialog.open();
                    });
                }
            }
        };
    }

    private String extractAuthCode(String output) {
        if (output == null) return null;
        // The search begins after the first "code", ignoring case. For example, "Enter the code
        // ABCD1234 at ..." yields "ABCD1234", because the token needs 6 or more uppercase letters
        // or digits between word boundaries.
        int idx = output.toLowerCase().indexOf("code");
        if (idx == -1) return null;
        String remaining = output.substring(idx + 4);
        Pattern pattern = Pattern.compile("\\b[A-Z0-9]{6,}\\b");
        Matcher matcher = pattern.matcher(remaining);
        return matcher.find() ? matcher.group() : null;
    }

    private String extractUrl(String output) {
        if (output == null) return null;
        // The match runs up to the first whitespace, so trailing punctuation stays part of the
        // URL.
        Pattern pattern = Pattern.compile("https?://[^\\s]+");
        Matcher matcher = pattern.matcher(output);
        return matcher.find() ? matcher.group() : null;
    }

    public BooleanSupplier createCancelCheck() {
        // The check always returns false, so commands run with it are never cancelled.
        return () -> false;
    }

    public ErrorHandler createErrorLogger() {
        // title is the log format, and message is its argument.
        return (title, message, error) -> Logger.error(error, title, message);
    }
}
