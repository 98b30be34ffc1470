/*
 * Builds and shows a three-entry menu: apply magic, view avatar and restore avatar. Selecting an
 * entry hands control to MagicScreen, to AvatarDownloader for the user's own avatar, or to
 * restore. restore sends a restore request whose reply RestoreScreen handles, and back returns to
 * CommunityCanvas. The menu is passed on as the parent screen in each case.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.SelectionList;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MagicMenu implements CommandListener {

    public SelectionList menu = null;

    public MagicMenu() {
        String[] itemNames = { "施加魔法", "查看形象",
                "恢复形象" };
        menu = new SelectionList("魔法屋", itemNames);
        menu.setListCommand(MenuCanvas.instance.selectCommand);
        menu.setOffset(50, 10);
        menu.setColor(0xff0000);
        menu.setCommandListener(this);
        menu.addCommand(MenuCanvas.instance.backCommand);
        menu.addCommand(MenuCanvas.instance.selectCommand);
        // The constructor shows the menu itself, so creating a MagicMenu is enough to display it.
        MCMidlet.show(menu);
    }

    public final void commandAction(Command c, Displayable s) {
        if (this.menu == s) {
            if (MenuCanvas.instance.selectCommand == c) {
                int i = menu.getSelectedIndex();
                // Any index other than 0 or 1 runs restore.
                if (0 == i) {
                    // apply magic
                    MagicScreen.showMagicList(null, null, menu);
                } else if (1 == i) {
                    // view avatar
                    AvatarDownloader.downloadImage(true, "", menu);
                } else {
                    // restore
                    restore();
                }

            } else if (MenuCanvas.instance.backCommand == c) {
                // go back
                MCMidlet.show(CommunityCanvas.instance);
            }
        }
    }

    protected final void restore() {
        XmlNode downRequest = new XmlNode("restore");
        downRequest.appendChild(new XmlNode("username", RecordStorage.userName));
        downRequest
                .appendChild(new XmlNode("password", RecordStorage.password));
        HttpRequestTask requestTask = new HttpRequestTask("restore.aspx",
                downRequest);
        // RestoreScreen is both the reply handler and the splash's command listener, with the menu
        // as its parent.
        RestoreScreen handler = new RestoreScreen(menu);
        AlertScreen splash = new AlertScreen("恢复形象", null, requestTask,
                handler);
        splash.addCommand(MenuCanvas.instance.returnCommand);
        splash.setCommandListener(handler);
        MCMidlet.show(splash);
        requestTask.execute();
    }
}
