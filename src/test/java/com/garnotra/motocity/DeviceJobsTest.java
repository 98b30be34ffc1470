/*
 * Tests first-start and device jobs: the SMS confirmation screen, opening service from the
 * management menu and saving the avatar as a GIF file. Each test begins at the confirmation screen
 * of a fresh phone and reads results from the outbox file and the temporary directory.
 */
package com.garnotra.motocity;

import static org.junit.Assert.*;

import com.garnotra.motocity.screens.AvatarCanvas;
import com.garnotra.motocity.screens.AvatarJobsTest;
import com.garnotra.picture.PictureSaveCanvas;
import com.garnotra.picture.SelectionList;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class DeviceJobsTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.screen(SmsConfirmCanvas.class);
    }

    @Test
    public void acceptSendsUserSmsOnceAndDiscardLeaves() throws Exception {
        Phone.press("接受");
        Phone.screen(RegisterForm.class);
        // Waits for firstRun to clear before reading the outbox.
        Phone.waitFor(() -> !RecordStorage.firstRun);
        assertEquals("sms://101066003\t|MotoUser|1.0|V600|MotoCity1.0||\n", Phone.outbox());
        // After a restart the register form comes up directly, and the outbox keeps its one
        // message.
        Phone.restart();
        Phone.screen(RegisterForm.class);

        // A new start uses a new temporary directory, so the discard case begins with an empty
        // outbox.
        Phone.start();
        Phone.screen(SmsConfirmCanvas.class);
        MCMidlet midlet = MCMidlet.instance;
        Phone.press("放弃");
        // Discarding ends the MIDlet, after which the bridge reports a different current MIDlet.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals("", Phone.outbox());
    }

    @Test
    public void openServiceSendsRegistrationSmsAndLeavesGuestMode() throws Exception {
        Phone.menuAsGuest();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        // LEFT then FIRE on the main menu opens the management list; FIRE on it selects its only
        // entry.
        SelectionList menu = Phone.screen(SelectionList.class);
        Phone.key(Phone.FIRE);
        Phone.screen(ServiceApplyForm.class);
        Phone.press("选择");
        assertEquals("您没有输入用户名称或密码！", Phone.alert("错误信息"));
        Phone.press("返回");
        Phone.screen(ServiceApplyForm.class);
        Phone.type(0, "bob");
        Phone.type(1, "pw1");
        Phone.press("选择");
        Phone.alert("发送成功");
        assertTrue(Phone.outbox().endsWith("sms://900000200\tbob pw1 @ @\nsms://900000\tmoto\n"));
        assertEquals("bob", RecordStorage.userName);
        // Sending stores the name and turns guest mode off.
        assertFalse(MenuCanvas.instance.isDisabled());
        Phone.press("返回");
        // Back returns to the very list instance that the service form was given.
        assertSame(menu, Phone.screen(SelectionList.class));

        Phone.key(Phone.FIRE);
        Phone.screen(ServiceApplyForm.class);
        ((ChoiceGroup) ((Form) Phone.current()).get(2)).setSelectedIndex(0, true);
        Phone.press("选择");
        Phone.screen(UserForm.class);
        Phone.type(0, "vfbob");
        Phone.type(1, "vfpw");
        Phone.press("选择");
        Phone.alert("发送成功");
        assertTrue(Phone.outbox().endsWith("sms://900000200\tbob pw1 vfbob vfpw\nsms://900000\tmoto\n"));
    }

    @Test
    public void saveAvatarPictureAsGifRefusingEmptyAndExistingNames() throws Exception {
        Phone.menuAsGuest();
        AvatarCanvas avatar = AvatarJobsTest.openStudio();
        AvatarJobsTest.menuEntry(1); // guests skip the sync entry
        PictureSaveCanvas picture = Phone.screen(PictureSaveCanvas.class);
        Phone.press("保存");
        // Saving from the picture canvas opens a form that asks for the file name.
        Phone.screen(Form.class);
        Phone.press("保存");
        assertEquals("文件名称不能为空，请返回后重新输入！", Phone.alert("错误信息"));
        Phone.press("返回");
        Phone.type(0, "me");
        Phone.press("保存");
        Phone.alert("保存成功");
        // The file must read back as an image the same size as the avatar canvas.
        BufferedImage gif = ImageIO.read(new File(Phone.dir, "files/me.gif"));
        assertEquals(avatar.getWidth(), gif.getWidth());
        assertEquals(avatar.getHeight(), gif.getHeight());
        Phone.press("返回");
        assertSame(picture, Phone.screen(PictureSaveCanvas.class));

        Phone.press("保存");
        Phone.type(0, "me");
        Phone.press("保存");
        // The same name is refused, and the existing file is kept.
        assertEquals("文件 \"me.gif\"已经存在，请重新填写文件名！", Phone.alert("错误信息"));
        Phone.press("返回");
        Phone.press("返回");
        Phone.press("返回");
        // Three back presses end at the same avatar canvas instance.
        assertSame(avatar, Phone.screen(AvatarCanvas.class));

        // Two DOWN moves pick the entry that asks for a file name at once and returns to the
        // avatar canvas after saving.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        Phone.type(0, "direct");
        Phone.press("保存");
        Phone.alert("保存成功");
        Phone.press("返回");
        assertSame(avatar, Phone.screen(AvatarCanvas.class));
        assertTrue(new File(Phone.dir, "files/direct.gif").length() > 0);
    }
}
