/*
 * Two-field form whose typed username and password are copied into public fields only when
 * readFields is called; the owner adds its select command and listener.
 */
package com.garnotra.motocity;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class UserForm extends Form {
	private TextField usernameField = new TextField("用户名称", null, 21, TextField.ANY);
	private TextField passwordField = new TextField("用户密码", null, 20, TextField.PASSWORD);
	public String username = "";
	public String password = "";

	public UserForm(String title) {
		super(title);
		append(usernameField);
		append(passwordField);
		addCommand(MenuCanvas.instance.backCommand);
	}

	public void readFields() {
		username = usernameField.getString();
		password = passwordField.getString();
	}

}
