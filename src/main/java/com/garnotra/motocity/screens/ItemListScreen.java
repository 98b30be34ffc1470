/*
 * Turns a server's XML list reply into a selectable on-screen list and, when an entry is chosen,
 * requests that item with the stored credentials. handleResponse builds two parallel arrays: items
 * holds the ids sent back to the server, and the SelectionList holds the display labels.
 * removeSelected keeps both aligned by dropping the same index from each. fetchItem shows a
 * download splash and hands the reply to an ImageDownloadHandler that is given this screen.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.picture.SelectionList;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

class ItemListScreen extends ResponseHandler {

    /**
     * Item ids, index-aligned with the list's labels.
     */
    private String[] items;

    private SelectionList listMenu;

    ItemListScreen(Displayable parent) {
        super(parent);
    }

    /**
     * Removes the selected entry from both arrays. For example, with three items and the second
     * one selected, element 0 is copied, then element 2 goes into slot 1. Removing the last
     * remaining item empties the list and drops its select command.
     */
    public void removeSelected() {
        int len = items.length;
        int pos = listMenu.getSelectedIndex();
        if (1 == len) {
            this.items = null;
            listMenu.setItems(null);
            listMenu.removeCommand(MenuCanvas.instance.selectCommand);
        } else {
            String[] newList = new String[len - 1];
            String[] newLabels = new String[len - 1];
            if (pos > 0) {
                // copy before position
                System.arraycopy(items, 0, newList, 0, pos);
                System.arraycopy(listMenu.labels, 0, newLabels, 0, pos);
            }
            if (pos + 1 < len) {
                // copy after position
                System.arraycopy(items, pos + 1, newList, pos, len - pos - 1);
                System.arraycopy(listMenu.labels, pos + 1, newLabels, pos, len
                        - pos - 1);
            }
            this.items = newList;
            listMenu.setItems(newLabels);
        }
    }

    public final void handleResponse(NetworkTask task, AlertScreen splash) {
        splash.dismiss();
        HttpRequestTask requestTask = (HttpRequestTask) task;
        XmlNode xmlList = parseXml(requestTask.getResponseBytes());
        // Any reply without a list root, including one that fails to parse, is shown as an error.
        if (null == xmlList || !xmlList.getTagName().equals("list")) {
            showAlert("错误信息", errorMessage(xmlList));
            return;
        }

        // Children come in pairs, id then label, so an odd final child is ignored; for example,
        // five children give two entries.
        int len = xmlList.childCount() / 2;
        items = new String[len];
        String[] c = new String[len];
        XmlNode child = xmlList.getFirstChild();
        for (int i = 0; i < len; i++) {
            items[i] = child.getText();
            child = child.getNext();
            c[i] = child.getText();
            child = child.getNext();
        }

        listMenu = new SelectionList("清单", c);
        listMenu.setColor(0xff0000);
        listMenu.setOffset(30, 5);
        listMenu.setCommandListener(this);
        listMenu.addCommand(MenuCanvas.instance.selectCommand);
        listMenu.addCommand(MenuCanvas.instance.backCommand);
        listMenu.setListCommand(MenuCanvas.instance.selectCommand);

        MCMidlet.show(listMenu);

    }

    public void commandAction(Command c, Displayable s) {
        if (MenuCanvas.instance.selectCommand == c) {
            int idx = ((SelectionList) s).getSelectedIndex();
            // Skips the request when the selected index falls outside items, such as -1.
            if (idx >= 0 && idx < items.length) {
                XmlNode downRequest = new XmlNode("downlayer");
                downRequest.appendChild(new XmlNode("username",
                        RecordStorage.userName));
                downRequest.appendChild(new XmlNode("password",
                        RecordStorage.password));
                downRequest.appendChild(new XmlNode("lid", items[idx]));
                fetchItem(downRequest, items[idx], s);
            }
        } else {
            super.commandAction(c, s);
        }
    }

    protected final void fetchItem(XmlNode requestXml, String name,
            Displayable parent) {
        HttpRequestTask requestTask = new HttpRequestTask("GetItem.aspx",
                requestXml);
        // The handler receives the item id as its name, this screen, and the list as parent.
        ImageDownloadHandler downloader = new ImageDownloadHandler(name, this,
                parent);
        AlertScreen splash = new AlertScreen("下载图片", null, requestTask,
                downloader);
        splash.addCommand(MenuCanvas.instance.returnCommand);
        splash.setCommandListener(downloader);
        MCMidlet.show(splash);
        // The request starts only after the splash is shown.
        requestTask.execute();
    }
}
