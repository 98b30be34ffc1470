package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.PictureSaveCanvas;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Downloads an avatar or photo from the server and shows it in a
 * PictureSaveCanvas.
 */
class AvatarDownloader extends ResponseHandler {
    // The file extension of the photo
    private static String extension = null;

    AvatarDownloader(Displayable parent) {
        super(parent);
    }

    public static final void downloadImage(boolean isAvatar, String uid,
            Displayable parent) {
        XmlNode downRequest = new XmlNode(isAvatar ? "getavatar" : "getphoto");
        downRequest.appendChild(new XmlNode("username", RecordStorage.userName));
        downRequest.appendChild(new XmlNode("password", RecordStorage.password));
        downRequest.appendChild(new XmlNode("uid", uid));
        HttpRequestTask requestTask = new HttpRequestTask(isAvatar ? "DownAvatar.aspx"
                : "DownPic.aspx", downRequest);
        AvatarDownloader downloader = new AvatarDownloader(parent);
        AlertScreen splash = new AlertScreen(isAvatar ? "\u4E0B\u8F7DAvatar\u5f62\u8C61" : "\u4E0B\u8F7D\u7167\u7247", null,
                requestTask, downloader);
        if (isAvatar) {
            extension = ".png";
        } else {
            extension = ".jpg";
        }
        splash.addCommand(MenuCanvas.instance.returnCommand);
        splash.setCommandListener(downloader);
        MCMidlet.show(splash);
        requestTask.execute();
    }

    public final void handleResponse(NetworkTask task, AlertScreen splash) {
        splash.dismiss();
        HttpRequestTask requestTask = (HttpRequestTask) task;
        if (0 == requestTask.status
                && null != requestTask.getResponseBytes()) {
            try {
                byte[] imgBytes = requestTask.getResponseBytes();
                Image img = Image.createImage(imgBytes, 0, imgBytes.length);
                MCMidlet.show(new PictureSaveCanvas(img, false, parentScreen,
                        imgBytes, extension));
            } catch (Exception e) {
                showAlert("\u663e\u793a\u5931\u8D25",
                        "\u56FE\u7247\u683C\u5F0F\u4E0D\u6B63\u786E\uFF0C\u56FE\u7247\u663E\u793A\u5931\u8D25\uFF01");
            }
        } else {
            XmlNode errNode = parseXml(requestTask.getResponseBytes());
            showAlert("\u4E0B\u8F7D\u5931\u8D25", errorMessage(errNode));
        }
    }
}
