package com.garnotra.motocity;

import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.net.ResponseListener;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Displayable;

class VerifyResultListener extends ResponseListener {

	VerifyResultListener(Displayable previous) {
		super(previous);
	}

	public final void handleResponse(NetworkTask task, AlertScreen message) {
		message.dismiss();
		XmlNode data = parseXml(((HttpRequestTask) task).getResponseBytes());
		if (readCode(data).equals("0")) {
			RecordStorage.userName = LoginForm.instance.getUsername();
            RecordStorage.password = LoginForm.instance.getPassword();
            RecordStorage.saveSettings();
            UiUtil.instance.setDisabled(false);
			UiUtil.instance.showMenu();
		} else {
			showAlert("验证失败", readMessage(data));
		}
	}

}
