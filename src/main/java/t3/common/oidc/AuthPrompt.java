package t3.common.oidc;

import org.eclipse.jface.dialogs.Dialog;

import t3.utils.swt.SwtHelper;

/**
 * Prompt that shows a URL and a user code.
 */
public class AuthPrompt {

	private Dialog dialog;

	/**
	 * Shows the authorization URL and corresponding code.
	 *
	 * @param authorizationUrl The URL to visit for authenticating
	 * @param userCode         The user code to enter on the sign-in page
	 * @param providerName     The name shown for the target of the authentication
	 */
	public void showCode(String authorizationUrl, 
	                    String userCode, 
	                    String providerName) {
	    // dialog is assigned inside the UI task. A dismiss that runs before this task finds null
	    // and closes nothing.
	    SwtHelper.runOnUiThread(() -> {
	        String message = "To complete authentication to " + providerName 
	            + ", please browse to <a href=\"" + authorizationUrl + "\">" + authorizationUrl 
	            + "</a> and type the following code:";
	        dialog = new AuthCodeDialog(message, userCode);
	        dialog.open();
	    });
	}

	/**
	 * Dismisses previously shown dialog.
	 */
	public void dismiss() {
		SwtHelper.runOnUiThread(() -> {
			if(dialog != null) {
				dialog.close();
			}
		});
	}
}
