/*
 * Drives the content category screens through the Phone helper. Each test starts as a guest,
 * presses keys to reach the category canvas and waits until the content manager reports ready. The
 * tests then check the loaded record stores, browsing and subscribing by SMS, and category updates
 * answered by the gateway or by a one-shot socket server. They also cover the update prompt that
 * depends on record dates, and the WAP entry that asks the host to open a URL.
 */
package com.a.ui;

import static org.junit.Assert.*;

import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.Phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class CafeJobsTest {
    @Before
    public void openCafe() throws Exception {
        // The key sequence picks the main menu entry that opens the category canvas; the screen
        // check fails the setup if it lands elsewhere.
        Phone.menuAsGuest();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.screen(CategoryCanvas.class);
        // Loading runs apart from the screen, so tests wait for ready before reading progress or
        // pressing commands; instance is checked first because it can still be null when the
        // canvas appears.
        Phone.waitFor(() -> null != ContentManager.instance && ContentManager.instance.ready);
    }

    /**
     * Reads every label in order, so the assertions compare the whole menu including its order.
     */
    static List<String> entries(MenuList list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.getString(i);
        return Arrays.asList(names);
    }

    /**
     * Every item must be a StringItem, or the cast throws ClassCastException; texts are joined
     * with no separator.
     */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    @Test
    public void loadBrowseAndSubscribe() throws Exception {
        assertEquals(70, ContentManager.instance.progress);
        // containsAll allows other stores to exist as well; only these seven names are required.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(
                Arrays.asList("moto1", "moto2", "moto3", "moto4", "moto5", "moto6", "option")));
        Phone.key(Phone.FIRE);
        MenuList list = Phone.screen(MenuList.class);
        assertEquals(Arrays.asList("新闻早报", "天气预报", "交通路况", "更新"), entries(list));
        Phone.press("选择");
        ServiceInfoForm info = Phone.screen(ServiceInfoForm.class);
        assertEquals("每天一条国内外新闻摘要，每月3元，从电话费中代收。\n本服务由第三方提供。如果您现在需要帮助，或需退订，请拨打天讯信息客服电话：010-55501002",
                text(info));
        Phone.press("我要定制");
        Phone.waitFor(() -> Phone.current() instanceof ContentManager.MessageForm);
        assertEquals("谢谢订阅", Phone.current().getTitle());
        assertTrue(text((Form) Phone.current()).startsWith("您已成功订制新闻天气栏目的新闻早报信息功能"));
        // The outbox file grows with each sent message, so only its tail is checked; each entry is
        // address, tab, body, newline.
        assertTrue(Phone.outbox().endsWith("\nsms://10661002\tXW\n"));
        Phone.press("返回");
        Phone.screen(ServiceInfoForm.class);
        Phone.press("返回");
        Phone.screen(MenuList.class);
        Phone.press("返回");
        Phone.screen(CategoryCanvas.class);
        Phone.key(Phone.DOWN);
        Phone.press("选择");
        assertEquals("美食推荐", Phone.screen(MenuList.class).getString(1));
        Phone.press("返回");
        Phone.press("返回");
        Phone.screen(MenuCanvas.class);

        // A second visit must load over the stores that already exist and reach the same progress.
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> ContentManager.instance.ready);
        assertEquals(70, ContentManager.instance.progress);

        // a first start cut short leaves part of the stores: they are filled again, not added to
        RecordStore.deleteRecordStore("moto6");
        // Goes back to the main menu, re-enters the category canvas (which loads again) and opens
        // the first category.
        reopen(0);
        Phone.press("返回");
        reopen(0);
        // Exactly the original four entries shows the reload did not append to the first
        // category's store.
        assertEquals(Arrays.asList("新闻早报", "天气预报", "交通路况", "更新"), entries(Phone.screen(MenuList.class)));
    }

    @Test
    public void updateCategoryMenuFromContentServer() throws Exception {
        Phone.key(Phone.FIRE);
        // Index 3 is the fourth entry of the first category, the entry whose selection sends an
        // update request.
        Phone.screen(MenuList.class).setSelectedIndex(3, true);
        Phone.press("选择");
        Phone.waitFor(() -> Phone.current() instanceof ContentManager.MessageForm);
        // The form text is the assertion message, so a wrong title shows what the form said.
        assertEquals(text((Form) Phone.current()), "成功", Phone.current().getTitle());
        assertEquals("新闻天气栏目更新成功！", text((Form) Phone.current()));
        Phone.press("返回");
        MenuList list = Phone.screen(MenuList.class);
        // A successful update rebuilds the list from the server's answer, which here puts a record
        // entry at index 3.
        assertEquals(Arrays.asList("晚间新闻", "天气预报", "更新", "更新记录"), entries(list));
        list.setSelectedIndex(3, true);
        Phone.press("选择");
        String record = text(Phone.screen(UpdateRecordForm.class));
        assertTrue(record, record.endsWith("\n更新内容：更新新闻天气栏目中的某些菜单\n"));
        Phone.press("返回");
        Phone.press("返回");

        // Five DOWN presses reach a later category whose update ends in the failure message
        // checked below.
        for (int i = 0; i < 5; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        list = Phone.screen(MenuList.class);
        list.setSelectedIndex(3, true);
        Phone.press("选择");
        Phone.waitFor(() -> Phone.current() instanceof ContentManager.MessageForm);
        assertEquals("失败", Phone.current().getTitle());
        assertTrue(text((Form) Phone.current()).startsWith("体坛快报栏目更新失败！请稍后再发送更新请求。"));

        // the content server closes the stream before the length it announced
        Phone.press("返回");
        answerUpdate("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n|1|");
        assertTrue(text((Form) Phone.current()).startsWith("体坛快报栏目更新失败！"));

        // without a length the menu is read to the end, and its fields lose their spaces
        Phone.press("返回");
        answerUpdate("HTTP/1.0 200 OK\r\n\r\n|61|04| 赛事直播 |比分直播，每月5元|010-55506004|体育快线|10666004|ZB||");
        assertEquals("体坛快报栏目更新成功！", text((Form) Phone.current()));
        Phone.press("返回");
        assertEquals(Arrays.asList("赛事直播", "更新", "更新记录"), entries(Phone.screen(MenuList.class)));
    }

    /** Answers the update asked from the shown menu list in place of the content server. */
    static void answerUpdate(String response) throws Exception {
        // The gateway is stopped so a one-connection server can bind its port; the JAD written by
        // Phone.start points the MIDlet there, so the next request arrives here.
        int port = Phone.gateway.port();
        Phone.gateway.stop();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            // accept throws SocketTimeoutException if no request arrives within ten seconds.
            server.setSoTimeout(10000);
            Phone.screen(MenuList.class).setSelectedIndex(3, true);
            Phone.press("选择");
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty());
                // Closing the socket after writing ends the stream, which is what delimits a
                // response that has no Content-Length.
                s.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            // Restarted on the same port in finally, so later steps and tests find the gateway
            // even when this one fails.
            Phone.gateway = new gateway.GatewayServer(port);
        }
        Phone.waitFor(() -> Phone.current() instanceof ContentManager.MessageForm);
    }

    /** Rewrites the update date of the first n records of a category's store. */
    static void age(String store, int n, String date) throws Exception {
        // Rewrites through the content manager's own byte conversion, so the record keeps the
        // encoding the MIDlet reads.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // Record ids start at 1, so this loop rewrites the first n records.
        for (int id = 1; id <= n; id++) {
            String record = ContentManager.instance.fromBytes(rs.getRecord(id));
            // Only a record ending in a bar, six digits and a double bar changes; "...|123456||"
            // becomes "...|" + date + "||", and any other record is written back unchanged.
            byte[] raw = ContentManager.instance.toBytes(record.replaceFirst("\\|\\d{6}\\|\\|$", "|" + date + "||"));
            rs.setRecord(id, raw, 0, raw.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Needs the category canvas on screen; leaves it, fires into it again so content reloads,
     * moves down slot times and selects.
     */
    static void reopen(int slot) throws Exception {
        Phone.screen(CategoryCanvas.class);
        Phone.press("返回");
        Phone.screen(MenuCanvas.class);
        Phone.key(Phone.FIRE);
        CategoryCanvas canvas = Phone.screen(CategoryCanvas.class);
        Phone.waitFor(() -> ContentManager.instance.ready);
        for (int i = 0; i < slot; i++)
            Phone.key(Phone.DOWN);
        Phone.press("选择");
    }

    @Test
    public void promptsUpdateOnlyWhenEveryRecordIsOlderThan30Days() throws Exception {
        // With only two records aged, the second category still opens straight to its list.
        age("moto2", 2, "250101");
        reopen(1);
        Phone.screen(MenuList.class);
        Phone.press("返回");
        // With three records aged, the prompt screen appears instead.
        age("moto2", 3, "250101");
        reopen(1);
        Phone.screen(UpdatePromptForm.class);
        // Skipping the prompt still leads to the category's list.
        Phone.press("跳过");
        assertEquals("美食推荐", Phone.screen(MenuList.class).getString(1));
    }

    @Test
    public void wapEntryAsksHostToBrowseAndReturnsToMenu() throws Exception {
        java.util.List<String> asked = new java.util.ArrayList<>();
        // Collects the text of every message the emulator raises, including the one raised when
        // the MIDlet asks the device to open a URL.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
        Phone.press("返回");
        Phone.screen(MenuCanvas.class);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> !asked.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://wap.contentprovider.example/V600/wap/",
                asked.get(0));
        // After the request the menu canvas stays shown.
        Phone.screen(MenuCanvas.class);
    }
}
