/*
 * Collects a user name or a numeric user id, optionally filled in from a favorites picker, and
 * passes select and back on to the given listener once the input is valid. The entered values are
 * read from the fields only on select and exposed through the getters.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class UserIdForm extends Form implements CommandListener {
	private final CommandListener listener;
	private UserListCanvas favorites = null;
	private TextField usernameField;
	private TextField userIdField;
	private String enteredName;
	private String enteredId;

	private final Command favoriteCommand = new Command("收藏夹",
			Command.SCREEN, 1);

	public UserIdForm(String title, String username, String userId, CommandListener listener) {
		super(title);

		this.listener = listener;
		usernameField = new TextField("用户名", null,
				21, TextField.ANY);
		if (username != null) {
			usernameField.setString(username);
		}
		userIdField = new TextField("或 用户ID", null,
				16, TextField.NUMERIC);
		if (userId != null) {
			userIdField.setString(userId);
		}

		append(usernameField);
		append(userIdField);
		addCommand(MenuCanvas.instance.backCommand);
		addCommand(MenuCanvas.instance.selectCommand);
		addCommand(favoriteCommand);
		setCommandListener(this);
	}

	/**
	 * Null until a select on the form itself has been handled.
	 */
	public String getEnteredName() {
		return enteredName;
	}

	public String getEnteredId() {
		return enteredId;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == favoriteCommand) {
			// The picker is created once and reused, with this form listening to its commands.
			if (favorites == null) {
				favorites = new UserListCanvas(UserListCanvas.TYPE_PICKER, this);
				favorites.setCommandListener(this);
			}
			MCMidlet.show(favorites);
		}
		if (MenuCanvas.instance.selectCommand == command) {
			if (displayable == favorites) {
				XmlNode selectedUser = favorites.getSelectedUser();
				if (selectedUser != null) {
					// The user name comes from the selected node's tag name and the id from its
					// first child's tag name.
					usernameField.setString(selectedUser.getTagName());
					userIdField.setString(selectedUser.getFirstChild().getTagName());
				}
				MCMidlet.show(this);
			} else {
				enteredName = usernameField.getString();
				enteredId = userIdField.getString();
				// Only the case where both fields are empty is rejected; that dialog's ok returns
				// here through the okCommand branch.
				if (0 == enteredName.length() && 0 == enteredId.length()) {
					MenuCanvas.showOkDialog("错误信息",
							"用户名和用户ID不能同时为空，请重新输入！", this);
				} else {
					// The form itself is passed on, which is how PhotoController recognises the
					// command.
					listener.commandAction(command, displayable);
				}
			}
		} else if (MenuCanvas.instance.backCommand == command) {
			if (displayable == favorites) {
				MCMidlet.show(this);
			} else {
				listener.commandAction(command, displayable);
			}
		} else if (MenuCanvas.instance.okCommand == command) {
			MCMidlet.show(this);
		}

	}
}
