/*
 * Handles the server's reply to a restore request. Code 0 brings up a yes/no prompt offering to
 * view the restored avatar, and any other code shows the error message.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MenuCanvas;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

class RestoreScreen extends ResponseHandler {

    RestoreScreen(Displayable parent) {
        super(parent);
    }

    public final void handleResponse(NetworkTask task, AlertScreen splash) {
        splash.dismiss();
        HttpRequestTask requestTask = (HttpRequestTask) task;
        XmlNode responseNode = parseXml(requestTask.getResponseBytes());
        // readCode's result is compared with "0" as text.
        if (readCode(responseNode).equals("0")) {
            // handle success
            MenuCanvas
                    .showYesNoDialog(
                            "恢复成功",
                            "您在MOTO都市的用户已经被恢复，您是否要查看恢复后的形象？",
                            this);
        } else {
            // handle error
            showAlert("恢复失败", errorMessage(responseNode));
        }
    }

    public void commandAction(Command c, Displayable s) {
        // Yes downloads the user's own avatar under the same parent screen; every other command,
        // including no, goes to ResponseHandler.
        if (MenuCanvas.instance.yesCommand == c) {
            // View Avatar
            AvatarDownloader.downloadImage(true, "", parentScreen);
        } else {
            super.commandAction(c, s);
        }
    }

}
