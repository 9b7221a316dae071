/*
 * Loads the completion JSON resource once, when the class is first used, into four static tables:
 * global and shell-global definitions, member lists keyed by a path or type name, and for each
 * type a map from method name to the type names it returns. defs turns each JSON array into
 * CompletionDef records, and text and strings read optional values and string lists. Any failure
 * here fails class initialization, so every later use of the class fails too.
 */
package t3.utils.completion;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.utils.CompletionDef;
import t3.utils.CompletionVersions;
import t3.utils.ShellFlavor;
import t3.utils.connman.filter.VersionFilter;

/**
 * The shell's built-in API for completion, read from completion-data.json beside this class: the
 * globals, the members by path or type, the operators and hashtags, and the result types of calls.
 */
public class CompletionData {
  public static final ImmutableList<CompletionDef> GLOBALS;
  public static final List<CompletionDef> SHELL_GLOBALS;
  public static final Map<String, ImmutableList<CompletionDef>> MEMBERS = new HashMap<>();
  public static final Map<String, Map<String, ImmutableSet<String>>> RETURN_TYPES = new HashMap<>();

  static {
    JsonObject data;
    try (Reader reader = new InputStreamReader(CompletionData.class.getResourceAsStream("completion-data.json"),
        StandardCharsets.UTF_8)) {
      data = JsonParser.parseReader(reader).getAsJsonObject();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
    GLOBALS = defs(data.getAsJsonArray("globals"));
    SHELL_GLOBALS = defs(data.getAsJsonArray("shellGlobals"));
    for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("members").entrySet()) {
      MEMBERS.put(e.getKey(), defs(e.getValue().getAsJsonArray()));
    }
    // Runs after all members are loaded, so an alias key gets the very same list object as its
    // target. A target that is not in MEMBERS maps the alias to null.
    for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("aliases").entrySet()) {
      MEMBERS.put(e.getKey(), MEMBERS.get(e.getValue().getAsString()));
    }
    for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("returnTypes").entrySet()) {
      Map<String, ImmutableSet<String>> methods = new HashMap<>();
      for (Map.Entry<String, JsonElement> m : e.getValue().getAsJsonObject().entrySet()) {
        methods.put(m.getKey(), ImmutableSet.copyOf(strings(m.getValue().getAsJsonArray())));
      }
      RETURN_TYPES.put(e.getKey(), methods);
    }
  }

  private static ImmutableList<CompletionDef> defs(JsonArray array) {
    ImmutableList.Builder<CompletionDef> defs = ImmutableList.builder();
    for (JsonElement element : array) {
      JsonObject o = element.getAsJsonObject();
      // Stays null when the entry has no "shells" list. Each name is upper-cased to match a
      // ShellFlavor constant, and an unknown name throws, failing class initialization.
      Set<ShellFlavor> shells = null;
      if (o.has("shells")) {
        shells = EnumSet.noneOf(ShellFlavor.class);
        for (String shell : strings(o.getAsJsonArray("shells"))) {
          shells.add(ShellFlavor.valueOf(shell.toUpperCase()));
        }
      }
      CompletionVersions server = null;
      // The "server" string is wrapped in a VersionFilter and passed to CompletionVersions as its
      // first value; the other two are null.
      if (o.has("server")) {
        VersionFilter minimum = new VersionFilter(null, o.get("server").getAsString());
        server = new CompletionVersions(minimum, null, null);
      }
      // name and type are required. signature, snippet, description and keywords become null when
      // missing.
      defs.add(new CompletionDef(o.get("name").getAsString(), o.get("type").getAsString(), text(o, "signature"),
          text(o, "snippet"), text(o, "description"), o.has("keywords") ? strings(o.getAsJsonArray("keywords")) : null,
          shells, null, server));
    }
    return defs.build();
  }

  private static String text(JsonObject o, String key) {
    return o.has(key) ? o.get(key).getAsString() : null;
  }

  private static List<String> strings(JsonArray array) {
    List<String> result = new ArrayList<>();
    array.forEach(e -> result.add(e.getAsString()));
    return result;
  }
}
