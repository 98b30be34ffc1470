/*
 * Collects a new account's name and password, validates them locally, then continues either to a
 * second credential form or to a separate user-info form, depending on the single check box. One
 * commandAction handles commands from this form, the second form and dialogs; the register command
 * is shared with the second form, and the source displayable tells the two apart. Submitting
 * builds an XML request, shows a progress alert and then starts the HTTP task.
 */
package com.garnotra.motocity;

import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class RegisterForm extends Form implements CommandListener {
    public static RegisterForm instance = null;

    private TextField usernameField = new TextField("用户名称", null, 16,
            TextField.ANY);
    private TextField passwordField = new TextField("用户密码", null, 20,
            TextField.PASSWORD);
    private TextField confirmField = new TextField("密码确认", null, 20,
            TextField.PASSWORD);
    private ChoiceGroup accountTypeGroup = new ChoiceGroup(null,
            ChoiceGroup.MULTIPLE);

    /**
     * Set only after local validation passes and later copied into the request by
     * submitRegistration, so the second form's submit depends on that earlier step.
     */
    public String username = null;
    public String password = null;
    private UserInfoForm localForm = null;
    private UserForm unionForm = null;
    /**
     * Records which form the last register command came from, so the OK command returns to that
     * form.
     */
    private boolean unionMode = false;

    public final Command registerCommand;
    private final Command loginCommand = new Command("登录", Command.SCREEN, 1);
    private final Command guestCommand = new Command("游客", Command.SCREEN, 1);

    public RegisterForm() {
        super("注册用户");
        instance = this;

        registerCommand = new Command("注册", Command.OK, 1);

        accountTypeGroup.append("友联网用户", null);
        // Starts unchecked, so by default validation leads to the user-info form.
        accountTypeGroup.setSelectedIndex(0, false);

        append(usernameField);
        append(passwordField);
        append(confirmField);
        append(accountTypeGroup);

        addCommand(MenuCanvas.instance.exitCommand);
        addCommand(loginCommand);
        addCommand(guestCommand);
        addCommand(registerCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable d) {
        if (registerCommand == command) {
            String user = "";
            String pass = "";

            if (this == d) {
                user = usernameField.getString();
                pass = passwordField.getString();
                unionMode = false;
            } else if (unionForm == d) {
                unionForm.readFields();
                user = unionForm.username;
                pass = unionForm.password;
                unionMode = true;
            }

            // Checked for both forms first; for the second form this is the only check before
            // submitting.
            if ((0 == user.length()) || (0 == pass.length())) {
                MenuCanvas.showOkDialog("错误信息", "您没有输入用户名称或密码！", this);
            } else {
                if (unionMode) {
                    XmlNode node = new XmlNode("motocity_register");
                    node.appendChild(new XmlNode("vfusername", user));
                    node.appendChild(new XmlNode("vfpassword", pass));
                    submitRegistration(node);
                } else {
                    String confirm = confirmField.getString();
                    int width = usernameWidth(user);
                    // Validation order: invalid characters, width over 16, mismatched
                    // confirmation, then an illegal password character; only the first failure is
                    // reported.
                    char illegal = findIllegalPasswordChar(pass);

                    if (width < 0) {
                        MenuCanvas.showOkDialog("错误信息",
                                "用户名不规范，用户名只能包含中英文，数字和下划线！",
                                this);
                    } else if (width > 16) {
                        MenuCanvas.showOkDialog("错误信息",
                                "用户名太长，用户名最多由8个中文或16个字符组成！",
                                this);
                    } else if (!confirm.equals(pass)) {
                        MenuCanvas.showOkDialog("错误信息", "您输入的密码不一致！", this);
                    } else if (illegal != '\0') {
                        MenuCanvas.showOkDialog("错误信息",
                                new StringBuffer().append(
                                        "密码不规范，密码中包含非法字符\"").append(
                                        illegal).append("\"！").toString(),
                                this);
                    } else {
                        username = user;
                        password = pass;
                        // The second form is created once and reused, with the same register
                        // command and this form as its listener.
                        if (accountTypeGroup.isSelected(0)) {
                            if (null == unionForm) {
                                unionForm = new UserForm("友联网用户");
                                unionForm.addCommand(registerCommand);
                                unionForm.setCommandListener(this);
                            }
                            MCMidlet.show(unionForm);
                        } else {
                            if (null == localForm)
                                localForm = new UserInfoForm(this);
                            MCMidlet.show(localForm);
                        }
                    }
                }
            }
        } else if (MenuCanvas.instance.backCommand == command) {
            MCMidlet.show(this);
        } else if (MenuCanvas.instance.okCommand == command) {
            if (unionMode)
                MCMidlet.show(unionForm);
            else
                MCMidlet.show(this);
        } else if (MenuCanvas.instance.exitCommand == command) {
            MCMidlet.exit();
        } else if (loginCommand == command) {
            if (null == LoginForm.instance)
                new LoginForm();
            MCMidlet.show(LoginForm.instance);
        } else if (guestCommand == command) {
            MenuCanvas.instance.setDisabled(true);
            MenuCanvas.instance.showMenu();
        }
    }

    final void submitRegistration(XmlNode node) {
        node.appendChild(new XmlNode("username", username));
        node.appendChild(new XmlNode("password", password));

        NetworkTask task = new HttpRequestTask(null, node);
        RegisterResultListener listener = new RegisterResultListener(this);
        AlertScreen alert = new AlertScreen("注册用户", null, task, listener);

        alert.addCommand(MenuCanvas.instance.returnCommand);
        alert.setCommandListener(listener);
        // The alert is shown before execute so it is on screen while the request runs; the same
        // listener is given to the alert and set as its command listener.
        MCMidlet.show(alert);
        task.execute();
    }

    // Characters from U+0800 up count as two; returns -1 on a disallowed character
    final int usernameWidth(String name) {
        // Example: "ab_1" gives 4; two CJK characters plus "x" give 5; "é" (233) is below 2048 and
        // not an ASCII letter, digit or underscore, so the result becomes -1 and the loop stops at
        // once because width is negative.
        int width = 0;

        for (int i = 0; (i < name.length()) && (width >= 0); i++) {
            char ch = name.charAt(i);

            // The upper bound always holds for a char, so every character from 2048 counts as two.
            if ((ch >= 2048) && (ch < 65536))
                width += 2;
            else if (((ch >= 'a') && (ch <= 'z'))
                    || ((ch >= 'A') && (ch <= 'Z'))
                    || ((ch >= '0') && (ch <= '9'))
                    || (ch == '_'))
                width++;
            else
                width = -1;
        }

        return width;
    }

    final char findIllegalPasswordChar(String password) {
        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);

            // Rejects non-ASCII characters and the apostrophe (39). Example: "ab'c" returns the
            // apostrophe; "abc" returns '\0', meaning no illegal character.
            if ((ch >= 128) || (ch == 39))
                return ch;
        }

        return '\0';
    }
}
