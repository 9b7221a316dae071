/*
 * Callback for per-account messages and for errors tied to a named object.
 */
package t3.utils.connman.sync;

public interface ResourceListener {
	void onMessage( String accountName, String message );

	void onError( String accountName, String objectName, Exception exception );
}
