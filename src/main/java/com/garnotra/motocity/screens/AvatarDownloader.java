/*
 * Fetches either the user's avatar or a photo for a given uid from the server and opens the
 * decoded picture in a PictureSaveCanvas. downloadImage builds an XML request carrying the stored
 * credentials, shows an AlertScreen bound to the request task and to a new AvatarDownloader, then
 * starts the task. handleResponse later receives that task and shows either the picture or an
 * alert.
 */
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
        AlertScreen splash = new AlertScreen(isAvatar ? "下载Avatar形象" : "下载照片", null,
                requestTask, downloader);
        // extension is static, so every downloader shares it. handleResponse passes on whichever
        // value the most recent downloadImage call set: .png for avatars, .jpg for photos.
        if (isAvatar) {
            extension = ".png";
        } else {
            extension = ".jpg";
        }
        splash.addCommand(MenuCanvas.instance.returnCommand);
        splash.setCommandListener(downloader);
        MCMidlet.show(splash);
        // The task starts only after the splash is shown and the extension is set, since
        // handleResponse dismisses the one and reads the other.
        requestTask.execute();
    }

    public final void handleResponse(NetworkTask task, AlertScreen splash) {
        splash.dismiss();
        HttpRequestTask requestTask = (HttpRequestTask) task;
        // Success needs both status 0 and a response body. Any other case treats the body as an
        // XML error reply and shows its message.
        if (0 == requestTask.status
                && null != requestTask.getResponseBytes()) {
            try {
                byte[] imgBytes = requestTask.getResponseBytes();
                Image img = Image.createImage(imgBytes, 0, imgBytes.length);
                MCMidlet.show(new PictureSaveCanvas(img, false, parentScreen,
                        imgBytes, extension));
            } catch (Exception e) {
                // Image.createImage throws when the bytes are not a decodable image, which lands
                // here instead of opening the canvas.
                showAlert("显示失败",
                        "图片格式不正确，图片显示失败！");
            }
        } else {
            XmlNode errNode = parseXml(requestTask.getResponseBytes());
            showAlert("下载失败", errorMessage(errNode));
        }
    }
}
