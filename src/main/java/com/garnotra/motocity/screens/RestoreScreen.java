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
        if (readCode(responseNode).equals("0")) {
            // handle success
            MenuCanvas
                    .showYesNoDialog(
                            "\u6062\u590d\u6210\u529f",
                            "\u60A8\u5728MOTO\u90FD\u5E02\u7684\u7528\u6237\u5DF2\u7ECF\u88AB\u6062\u590D\uFF0C\u60A8\u662F\u5426\u8981\u67E5\u770B\u6062\u590D\u540E\u7684\u5F62\u8C61\uFF1F",
                            this);
        } else {
            // handle error
            showAlert("\u6062\u590d\u5931\u8d25", errorMessage(responseNode));
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (MenuCanvas.instance.yesCommand == c) {
            // View Avatar
            AvatarDownloader.downloadImage(true, "", parentScreen);
        } else {
            super.commandAction(c, s);
        }
    }

}
