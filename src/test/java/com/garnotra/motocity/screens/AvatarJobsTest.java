/*
 * Drives the avatar studio on the emulated phone and checks what it keeps in memory, writes to RMS
 * and sends to the gateway. openStudio opens the studio from the main menu and returns only once
 * loading has ended. menuEntry picks from the studio's soft-key menu, and submitCard fills the
 * business-card form and reports any refusal. Two tests restart the phone to prove that choices
 * and downloaded parts come back from RMS.
 */
package com.garnotra.motocity.screens;

import static org.junit.Assert.*;

import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.Phone;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.picture.SelectionList;
import com.garnotra.xml.XmlNode;

import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class AvatarJobsTest {
    public static AvatarCanvas openStudio() throws Exception {
        Phone.screen(MenuCanvas.class);
        Phone.key(Phone.FIRE);
        AvatarCanvas avatar = Phone.screen(AvatarCanvas.class);
        loaded(avatar);
        return avatar;
    }

    /**
     * Polls until the private loaderThread field is null. The model is read only after that, so
     * the gender switch in the first test is followed by a call here too.
     */
    static void loaded(AvatarCanvas avatar) throws Exception {
        Phone.waitFor(() -> null == Phone.field(avatar, "loaderThread"));
    }

    /** Opens the studio's menu and chooses the entry so many steps down. */
    public static void menuEntry(int steps) throws Exception {
        Phone.press("菜单");
        for (int i = 0; i < steps; i++)
            Phone.key(Phone.DOWN);
        Phone.press("选择");
    }

    @Test
    public void dressKeepsChoicesAcrossReentryAndRestart() throws Exception {
        Phone.menuAsGuest();
        AvatarCanvas avatar = openStudio();
        String lower = avatar.getModel().getItem(2).fileName;
        // RIGHT then UP switches to female. loaded is awaited before the model is read.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        loaded(avatar);
        assertTrue(avatar.getModel().isFemale());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        String chosen = avatar.getModel().getItem(2).fileName;
        assertNotEquals(lower, chosen);
        assertTrue(chosen, avatar.getModel().getItem(2).isFemaleItem());
        // Record 2 is read before leaving, so the comparison shows that a write happens on the way
        // out. Byte 18 is 1 for female, the same byte LayerRulesTest expects to be 1 after
        // toggle(true, 1).
        byte[] before = RecordStorage.readRecord(2);
        Phone.press("返回");
        Phone.screen(MenuCanvas.class);
        byte[] after = RecordStorage.readRecord(2);
        assertEquals(1, after[18]);
        assertFalse(Arrays.equals(before, after));

        // Re-entry returns the cached AvatarCanvas, so at this point the choice is held in memory.
        // After the restart, a new instance must rebuild it from RMS.
        assertSame(avatar, openStudio());
        assertEquals(chosen, avatar.getModel().getItem(2).fileName);
        Phone.press("返回");

        Phone.restart();
        Phone.press("游客");
        AvatarCanvas again = openStudio();
        assertNotSame(avatar, again);
        assertEquals(chosen, again.getModel().getItem(2).fileName);
        assertTrue(again.getModel().isFemale());
    }

    /**
     * Logged-in users have the sync entry at position 1. The gateway keeps the uploaded avatar
     * string on its user object, which is read here by reflection. With RecordStorage.password
     * changed, the repeated request fails the gateway's password check, and its code 1 message
     * shows under 操作失败.
     */
    @Test
    public void syncSendsAvatarToServer() throws Exception {
        Phone.menuAs("gina");
        AvatarCanvas avatar = openStudio();
        menuEntry(1);
        assertEquals("您的形象已经同步到MOTO都市！", Phone.alert("操作成功"));
        Object user = ((Map<?, ?>) Phone.field(Phone.gateway, "users")).get("gina");
        assertTrue(((String) Phone.field(user, "avatar")).startsWith("0,2010,"));
        Phone.press("返回");
        assertSame(avatar, Phone.screen(AvatarCanvas.class));

        RecordStorage.password = "changed";
        Phone.press("选择");
        assertEquals("用户名或密码错误！", Phone.alert("操作失败"));
    }

    /**
     * Fields are filled in the order name, mobile, user name, email. A CardScreen after submitting
     * means the data was accepted, and null is returned. Otherwise the error alert's text is
     * returned and the alert is closed, which leaves the form ready for the next attempt.
     */
    static String submitCard(String name, String mobile, String user, String email) throws Exception {
        Form info = Phone.screen(Form.class);
        Phone.type(0, name);
        Phone.type(1, mobile);
        Phone.type(2, user);
        Phone.type(3, email);
        Phone.press("选择");
        Phone.waitFor(() -> Phone.current() != info);
        if (Phone.current() instanceof CardScreen)
            return null;
        String refusal = Phone.alert("错误信息");
        Phone.press("返回");
        return refusal;
    }

    @Test
    public void businessCardChecksInfoMovesAndKeepsItInRms() throws Exception {
        Phone.menuAsGuest();
        openStudio();
        menuEntry(2); // guests skip the sync entry
        CardScreen card = Phone.screen(CardScreen.class);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals("您没有填写姓名！", submitCard("", "13800000001", "", ""));
        assertEquals("您填写的信息不全（手机号码、MOTO都市用户名和Email地址不能同时为空）！", submitCard("小王", "", "", ""));
        assertEquals("您填写的Email地址不规范！", submitCard("小王", "", "", "wang@"));
        assertEquals("您填写的Email地址不规范！", submitCard("小王", "", "", "@x.cn"));
        assertNull(submitCard("小王", "", "", "wang@x.cn"));

        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.command(card, "停止");
        // 1500 ms of RIGHT must reach the right limit, so cursorX is exactly 36 whatever the step
        // size. 200 ms of DOWN only needs y to fall between 1 and 162.
        Phone.hold(Phone.RIGHT, 1500);
        Phone.hold(Phone.DOWN, 200);
        assertEquals(36, Phone.field(card, "cursorX"));
        int y = (Integer) Phone.field(card, "cursorY");
        assertTrue(y > 0 && y <= 162);
        Phone.press("停止");
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertNull(submitCard("小王", "13800000001", "", "wang@x.cn"));

        XmlNode saved = ResponseHandler.parseXml(RecordStorage.readRecord(3));
        assertEquals("小王", saved.getChild("n").getText());
        assertEquals("13800000001", saved.getChild("m").getText());
        assertEquals("wang@x.cn", saved.getChild("e").getText());
        assertEquals("36", saved.getChild("x").getText());
        assertEquals(String.valueOf(y), saved.getChild("y").getText());

        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        // Holding LEFT for the same time reaches x 0, which must be saved by the time the studio
        // is back.
        Phone.hold(Phone.LEFT, 1500);
        Phone.press("停止");
        Phone.press("返回");
        Phone.screen(AvatarCanvas.class);
        assertEquals("0", ResponseHandler.parseXml(RecordStorage.readRecord(3)).getChild("x").getText());
    }

    @Test
    public void downloadClothesThenManageParts() throws Exception {
        Phone.menuAs("hank");
        AvatarCanvas avatar = openStudio();
        menuEntry(5);
        ClothSelectForm select = Phone.screen(ClothSelectForm.class);
        ((ChoiceGroup) select.get(0)).setSelectedIndex(1, true);
        Phone.press("选择");
        SelectionList list = Phone.screen(SelectionList.class);
        assertEquals(Arrays.asList("新款10511", "新款10512", "新款10513"), Arrays.asList(list.labels));
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        Phone.screen(PhotoSaveCanvas.class);
        Phone.press("保存");
        Phone.alert("保存成功");
        Phone.press("返回");
        assertSame(list, Phone.screen(SelectionList.class));
        assertEquals(Arrays.asList("新款10511", "新款10513"), Arrays.asList(list.labels));
        assertEquals("10512", avatar.getModel().getSlot(2).step(false).fileName);

        Phone.restart();
        Phone.type(1, "pw");
        Phone.press("登录");
        AvatarCanvas again = openStudio();
        assertNotSame(avatar, again);
        avatar = again;
        LayerInfo part = avatar.getModel().getSlot(2).step(false);
        assertEquals("10512", part.fileName);
        // A non-null image shows that the picture bytes came back from RMS, not only the entry.
        assertNotNull(part.loadImage(0));
        menuEntry(5);
        select = Phone.screen(ClothSelectForm.class);
        ((ChoiceGroup) select.get(0)).setSelectedIndex(1, true);
        Phone.press("选择");
        list = Phone.screen(SelectionList.class);
        assertEquals(Arrays.asList("新款10511", "新款10513"), Arrays.asList(list.labels));
        Phone.press("选择");
        PhotoSaveCanvas photo = Phone.screen(PhotoSaveCanvas.class);
        photo.commandAction(MenuCanvas.instance.yesCommand, photo);
        SlotCanvas slots = Phone.screen(SlotCanvas.class);
        assertEquals("10512", ((LayerInfo) Phone.field(slots, "currentItem")).fileName);
        Phone.key(Phone.RIGHT);
        assertNull(Phone.field(slots, "currentItem"));
        Phone.key(Phone.LEFT);
        Phone.press("删除");
        Phone.press("是");
        Phone.screen(SlotCanvas.class);
        assertNull(Phone.field(slots, "currentItem"));
        assertNull(avatar.getModel().getSlot(2).step(false));
        // Deletion must reach both the model, where slot 2 has nothing left to step to, and RMS.
        assertEquals(0, RecordStorage.loadParts().size());

        // The three 返回 presses lead back to ClothSelectForm, whose next request carries the wrong
        // password and gets the gateway's code 1 message.
        RecordStorage.password = "changed";
        Phone.press("返回");
        Phone.press("返回");
        Phone.press("返回");
        Phone.screen(ClothSelectForm.class);
        Phone.press("选择");
        assertEquals("用户名或密码错误！", Phone.alert("错误信息"));
    }
}
