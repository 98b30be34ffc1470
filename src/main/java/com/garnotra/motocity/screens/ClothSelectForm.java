/*
 * Lets the user pick a gender and one of seven clothing categories, then asks the server for the
 * matching item list. On select, commandAction turns the two choices into a class code and a slot
 * index. It builds a getlayerlist XML request with the stored credentials and the name of the part
 * the avatar shows in that slot, and passes it to requestClothList. That method shows a progress
 * screen, sets an ItemListScreen to handle the reply and starts the request.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ClothSelectForm extends Form implements CommandListener {
    private final Displayable parentScreen;
    private ChoiceGroup genderGroup;
    private ChoiceGroup categoryGroup;
    /**
     * Popup labels; their order fixes the category indices that commandAction maps to codes.
     */
    private String[] categoryNames = {"下衣", "上衣", "背景", "眼睛", "嘴鼻", "头发",
            "道具"};

    public ClothSelectForm(Displayable parent) {
        super("下载清单");
        this.parentScreen = parent;
        // Exclusive choice with two entries, so getSelectedIndex gives 0 or 1, and that number
        // becomes the leading digit of the class code.
        genderGroup = new ChoiceGroup("性别", Choice.EXCLUSIVE);
        genderGroup.append("女", null);
        genderGroup.append("男", null);
        append(genderGroup);

        categoryGroup = new ChoiceGroup("类别", Choice.POPUP,
                categoryNames, null);
        append(categoryGroup);

        addCommand(MenuCanvas.instance.backCommand);
        addCommand(MenuCanvas.instance.selectCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable caller) {
        if (MenuCanvas.instance.selectCommand == cmd) {
            final int gender = genderGroup.getSelectedIndex();
            final int category = categoryGroup.getSelectedIndex();
            // These defaults only stand if the category index falls outside 0 to 6. The
            // index-to-slot mapping below matches SlotCanvas.loadItem: for example, category 2
            // uses slot 0 and category 4 uses slot 6.
            int partIndex = 7;
            String partName = "00";
            if (0 == category) {
                partName = "05";
                partIndex = 2;
            } else if (1 == category) {
                partName = "04";
                partIndex = 3;
            } else if (2 == category) {
                partName = "06";
                partIndex = 0;
            } else if (3 == category) {
                partName = "02";
                partIndex = 5;
            } else if (4 == category) {
                partName = "03";
                partIndex = 6;
            } else if (5 == category) {
                partName = "00";
                partIndex = 7;
            } else if (6 == category) {
                partName = "07";
                partIndex = 8;
            }

            final XmlNode xml = new XmlNode("getlayerlist");
            xml.appendChild(new XmlNode("username", RecordStorage.userName));
            xml.appendChild(new XmlNode("password", RecordStorage.password));
            // An int plus a String concatenates, so gender 1 with category 0 sends the class
            // "105".
            xml.appendChild(new XmlNode("class", gender + partName));
            // Gender index 1, the second choice, is passed as true.
            xml.appendChild(new XmlNode("have", AvatarCanvas.instance
                    .getPartName(partIndex, gender == 1)));

            requestClothList(xml);
        } else if (MenuCanvas.instance.backCommand == cmd) {
            MCMidlet.show(parentScreen);
        }
    }

    final void requestClothList(XmlNode xml) {
        HttpRequestTask request = new HttpRequestTask("ClothList.aspx",
                xml);
        ItemListScreen handler = new ItemListScreen(this);
        AlertScreen progress = new AlertScreen("下载清单", null,
                request, handler);
        progress
                .addCommand(MenuCanvas.instance.returnCommand);
        progress.setCommandListener(handler);
        // The progress screen goes on display before execute starts the request. ItemListScreen is
        // both its response handler and its command listener.
        MCMidlet.show(progress);

        request.execute();
    }

}
