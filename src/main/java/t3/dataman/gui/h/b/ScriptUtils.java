/*
 * Static helpers for script units, with no shared state. They work out where a unit's output file
 * goes, falling back to a folder under a base directory named from the unit's naming rule and
 * connection. They also split a path into sanitized segments with Windows-specific handling,
 * replace the last match of a substring, and turn parser errors into one user-facing message.
 */
package t3.dataman.gui.h.b;

import com.google.api.client.util.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

import t3.dataman.gui.h.a.b.ScriptUnit;
import t3.utils.BinarySubtypes;
import t3.utils.OsUtils;
import t3.utils.export.TargetType;
import t3.utils.export.FileTarget;
import t3.utils.n.c.ScriptOutput;
import t3.utils.ArgumentFormatter;
import t3.utils.mongo.execution.PathUtils;
import t3.utils.y.e.a.ScriptParser;

public class ScriptUtils {
    /**
     * Only a FileTarget supplies its own path, taken from its toString; a missing target or any
     * other target type falls back to defaultOutputPath.
     */
    public static String resolveOutputPath(String saveAt, ScriptUnit unit, String jobType, String connectionName) {
        if (unit.getOutputTarget() == null) {
            return defaultOutputPath(saveAt, unit, jobType, connectionName);
        }
        TargetType targetType = unit.getOutputTarget().getTargetType();
        if (targetType instanceof FileTarget) {
            return targetType.toString();
        }
        return defaultOutputPath(saveAt, unit, jobType, connectionName);
    }

    /**
     * Builds saveAt/<folder>/output<extension>: a folder named X and extension ".json" give
     * saveAt/X/output.json. The extension is appended as is, so it has to include its dot.
     */
    public static String defaultOutputPath(String saveAt, ScriptUnit unit, String jobType, String connectionName) {
        String dirName = PathUtils.buildFolderName(
                unit.getOutputNaming().resolve(jobType), connectionName
        );
        String fileName = FilenameUtils.concat(
                dirName, "output"
        );
        fileName += unit.getFileExtension();
        return new File(saveAt, fileName).getPath();
    }

    public static String replaceLastOccurrence(String input, String toFind, String replacement) {
        // toFind must occur in input, or the index is -1 and the append below throws. Example:
        // input "a.b.c", toFind "." and replacement "_" give index 3 and the result "a.b_c".
        int lastOccurrenceIndex = input.lastIndexOf(toFind);
        StringBuilder s = new StringBuilder();
        s.append(input, 0, lastOccurrenceIndex);
        s.append(replacement);
        s.append(input.substring(lastOccurrenceIndex + toFind.length()));
        return s.toString();
    }

    public static List splitPathSegments(String path, String replacer) {
        // The separator is quoted because the Windows backslash is a regex escape character; split
        // also drops trailing empty segments, while an absolute Unix path such as "/a/b" keeps an
        // empty first segment.
        String[] pathSegments = path.split(Pattern.quote(File.separator));
        List replacedPathSegments = new ArrayList<>();

        // NOTE: If running on Windows keep the first segment (the drive name) as it is.
        // The other segments are sanitized with the replacer.
        if (OsUtils.isWindows() && pathSegments.length > 0) {
            replacedPathSegments.add(pathSegments[0]);
        }

        replacedPathSegments.addAll(
                Arrays.stream(pathSegments)
                        .skip(OsUtils.isWindows() ? 1 : 0)
                        .map((segment) -> ArgumentFormatter.sanitize(segment, replacer))
                        .map((segment) -> {
                            // Windows does not allow file or folder names to end in a dot or
                            // space, so those trailing characters are handed to
                            // replaceTrailingChars with the replacer.
                            if (OsUtils.isWindows()) {
                                return BinarySubtypes.replaceTrailingChars(segment, replacer, Arrays.asList('.', ' '));
                            }
                            return segment;
                        })
                        .collect(Collectors.toList())
        );

        return replacedPathSegments;
    }

    public static String checkScript(String script) {
        ScriptParser scriptParser = ScriptParser.parse(script, false);
        List<ScriptOutput> errors = scriptParser.getErrors();
        if (CollectionUtils.isNotEmpty(errors)) {
            List<String> errorMessages = errors.stream()
                    .map((p) -> "Error at line " + (p.getLine() + 1) + ", position " + p.getPosition() + ": " + p.getText())
                    .collect(Collectors.toList());
            // At most ten messages are kept, followed by a "..." entry; with 15 errors the list
            // becomes 11 entries, and pluralOf receives 11.
            if (errorMessages.size() > 10) {
                List temp = new ArrayList<>(errorMessages.subList(0, 10));
                temp.add("...");
                errorMessages.clear();
                errorMessages.addAll(temp);
            }
            return "The script cannot be run as it contains the following " + BinarySubtypes.pluralOf(
                    "error", errorMessages.size()) + ":\n\n"
                    + Joiner.on('\n').join(errorMessages);
        }
        // An empty string means the script parsed without errors.
        return "";
    }
}
