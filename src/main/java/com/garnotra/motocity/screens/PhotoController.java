/*
 * Drives the group-photo request. showBackgroundList fetches the background list, and
 * handleResponse turns the reply into a SelectionList. commandAction then leads from a chosen
 * background to a UserIdForm and on to uploadPhoto, which posts a takephoto request. One object
 * listens to the progress screen, the list and the form, so commandAction tells them apart by the
 * Displayable passed in; the chosen background id and the entered user are kept in fields between
 * steps.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.picture.SelectionList;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

class PhotoController extends ResponseHandler {
    /**
     * Created on the first background choice and then reused, so later visits keep what was typed.
     */
    private UserIdForm photoForm = null;
    private String[] backgroundIds = null;
    SelectionList listForm = null;
    private String selectedBackground = null;
    private String userId = null;
    private String userName = null;

    final public static void showBackgroundList(String name, String id, Displayable parent) {
        HttpRequestTask request = new HttpRequestTask("backgroundlist.aspx",
                (XmlNode) null);
        // The id and name are passed in the constructor's order, user id first.
        PhotoController photo = new PhotoController(id, name, parent);
        final AlertScreen progress = new AlertScreen("下载背景清单",
                null, request, photo);
        progress.addCommand(MenuCanvas.instance.returnCommand);
        progress.setCommandListener(photo);
        MCMidlet.show(progress);
        request.execute();
    }

    public final void handleResponse(NetworkTask request, AlertScreen progress) {
        progress.dismiss();

        final XmlNode node = parseXml(((HttpRequestTask) request).getResponseBytes());
        // Anything other than a list element, including a reply that cannot be parsed, is shown as
        // an error.
        if ((null == node) || !node.getTagName().equals("list")) {
            showAlert("错误信息", errorMessage(node));
        } else {
            // Children come in pairs, an id followed by its display name; with five children,
            // count is 2 and the fifth child is ignored.
            final int count = node.childCount() / 2;
            String[] names = new String[count];
            backgroundIds = new String[count];

            XmlNode child = node.getFirstChild();
            for (int i = 0; i < count; i++) {
                backgroundIds[i] = child.getText();
                child = child.getNext();
                names[i] = child.getText();
                child = child.getNext();
            }

            listForm = new SelectionList("背景清单", names);
            listForm.setIcon(MenuCanvas.instance.getChoiceImage());
            listForm.setOffset(30, 5);
            listForm.setColor(0xff0000);
            listForm.setCommandListener(this);
            listForm.addCommand(MenuCanvas.instance.backCommand);
            listForm.addCommand(MenuCanvas.instance.selectCommand);
            MCMidlet.show(listForm);
        }
    }

    PhotoController(String userId, String userName, Displayable parent) {
        super(parent);
        this.userId = userId;
        this.userName = userName;
    }

    final void uploadPhoto(XmlNode xml) {
        HttpRequestTask request = new HttpRequestTask("TakePhoto.aspx",
                xml);
        // A plain ResponseHandler, with the form as its parent screen, handles the upload reply.
        ResponseHandler handler = new ResponseHandler(photoForm);
        AlertScreen progress = new AlertScreen("请求合影", null,
                request, handler);
        progress
                .addCommand(MenuCanvas.instance.returnCommand);
        progress.setCommandListener(handler);
        MCMidlet.show(progress);

        request.execute();
    }

    public void commandAction(Command command, Displayable display) {
        if (listForm == display) {
            if (MenuCanvas.instance.selectCommand == command) {
                // The list index maps straight into backgroundIds because both arrays were filled
                // in the same loop.
                selectedBackground = backgroundIds[listForm
                        .getSelectedIndex()];
                if (null == photoForm) {
                    photoForm = new UserIdForm("合影对象", userName, userId, this);
                }
                MCMidlet.show(photoForm);
            } else if (MenuCanvas.instance.backCommand == command) {
                MCMidlet.show(parentScreen);
            }
        } else if (photoForm == display) {
            // UserIdForm forwards its select command here only after checking that the name and
            // the id are not both empty.
            if (MenuCanvas.instance.selectCommand == command) {
                userName = photoForm.getEnteredName();
                userId = photoForm.getEnteredId();
                XmlNode xml = new XmlNode("takephoto");
                xml.appendChild(new XmlNode("username", RecordStorage.userName));
                xml.appendChild(new XmlNode("password", RecordStorage.password));
                xml.appendChild(new XmlNode("bid", selectedBackground));
                xml.appendChild(new XmlNode("uid", userId));
                xml.appendChild(new XmlNode("name", userName));
                uploadPhoto(xml);
            } else if (MenuCanvas.instance.backCommand == command) {
                MCMidlet.show(listForm);
            }
        } else if (MenuCanvas.instance.okCommand == command) {
            if (null == photoForm) {
                MCMidlet.show(parentScreen);
            } else {
                MCMidlet.show(photoForm);
            }
        } else if (MenuCanvas.instance.returnCommand == command) {
            // returnCommand comes from a progress screen and is left to the base handler.
            super.commandAction(command, display);
        }
    }
}
