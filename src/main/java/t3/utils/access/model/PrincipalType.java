package t3.utils.access.model;

/**
 * What a principal of the access model is.
 */
public enum PrincipalType {
	USER, ROLE
}
