package t3.utils.shell;

import static java.lang.String.format;
import static org.apache.commons.text.StringEscapeUtils.ESCAPE_ECMASCRIPT;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import t3.utils.connman.ConnectionOptions;

/**
 * Helper class for MongoShell implementations that builds authentication scripts
 * and generates failure messages for different authentication mechanisms.
 *
 */
class ShellAuthScripts {

    /**
     * Builds the appropriate authentication script based on the connection options.
     *
     * @param coi the connection options containing authentication details
     * @return the authentication script string
     */
    public static String buildAuthScript(ConnectionOptions coi) {
        // SHA1, SHA256 and any unlisted mechanism use db.auth(user, pwd) on the current database.
        // The other mechanisms authenticate against $external.
        switch (coi.getAuthMechanism()) {
            case SHA1:
            case SHA256:
                return buildScramScript(coi);
            case LDAP:
                return buildLdapScript(coi);
            case KERBEROS:
                return buildKerberosScript(coi);
            case X509:
                return buildX509Script(coi);
            case MONGODB_AWS:
                return buildAwsScript(coi);
            case OIDC:
                // The OIDC script carries no credentials. Any prompt comes from the shell's own
                // output.
                return "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-OIDC\"});";
            default:
                return buildScramScript(coi);
        }
    }

    /**
     * User "alice" gives db.auth("alice", "..."). Values are JS-escaped so a quote cannot end the
     * string literal.
     */
    private static String buildScramScript(ConnectionOptions coi) {
        return format(
                "db.auth(\"%s\", \"%s\");",
                ESCAPE_ECMASCRIPT.translate(coi.getUserName()),
                ESCAPE_ECMASCRIPT.translate(coi.getPassword().reveal())
        );
    }

    private static String buildLdapScript(ConnectionOptions coi) {
        return format(
                "db.getSiblingDB(\"$external\").auth({mechanism: \"PLAIN\", user: \"%s\", pwd: \"%s\"});",
                ESCAPE_ECMASCRIPT.translate(coi.getUserName()),
                ESCAPE_ECMASCRIPT.translate(coi.getPassword().reveal())
        );
    }

    /**
     * pwd is included only for a non-empty password, e.g. {mechanism: "GSSAPI", user: "u",
     * serviceName: "s"}.
     */
    private static String buildKerberosScript(ConnectionOptions coi) {
        List<String> parameters = new ArrayList<>(4);
        parameters.add("mechanism: \"GSSAPI\"");
        parameters.add(format("user: \"%s\"", ESCAPE_ECMASCRIPT.translate(coi.getUserName())));

        coi.getPassword().withChars((Consumer<char[]>) password -> {
            if (password != null && password.length > 0) {
                parameters.add(format("pwd: \"%s\"", ESCAPE_ECMASCRIPT.translate(new String(password))));
            }
        });

        parameters.add(format("serviceName: \"%s\"", ESCAPE_ECMASCRIPT.translate(coi.getKerberosServiceName())));
        return format("db.getSiblingDB(\"$external\").auth({%s})", String.join(", ", parameters));
    }

    private static String buildX509Script(ConnectionOptions coi) {
        // An empty user name sends only the mechanism. The name must not be null here.
        if (coi.getUserName().isEmpty()) {
            return "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-X509\"});";
        } else {
            return format(
                    "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-X509\", user: \"%s\"});",
                    ESCAPE_ECMASCRIPT.translate(coi.getUserName())
            );
        }
    }

    private static String buildAwsScript(ConnectionOptions coi) {
        return format(
                "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-AWS\", user: \"%s\", pwd: \"%s\"});",
                ESCAPE_ECMASCRIPT.translate(coi.getUserName()),
                ESCAPE_ECMASCRIPT.translate(coi.getPassword().reveal())
        );
    }

    /**
     * Generates a user-friendly explanation of authentication failures.
     * <p>
     * This method analyzes the authentication error message from the MongoDB shell
     * and provides helpful suggestions based on the authentication mechanism used.
     * Special handling is provided for:
     * <ul>
     *   <li>Kerberos authentication failures - provides guidance on user credentials</li>
     *   <li>Shell compatibility issues with KERBEROS/LDAP - suggests using Enterprise shell</li>
     * </ul>
     *
     * @param coi the connection options containing authentication configuration
     * @param output the error output from the MongoDB shell authentication attempt
     * @return a formatted, user-friendly error message with actionable guidance
     */
    public static String explainAuthFailure(ConnectionOptions coi, String output) {
        StringBuilder result = new StringBuilder("Authentication Failed.\n\n");

        boolean isEnterpriseAuthMethod = false;
        boolean isKerberosAuthMethod = false;
        // KERBEROS falls through into LDAP, so both set the enterprise flag, and only KERBEROS
        // sets the Kerberos flag.
        switch (coi.getAuthMechanism()) {
            case KERBEROS:
                isKerberosAuthMethod = true;
            case LDAP:
                isEnterpriseAuthMethod = true;
            default:
        }

        // Check for enterprise-only mechanisms (KERBEROS/LDAP) error
        if (isEnterpriseAuthMethod &&
                (output.contains("Missing expected field \"mechanism\"")
                        || output.contains("Unsupported mechanism")
                        || output.contains("mechanism GSSAPI is not supported")
                        || output.contains("mechanism support not"))) {
            result.append("KERBEROS and LDAP authentication methods are not supported by the currently configured MongoDB Shell.\n\n")
                    .append("Please configure ")
                    .append(t3.utils.Diagnostics.getProductName())
                    .append(" to use the Enterprise shell:\n\n")
                    .append("You can download it at:\nhttps://www.mongodb.com/download-center/enterprise");
        } else if (!coi.hasPassword() && output.contains("Missing expected field \"pwd\"")) {
            result.append("Password is explicitly required for an IntelliShell connection with the given authentication method  and configuration.");
        } else if (isKerberosAuthMethod) {
            // The hint shows the configured user beside the local OS user name.
            result.append(format(
                    "%s%n%n" +
                            "You are attempting to authenticate as '%s' but are logged in as '%s'.%n" +
                            "This mode is not supported in some configurations.%n%n" +
                            "You may need to explicitly obtain the Kerberos ticket for '%s'.%n" +
                            "Kerberos tickets can be obtained by using the 'kinit' or the " +
                            "'klist' program from your shell or command line.",
                    output,
                    coi.getUserName(),
                    System.getProperty("user.name"),
                    coi.getUserName()));
        } else {
            result.append(output);
        }

        return result.toString();
    }
}
