/*
 * Handles the server reply to a registration request. On code "0" it stores the register form's
 * username and password, saves the settings and asks in a yes/no dialog whether to open the paid
 * extra service; any other code shows the server error. The dialog's commands come back to
 * commandAction: no re-enables and shows the menu, yes submits a service application with the
 * stored credentials, and anything else goes to the base handler.
 */
package com.garnotra.motocity;

import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

class RegisterResultListener extends ResponseHandler {

	RegisterResultListener(Displayable previous) {
		super(previous);
	}

	/**
	 * The progress alert is dismissed first; the reply bytes come through an HttpRequestTask cast,
	 * so the task must be of that type.
	 */
	public final void handleResponse(NetworkTask task, AlertScreen message) {
		message.dismiss();
		XmlNode data = parseXml(((HttpRequestTask) task).getResponseBytes());
		if (readCode(data).equals("0")) {
			// Reads RegisterForm.instance, which showMenu clears, so this must run before the menu
			// is shown again.
			RecordStorage.userName = RegisterForm.instance.username;
			RecordStorage.password = RegisterForm.instance.password;
			RecordStorage.saveSettings();
            MenuCanvas.showYesNoDialog("注册成功", "您已经注册成功。您是否要开通虚拟形象、交友服务？（资费6元每月）", this);
		} else {
			showAlert("注册失败", errorMessage(data));
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (MenuCanvas.instance.noCommand == c) {
			MenuCanvas.instance.setDisabled(false);
			MenuCanvas.instance.showMenu();
        } else if (MenuCanvas.instance.yesCommand == c) {
			// Build the request.
			XmlNode data = new XmlNode("motocity_apply");
			data.appendChild(new XmlNode("username", RecordStorage.userName));
			data.appendChild(new XmlNode("password", RecordStorage.password));
			// Passing true makes the send listener return to the menu after success and skip
			// storing the credentials again.
			ServiceApplyForm.submitRequest(data, d, true);
		} else {
			super.commandAction(c, d);
		}
	}

}
