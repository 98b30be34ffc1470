/*
 * Handles the outcome of an SMS service request. Status 0 counts as sent and re-enables the menu.
 * For a request made outside registration, it also saves the request's username and password as
 * the stored credentials. A success or failure alert follows, and OK after a success goes to the
 * menu when the request followed registration or otherwise to the screen before the apply form.
 */
package com.garnotra.motocity;

import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

class SendResultListener extends ResponseHandler {
	boolean afterRegistration;
	/**
	 * Set by handleResponse, so commandAction navigates away only after a successful send.
	 */
	boolean sent = false;

	SendResultListener(Displayable previous, boolean afterRegistration) {
		super(previous);
		this.afterRegistration = afterRegistration;
	}

	public final void handleResponse(NetworkTask task, AlertScreen message) {
		message.dismiss();
		SmsRegisterTask smsTask = (SmsRegisterTask) task;
		int code = smsTask.status;
		sent = code == 0;
		if(sent) {
			MenuCanvas.instance.setDisabled(false);
			if (!afterRegistration) {
				XmlNode data = smsTask.getRequest();
				// The credentials come from the request that was actually sent.
				RecordStorage.userName = data.getChild("username").getText();
				RecordStorage.password = data.getChild("password").getText();
				RecordStorage.saveSettings();
			}
		}
		String title = sent ? "发送成功" : "发送失败";
		String content = sent ? orderSuccessMessage : sendFailedMessage;
		showAlert(title, content);
	}

	public final void commandAction(Command c, Displayable d) {
		// After a failure, OK falls through to the base handler like any other command.
		if (MenuCanvas.instance.okCommand == c && sent ) {
			if (afterRegistration) {
				MenuCanvas.instance.showMenu();
			} else {
				// Casts parentScreen to ServiceApplyForm; the form passes itself as previous
				// whenever afterRegistration is false.
				MCMidlet.show(((ServiceApplyForm) parentScreen).getPrevious());
			}
		} else {
			super.commandAction(c, d);
		}
	}
	
	public static final String sendFailedMessage = "发送请求失败，请稍侯再试！";

	public static final String orderSuccessMessage = "您的订制请求已经成功发出，请检查短信收件箱确定是否成功订制MOTO都市服务。客服电话010-55501234,13800000000。";

}
