/*
 * Turns a finished HttpRequestTask into a result dialog. The response bytes are parsed as XML, a
 * code of "0" picks the success title, and the message element supplies the text. This class is
 * also the command listener of those dialogs and of progress screens, and every command returns to
 * the parent screen.
 */
package com.garnotra.picture;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;
import com.garnotra.xml.XmlParser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Handles the end of a task shown by an AlertScreen. The server answers
 * &lt;result&gt;&lt;code&gt;0&lt;/code&gt;&lt;message&gt;...&lt;/message&gt;&lt;/result&gt;,
 * any code other than "0" being an error.
 */
public class ResponseHandler implements CommandListener {
    protected final Displayable parentScreen;

    public ResponseHandler(Displayable parent) {
        parentScreen = parent;
    }

    public void handleResponse(NetworkTask task, AlertScreen alert) {
        alert.dismiss();
        // Only tasks that are HttpRequestTask may reach here; the cast fails for any other task,
        // such as ImageSaveTask.
        XmlNode node = parseXml(((HttpRequestTask) task).getResponseBytes());
        // With no response or unreadable XML, the code is "", which gives the failure title
        // together with the default text.
        showAlert(readCode(node).equals("0") ? "操作成功" : "操作失败", errorMessage(node));
    }

    public static XmlNode parseXml(byte[] bytes) {
        try {
            return null == bytes ? null : XmlParser.parseDocument(bytes);
        } catch (XmlException e) {
            return null;
        }
    }

    public String readCode(XmlNode node) {
        XmlNode code = null == node ? null : node.getChild("code");
        return null == code ? "" : code.getText();
    }

    public String errorMessage(XmlNode node) {
        XmlNode message = null == node ? null : node.getChild("message");
        return null == message ? "连接服务器时出错，请稍侯再试！" : message.getText();
    }

    public void showAlert(String title, String text) {
        MenuCanvas.showOkDialog(title, text, this);
    }

    public void commandAction(Command c, Displayable d) {
        if (MenuCanvas.instance.returnCommand == c && d instanceof AlertScreen) {
            AlertScreen alert = (AlertScreen) d;
            alert.dismiss();
            // Cancelling sets status 3, so the task's thread skips taskEnded when run() returns.
            if (null != alert.task)
                alert.task.cancel();
        }
        MCMidlet.show(parentScreen);
    }
}
