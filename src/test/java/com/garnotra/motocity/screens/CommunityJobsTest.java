/*
 * Drives the community screens against the gateway. It covers searching users by name or ID and by
 * sex, area and age range, user details, pictures, chat, favourites, the magic house and group
 * photos. community logs a user in and opens a menu entry, ageRange types an age range into the
 * custom search and reports the outcome, and users reads the names a UserListCanvas holds. kate
 * and lena are set up once before all tests as the users the searches should find. Each test logs
 * in its own searcher, whom the gateway's custom search skips. The last test paints a
 * UserListCanvas off screen without any key presses.
 */
package com.garnotra.motocity.screens;

import static org.junit.Assert.*;

import com.garnotra.motocity.AgeRangeItem;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.Phone;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.PictureSaveCanvas;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.picture.SelectionList;
import com.garnotra.xml.XmlNode;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommunityJobsTest {
    @BeforeClass
    public static void users() throws Exception {
        Phone.menuAs("lena");
        Phone.menuAs("kate");
    }

    /** Logs in a new user and opens community menu entry n. */
    static void community(String user, int entry) throws Exception {
        Phone.menuAs(user);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        CommunityCanvas canvas = Phone.screen(CommunityCanvas.class);
        Phone.key(Phone.DOWN);
        Phone.waitFor(() -> Boolean.TRUE.equals(Phone.field(canvas, "running")));
        for (int i = 0; i < entry; i++)
            Phone.key(Phone.DOWN);
        Phone.press("选择");
    }

    /**
     * getChars throws if digits is shorter than four characters, so every caller passes exactly
     * four. The result is null when a result list opens; otherwise it is the error alert's text,
     * and the caller must close that alert.
     */
    static String ageRange(String digits) throws Exception {
        FriendSearchForm form = Phone.screen(FriendSearchForm.class);
        digits.getChars(0, 4, (char[]) Phone.field(form.get(1), "digits"), 0);
        Phone.press("选择");
        Phone.waitFor(() -> !(Phone.current() instanceof FriendSearchForm));
        if (Phone.current() instanceof UserListCanvas)
            return null;
        return Phone.alert("错误信息");
    }

    /**
     * Each child of the users node is named after a user, so the tag names joined by spaces list
     * the rows in order. An empty list gives "".
     */
    static String users(UserListCanvas list) {
        XmlNode users = (XmlNode) Phone.field(list, "users");
        StringBuilder names = new StringBuilder();
        for (XmlNode n = users.getFirstChild(); n != null; n = n.getNext())
            names.append(n.getTagName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void findFriendsByNameOrByCustomSearch() throws Exception {
        community("mike", 0);
        SelectionList ways = Phone.screen(SelectionList.class);
        Phone.press("选择");
        Phone.screen(FriendSearchForm.class);
        Phone.press("选择");
        assertEquals("用户名和用户ID不能同时为空，请重新输入！", Phone.alert("错误信息"));
        Phone.press("返回");
        Phone.type(0, "kate");
        Phone.press("选择");
        // Searching by name matches exactly one user. For "nobody", the gateway answers with code
        // 3.
        assertEquals("kate", users(Phone.screen(UserListCanvas.class)));
        Phone.press("返回");
        Phone.type(0, "nobody");
        Phone.press("选择");
        assertEquals("没有找到符合条件的用户！", Phone.alert("错误信息"));
        Phone.press("返回");
        Phone.press("返回");

        assertSame(ways, Phone.screen(SelectionList.class));
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        // This is the age kate and lena are expected to have, with birth year 1980, as the details
        // check in the next test also assumes. Worked example, when age is 45: "a46a" and "46aa"
        // find nobody, "aa46" finds users, and "4544", with the bounds reversed, still finds kate
        // and lena. The strings stay four characters long only while age - 1 and age + 1 are two
        // digits, that is, from 1991 to 2078.
        int age = LocalDate.now().getYear() - 1980;
        assertEquals("没有找到符合条件的用户！", ageRange("a" + (age + 1) + "a"));
        Phone.press("返回");
        assertEquals("没有找到符合条件的用户！", ageRange((age + 1) + "aa"));
        Phone.press("返回");
        assertNull(ageRange("aa" + (age + 1)));
        Phone.press("返回");
        assertNull(ageRange(age + "" + (age - 1)));
        assertTrue(users((UserListCanvas) Phone.current()).startsWith("kate lena"));
    }

    @Test
    public void userListDetailsPicturesFavouritesAndChat() throws Exception {
        community("nina", 0);
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        // "aaaa" is expected to find users, so it sets no age limit, and kate must come first for
        // the details check.
        assertNull(ageRange("aaaa"));
        UserListCanvas list = (UserListCanvas) Phone.current();
        Phone.press("详细信息");
        Form details = Phone.screen(Form.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < details.size(); i++)
            text.append(((StringItem) details.get(i)).getText()).append(',');
        // The texts are name, numeric ID, 女, age, 北京 and 有. The gateway encodes female as gender 0
        // and always sends photo 1.
        assertTrue(text.toString(), text.toString().matches("kate,\\d+,女," + (LocalDate.now().getYear() - 1980) + ",北京,有,"));
        Phone.press("返回");

        Phone.press("查看形象");
        Phone.screen(PictureSaveCanvas.class);
        Phone.press("保存");
        Phone.type(0, "kate");
        Phone.press("保存");
        Phone.alert("保存成功");
        // The file name comes from the text typed in the save dialog. Bytes 1 to 3 of every PNG
        // file are the ASCII letters PNG, following the 0x89 first byte.
        byte[] png = Files.readAllBytes(new File(Phone.dir, "files/kate.png").toPath());
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        Phone.press("返回");
        Phone.press("返回");
        Phone.press("查看照片");
        Phone.screen(PictureSaveCanvas.class);
        Phone.press("返回");

        Phone.press("聊天");
        assertEquals("您的聊天请求已经发给kate！", Phone.alert("操作成功"));
        Phone.press("返回");
        assertSame(list, Phone.screen(UserListCanvas.class));

        // DOWN then 删除 asks to confirm removing lena, and 是 takes her out of this list only: the
        // later search shows her again.
        Phone.press("收藏");
        Phone.key(Phone.DOWN);
        Phone.press("删除");
        assertEquals("您真的要删除用户‘lena’吗？", Phone.alert("提示信息"));
        Phone.press("是");
        assertTrue((users(list) + " ").startsWith("kate ") && !users(list).contains("lena"));
        Phone.press("全部收藏");
        Phone.press("返回");
        Phone.screen(FriendSearchForm.class);
        assertNull(ageRange("aaaa"));
        UserListCanvas results = (UserListCanvas) Phone.current();
        // 删除 without moving removes kate from the top. UP on the single remaining row keeps
        // selectedIndex at 0.
        Phone.press("删除");
        Phone.press("是");
        Phone.key(Phone.UP);
        assertEquals("lena", users(results));
        assertEquals(0, Phone.field(results, "selectedIndex"));
        Phone.press("返回");
        Phone.press("返回");
        Phone.screen(SelectionList.class);
        Phone.press("返回");
        CommunityCanvas canvas = Phone.screen(CommunityCanvas.class);
        // A type 1 list loads the stored favourites. It matches the first list, so kate, stored by
        // both 收藏 and 全部收藏, is held once, and lena, removed before 全部收藏, is absent.
        String kept = users(new UserListCanvas((short) 1, canvas));
        assertEquals(users(list), kept);

        Phone.key(Phone.DOWN);
        Phone.press("选择");
        UserListCanvas favourites = Phone.screen(UserListCanvas.class);
        assertEquals(kept, users(favourites));
        Phone.press("删除");
        Phone.press("是");
        Phone.press("返回");
        // Deleting kate on the favourites screen must change what a freshly built type 1 list
        // loads. The pattern strips kate and the following space.
        assertEquals(kept.replaceFirst("^kate ?", ""), users(new UserListCanvas((short) 1, canvas)));
    }

    @Test
    public void magicHouseAppliesMagicViewsAndRestoresAvatar() throws Exception {
        community("olga", 2);
        SelectionList house = Phone.screen(SelectionList.class);
        Phone.press("选择");
        SelectionList magics = Phone.screen(SelectionList.class);
        assertEquals("大头魔法", magics.labels[0]);
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        Phone.screen(UserIdForm.class);
        Phone.press("选择");
        assertEquals("用户名和用户ID不能同时为空，请重新输入！", Phone.alert("错误信息"));
        Phone.press("返回");
        Phone.type(0, "nobody");
        Phone.press("选择");
        // An unknown user makes proxy answer code 4 before the magic id is checked.
        assertEquals("用户不存在！", Phone.alert("操作失败"));
        Phone.press("返回");
        Phone.type(0, "kate");
        Phone.press("选择");
        assertEquals("魔法已经施加到kate身上！", Phone.alert("操作成功"));
        Phone.press("返回");
        Phone.screen(UserIdForm.class);
        Phone.press("返回");
        Phone.press("返回");

        assertSame(house, Phone.screen(SelectionList.class));
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        Phone.screen(PictureSaveCanvas.class);
        Phone.press("返回");
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        Phone.alert("恢复成功");
        Phone.press("是");
        Phone.screen(PictureSaveCanvas.class);
        Phone.press("返回");
        Phone.press("返回");
        Phone.screen(CommunityCanvas.class);
    }

    @Test
    public void photoTogetherWithFavouritePartner() throws Exception {
        community("pia", 0);
        Phone.press("选择");
        Phone.type(0, "lena");
        Phone.press("选择");
        Phone.screen(UserListCanvas.class);
        Phone.press("收藏");
        Phone.press("返回");
        Phone.press("返回");
        Phone.press("返回");
        Phone.screen(CommunityCanvas.class);
        Phone.key(Phone.UP);
        Phone.press("选择");
        SelectionList backgrounds = Phone.screen(SelectionList.class);
        assertEquals("海滩", backgrounds.labels[0]);
        Phone.press("选择");
        UserIdForm partner = Phone.screen(UserIdForm.class);
        Phone.press("收藏夹");
        Phone.screen(UserListCanvas.class);
        Phone.press("选择");
        assertSame(partner, Phone.screen(UserIdForm.class));
        assertEquals("lena", ((javax.microedition.lcdui.TextField) partner.get(0)).getString());
        Phone.press("选择");
        assertEquals("合影请求已经发给lena！", Phone.alert("操作成功"));
    }

    /**
     * The list gets one row more than visibleRows, so the last user lies below the visible area.
     * On the 176 by 182 image, (88, 181) is the bottom centre pixel; the mask drops alpha before
     * comparing it with pure blue. The null second argument shows that painting needs no
     * CommunityCanvas.
     */
    @Test
    public void downArrowShowsWhileAUserIsBelowTheScreen() throws Exception {
        UserListCanvas list = new UserListCanvas(UserListCanvas.TYPE_USER_LIST, null);
        XmlNode users = (XmlNode) Phone.field(list, "users");
        for (int i = 0; i <= (Integer) Phone.field(list, "visibleRows"); i++) {
            XmlNode user = new XmlNode("u" + i);
            user.appendChild(new XmlNode("1"));
            user.appendChild(new XmlNode("0"));
            users.appendChild(user);
        }
        Image screen = Image.createImage(176, 182);
        list.paint(screen.getGraphics());
        int[] arrowTip = new int[1];
        screen.getRGB(arrowTip, 0, 1, 88, 181, 1, 1);
        assertEquals(0x0000FF, arrowTip[0] & 0xFFFFFF);
    }
}
