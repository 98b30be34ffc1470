/*
 * Collects a username and password for a service application and sends it as an SMS task. When the
 * friend option is ticked, a second form collects friend-network credentials first. One listener
 * serves both the form and its UserForm. Select here either opens the UserForm or submits two
 * values, and select on the UserForm submits all four. Back and OK move between the two forms and
 * the previous screen. The registration flow reuses submitRequest.
 */
package com.garnotra.motocity;

import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ServiceApplyForm extends Form implements CommandListener {
	private TextField usernameField = new TextField("用户名称", RecordStorage.userName, 16, TextField.ANY);
	private TextField passwordField = new TextField("用户密码", RecordStorage.password, 20, TextField.PASSWORD);
	/**
	 * A single option that starts unchecked; when ticked, select leads to the UserForm instead of
	 * sending.
	 */
	private ChoiceGroup friendChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
	private final Displayable previous;
	/**
	 * Values taken from this form's own fields, kept so the four-value request can still include
	 * them after the UserForm step.
	 */
	private String username = "";
	private String password = "";
	/**
	 * Created on first need and then reused, so its typed values survive going back and forth.
	 */
	private UserForm userForm = null;
	/**
	 * Records which form the last select came from, so OK on the error dialog returns there.
	 */
	private boolean fromUserForm = false;

	public ServiceApplyForm(Displayable previous) {
		super("开通服务");

		this.previous = previous;
		friendChoice.append("友联网用户", null);
		friendChoice.setSelectedIndex(0, false);
		append(usernameField);
		append(passwordField);
		append(friendChoice);

		addCommand(MenuCanvas.instance.backCommand);
		addCommand(MenuCanvas.instance.selectCommand);
		setCommandListener(this);
	}

	public Displayable getPrevious() {
		return previous;
	}

	public void commandAction(Command c, Displayable d) {
		if (MenuCanvas.instance.selectCommand == c) {
			String newUser = "";
			String newPassword = "";
			// The listener serves both forms, so d tells them apart; if d is neither, both values
			// stay empty and the error dialog appears.
			if (this == d) {
				newUser = usernameField.getString();
				newPassword = passwordField.getString();
				fromUserForm = false;
			} else if (userForm == d) {
				userForm.readFields();
				newUser = userForm.username;
				newPassword = userForm.password;
				fromUserForm = true;
			}
			if (0 == newUser.length() || 0 == newPassword.length()) {
				MenuCanvas.showOkDialog("错误信息", "您没有输入用户名称或密码！", this);
			} else if (fromUserForm){
				// Build the request.
				XmlNode data = new XmlNode("motocity_apply");
				data.appendChild(new XmlNode("username", username));
				data.appendChild(new XmlNode("password", password));
				data.appendChild(new XmlNode("vfusername", newUser));
				data.appendChild(new XmlNode("vfpassword", newPassword));
				submitRequest(data, this, false);
			} else {
				username = newUser;
				password = newPassword;
				if (friendChoice.isSelected(0)) {
					if (null == userForm) {
						userForm = new UserForm("友联网用户");
						userForm.addCommand(MenuCanvas.instance.selectCommand);
						userForm.setCommandListener(this);
					}
					MCMidlet.show(userForm);
				} else {
					// Build the request.
					XmlNode data = new XmlNode("motocity_apply");
					data.appendChild(new XmlNode("username", username));
					data.appendChild(new XmlNode("password", password));
					submitRequest(data, this, false);
				}
			}
		} else if (MenuCanvas.instance.backCommand == c) {
			// Back from this form goes to the previous screen; from any other screen it returns
			// here.
			if (this == d) {
				MCMidlet.show(previous);
			} else {
				MCMidlet.show(this);
			}
		} else if (MenuCanvas.instance.okCommand == c) {
			if (fromUserForm)
				MCMidlet.show(userForm);
			else
				MCMidlet.show(this);
		}
	}

	/**
	 * The listener is created before the progress alert so it can handle both the task's response
	 * and the alert's commands; the task starts only after the alert is shown.
	 */
	public final static void submitRequest(XmlNode data, Displayable previous, boolean afterRegistration) {
		NetworkTask task = new SmsRegisterTask(data);
		SendResultListener listener = new SendResultListener(previous, afterRegistration);
		AlertScreen message = new AlertScreen("开通服务", null, task, listener);
		message.addCommand(MenuCanvas.instance.returnCommand);
		message.setCommandListener(listener);
		MCMidlet.show(message);
		task.execute();
	}

}
