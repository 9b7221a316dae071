package t3.utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StyledString;

/**
 * One completion definition: a name with its type, and for functions the signature and snippet
 * ('|' marks the caret). The shell's variables come as (name, scope, completion).
 */
public class CompletionDef {
  private final String name;
  private final String type;
  private String signature;
  private String snippet;
  private String description;
  private List<String> keywords = Collections.emptyList();
  private Set<ShellFlavor> shells;
  private CompletionVersions shellVersions;
  private CompletionVersions serverVersions;

  public CompletionDef(String name, String type) {
    this.name = name;
    this.type = type;
  }

  /** A shell variable: the completion, when not empty, is the text to insert. */
  public CompletionDef(String name, String scope, String completion) {
    this(name, scope);
    this.snippet = completion == null || completion.isEmpty() ? null : completion;
  }

  public CompletionDef(String name, String type, String signature, String snippet, String description,
      List<String> keywords, Set<ShellFlavor> shells, CompletionVersions shellVersions,
      CompletionVersions serverVersions) {
    this(name, type);
    this.signature = signature;
    this.snippet = snippet;
    this.description = description;
    this.keywords = keywords != null ? keywords : Collections.emptyList();
    this.shells = shells;
    this.shellVersions = shellVersions;
    this.serverVersions = serverVersions;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getSignature() {
    return signature;
  }

  public String getSnippet() {
    return snippet;
  }

  public String getDescription() {
    return description;
  }

  public StyledString getStyledLabel() {
    StyledString label = new StyledString(name);
    if (signature != null) {
      label.append(signature, StyledString.DECORATIONS_STYLER);
    }
    return label;
  }

  public List<String> getKeywords() {
    return keywords;
  }

  public CompletionVersions getShellVersions() {
    return shellVersions;
  }

  public CompletionVersions getServerVersions() {
    return serverVersions;
  }

  /** A definition without a list of shells is offered in every shell. */
  public boolean supports(ShellFlavor flavor) {
    return shells == null || shells.contains(flavor);
  }
}
