package t3.common.auth;

/**
 * What a login is asked for from; the Access Manager login needs nothing from it.
 */
public class LoginContext {
}
