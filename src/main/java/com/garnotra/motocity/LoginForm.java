/*
 * Login screen offering sign-in, registration, guest access and exit. The username, and a
 * remembered password, are prefilled from RecordStorage. Credentials equal to the stored ones open
 * the full menu with no request. Any other credentials lead to a yes/no prompt; on yes, an
 * HttpRequestTask sends a motocity_login XML request with a VerifyResultListener. The prompt and
 * error dialogs use this form as their listener, so commandAction handles their commands too.
 */
package com.garnotra.motocity;

import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.xml.XmlNode;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LoginForm extends Form implements CommandListener{
	public final TextField usernameField;
	public final TextField passwordField;
	private final ChoiceGroup rememberGroup;
	
	private final Command loginCommand;
	private final Command registerCommand;
	private final Command guestCommand;
	
	
	/**
	 * Set by the constructor and reset to null on guest entry and on a local login. The
	 * server-check path here does not clear it.
	 */
	public static LoginForm instance = null;
	
	public LoginForm(){
		super("登录MOTO都市");
		
		instance = this;
		// 创建登陆表单。
		usernameField = new TextField("用户名称", RecordStorage.userName, 
				16, TextField.ANY);
		passwordField = new TextField("用户密码", "", 20, 
				TextField.ANY | TextField.PASSWORD);
		
		// 创建下次是否记住密码。
		rememberGroup = new ChoiceGroup(null, Choice.MULTIPLE);  // 多选框
		rememberGroup.append("记住密码",null);
		
		if (RecordStorage.rememberPassword){
			rememberGroup.setSelectedIndex(0, true);
			
			// 读取密码。
			passwordField.setString(RecordStorage.password);
		}
		
		// 创建登陆命令。
		loginCommand = new Command("登录", Command.OK, 1);
		registerCommand = new Command("注册", Command.SCREEN, 1);
		guestCommand = new Command("游客", Command.SCREEN, 1);
		
		this.append(usernameField);
		this.append(passwordField);
		this.append(rememberGroup);
		
		// The shared commands come from MenuCanvas.instance, so that instance must exist before
		// this form is built. commandAction tells them apart by identity.
		this.addCommand(MenuCanvas.instance.exitCommand);
		this.addCommand(registerCommand);
		this.addCommand(guestCommand);
		this.addCommand(loginCommand);
		this.setCommandListener(this);
	}
	
	public String getPassword(){
		return this.passwordField.getString();
	}
	
	public String getUsername(){
		return this.usernameField.getString();
	}
	
	public void commandAction(Command c, Displayable d) {
		// Read again for every command, so after yes the request holds whatever the fields contain
		// at that moment.
		String username = this.usernameField.getString();
		String password = this.passwordField.getString();
		
		if (c == registerCommand){
			// 创建注册表单。
			if (null == RegisterForm.instance) {
				new RegisterForm();
			}
			
			// 显示注册表单。
			MCMidlet.show(RegisterForm.instance);
		}else if (c == guestCommand){
			// 将实例置空。
			LoginForm.instance = null;
			// Guests reach the menu with setDisabled(true), and a local login with false.
			MenuCanvas.instance.setDisabled(true);
			MenuCanvas.instance.showMenu();
		}else if (c == loginCommand){
			boolean savePassword = rememberGroup.isSelected(0);
			if(0 == username.length() || 0 == password.length()){
				MenuCanvas.showOkDialog("错误信息", "您没有输入用户名称或密码！", this);
				return;
			}
						
			if (username.equals(RecordStorage.userName) &&
					password.equals(RecordStorage.password)){
				
				// 将实例置空。
				LoginForm.instance = null;
				MenuCanvas.instance.setDisabled(false);
				MenuCanvas.instance.showMenu();
				// The remember choice is written out only when it differs from the stored flag.
				if (savePassword != RecordStorage.rememberPassword){
					RecordStorage.rememberPassword = savePassword;
					RecordStorage.saveSettings();
				}
			}else{
				// On this path the choice is set in memory, but saveSettings is not called here.
				RecordStorage.rememberPassword = savePassword;
				AlertScreen dialog = new AlertScreen("提示信息", "您输入的用户名称" +
						"和用户密码需要到MOTO都市服务器验证，请确认！");
				dialog.addCommand(MenuCanvas.instance.yesCommand);
				dialog.addCommand(MenuCanvas.instance.noCommand);
				dialog.setCommandListener(this);
				MCMidlet.show(dialog);
			}
		}else if (MenuCanvas.instance.exitCommand == c){
			// 退出系统。
			MCMidlet.exit();
		}else if (MenuCanvas.instance.okCommand == c || MenuCanvas.instance.noCommand == c){
			// 告警对话框的关闭，直接关闭。
			MCMidlet.show(this);
		}else if (MenuCanvas.instance.yesCommand == c){
			// 提交登录请求到服务器验证。
			XmlNode request = new XmlNode(
					"motocity_login");
			request.appendChild(new XmlNode("username", username));
			request.appendChild(new XmlNode("password", password));
			
			request.appendChild
					(new XmlNode("activity", "Check"));
			
			// 初始化请求线程。
			NetworkTask task = new HttpRequestTask(null, request);
			VerifyResultListener listener = new VerifyResultListener(this);
			
			// 显示线程交互表单。
			AlertScreen progressForm = new AlertScreen("验证用户", null,
					task, listener);
			progressForm.addCommand(MenuCanvas.instance.returnCommand);
			progressForm.setCommandListener(listener);
			// The progress screen is shown before execute starts the request. Its return command
			// goes to the same listener that was handed to it with the task.
			MCMidlet.show(progressForm);
			
			// 启动交互线程，开始提交请求。
			task.execute();
		}
	}

}
