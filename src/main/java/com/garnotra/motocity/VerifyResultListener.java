/*
 * Handles the server reply to a login check. Code "0" copies the login form's credentials into
 * settings, saves them, re-enables the menu and shows it; any other code shows the server's error
 * message. LoginForm.instance must still be set here, because showMenu clears it only afterwards.
 */
package com.garnotra.motocity;

import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Displayable;

class VerifyResultListener extends ResponseHandler {

	VerifyResultListener(Displayable previous) {
		super(previous);
	}

	public final void handleResponse(NetworkTask task, AlertScreen message) {
		message.dismiss();
		// The reply bytes come through an HttpRequestTask cast, so the task must be of that type.
		XmlNode data = parseXml(((HttpRequestTask) task).getResponseBytes());
		if (readCode(data).equals("0")) {
			RecordStorage.userName = LoginForm.instance.getUsername();
            RecordStorage.password = LoginForm.instance.getPassword();
            RecordStorage.saveSettings();
            MenuCanvas.instance.setDisabled(false);
			MenuCanvas.instance.showMenu();
		} else {
			showAlert("验证失败", errorMessage(data));
		}
	}

}
