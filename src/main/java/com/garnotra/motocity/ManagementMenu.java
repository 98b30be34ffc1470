/*
 * Builds a one-entry selection list, shows it at once and listens to its own commands. Select
 * opens a ServiceApplyForm that returns to this list, and back hands control to the main menu. The
 * commands are the shared instances on MenuCanvas.instance, so that instance must exist before
 * construction.
 */
package com.garnotra.motocity;

import com.garnotra.picture.SelectionList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ManagementMenu implements CommandListener {

    public SelectionList menu = null;

    public ManagementMenu() {
        String[] itemNames = { "开通服务" };
        menu = new SelectionList("管理", itemNames);
        menu.setListCommand(MenuCanvas.instance.selectCommand);
        menu.setOffset(50, 10);
        menu.setColor(0xff0000);
        menu.setCommandListener(this);
        menu.addCommand(MenuCanvas.instance.backCommand);
        menu.addCommand(MenuCanvas.instance.selectCommand);
        MCMidlet.show(menu);
    }

    public final void commandAction(Command c, Displayable s) {
        // Commands are compared by identity, so only the very objects added above match; any other
        // command is ignored.
        if (MenuCanvas.instance.selectCommand == c) {
            // open the service
            MCMidlet.show(new ServiceApplyForm(menu));
        } else if (MenuCanvas.instance.backCommand == c) {
            MenuCanvas.instance.showMenu();
        }
    }
}
