/*
 * Tests the account screens from registration through login. Each test starts a fresh phone,
 * accepts the first screen and lands on the register form. Helpers fill the form and return either
 * success or the refusal text. The tests cover the field checks, birthday validation through the
 * item's digit array, union registration sending SMS, local and server login with a remembered
 * password, cookie reuse across HTTP tasks and the round trip of the settings record.
 */
package com.garnotra.motocity;

import static org.junit.Assert.*;

import com.garnotra.net.HttpRequestTask;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class AccountJobsTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.press("接受");
        Phone.screen(RegisterForm.class);
    }

    /** Fills the register form and presses 注册; returns the message of a refusal. */
    static String register(String name, String pass, String confirm) throws Exception {
        // Items 0 to 2 of the register form are name, password and confirmation.
        Phone.type(0, name);
        Phone.type(1, pass);
        Phone.type(2, confirm);
        Phone.press("注册");
        // Any screen change ends the wait; a UserInfoForm means success, otherwise an error alert
        // is expected and its text is returned after going back to the form.
        Phone.waitFor(() -> !(Phone.current() instanceof RegisterForm));
        if (Phone.current() instanceof UserInfoForm)
            return null;
        String refusal = Phone.alert("错误信息");
        Phone.press("返回");
        Phone.screen(RegisterForm.class);
        return refusal;
    }

    static void registerUser(String name, String pass) throws Exception {
        assertNull(register(name, pass, pass));
        // The second press is on the user info form and finishes registration; callers handle the
        // alert that follows.
        Phone.press("注册");
    }

    @Test
    public void registerChecksFieldsThenServerRegistersAndOffersService() throws Exception {
        // Each refusal leaves the register form shown again, which lets the next call type into
        // it.
        assertEquals("您没有输入用户名称或密码！", register("", "pw", "pw"));
        assertEquals("用户名不规范，用户名只能包含中英文，数字和下划线！", register("a-b", "pw", "pw"));
        assertEquals("用户名太长，用户名最多由8个中文或16个字符组成！", register("张三李四王五赵六钱", "pw", "pw"));
        assertEquals("您输入的密码不一致！", register("carol", "pw", "pv"));
        assertEquals("密码不规范，密码中包含非法字符\"'\"！", register("carol", "p'w", "p'w"));
        assertNull(register("carol", "pw", "pw"));
        BirthdayItem birthday = (BirthdayItem) ((Form) Phone.current()).get(1);
        // The array holds the birthday's eight digits in place, with month and day at positions 4
        // to 7, so writing four chars there changes only those and the next press reads them.
        char[] digits = (char[]) Phone.field(birthday, "digits");
        "02300".getChars(0, 4, digits, 4); // 1980-02-30
        Phone.press("注册");
        assertEquals("您输入的生日不规范！", Phone.alert("错误信息"));
        Phone.press("返回");
        "0229".getChars(0, 4, digits, 4);
        Phone.press("注册");
        Phone.alert("注册成功");
        Phone.press("否");
        Phone.screen(MenuCanvas.class);
        assertFalse(MenuCanvas.instance.isDisabled());

        // After a restart the saved name fills the login form and the password static is loaded
        // again from storage.
        Phone.restart();
        assertEquals("carol", Phone.screen(LoginForm.class).getUsername());
        assertEquals("pw", RecordStorage.password);
        Phone.press("注册");
        Phone.screen(RegisterForm.class);
        // The first press passes the local checks; the taken name is refused only on the second
        // press.
        registerUser("carol", "other");
        assertEquals("用户名carol已经存在，请换一个用户名！", Phone.alert("注册失败"));
        Phone.press("返回");
        Phone.screen(RegisterForm.class);
    }

    @Test
    public void unionRegistrationThenYesSendsApplySms() throws Exception {
        ((ChoiceGroup) ((Form) Phone.current()).get(3)).setSelectedIndex(0, true);
        Phone.type(0, "dave");
        Phone.type(1, "pw");
        Phone.type(2, "pw");
        Phone.press("注册");
        Phone.screen(UserForm.class);
        Phone.type(0, "vfdave");
        Phone.type(1, "vfpw");
        Phone.press("注册");
        Phone.alert("注册成功");
        Phone.press("是");
        Phone.alert("发送成功");
        // The tail holds two messages: the apply message with the name, password and two
        // placeholders, then a second short message.
        assertTrue(Phone.outbox().endsWith("sms://900000200\tdave pw @ @\nsms://900000\tmoto\n"));
        Phone.press("返回");
        Phone.screen(MenuCanvas.class);
        assertFalse(MenuCanvas.instance.isDisabled());
    }

    @Test
    public void loginLocallyOrThroughServerRememberingPassword() throws Exception {
        registerUser("erin", "pw");
        Phone.alert("注册成功");
        Phone.press("否");
        Phone.restart();
        // The password is not remembered by default, so the login form comes back with it empty.
        assertEquals("", Phone.screen(LoginForm.class).getPassword());
        Phone.press("登录");
        assertEquals("您没有输入用户名称或密码！", Phone.alert("错误信息"));
        Phone.press("返回");
        Phone.type(1, "pw");
        Phone.press("登录");
        Phone.screen(MenuCanvas.class);
        assertFalse(MenuCanvas.instance.isDisabled());

        Phone.restart();
        Phone.screen(LoginForm.class);
        Phone.press("注册");
        Phone.screen(RegisterForm.class);
        registerUser("frank", "pw2");
        Phone.alert("注册成功");
        Phone.press("否");
        Phone.restart();
        Phone.screen(LoginForm.class);
        Phone.type(0, "erin");
        Phone.type(1, "wrong");
        ((ChoiceGroup) ((Form) Phone.current()).get(2)).setSelectedIndex(0, true);
        Phone.press("登录");
        Phone.alert("提示信息");
        Phone.press("是");
        assertEquals("用户名或密码错误！", Phone.alert("验证失败"));
        Phone.press("返回");
        Phone.type(1, "pw");
        Phone.press("登录");
        // The same prompt appears again and is answered yes straight away.
        Phone.press("是");
        Phone.screen(MenuCanvas.class);
        assertEquals("erin", RecordStorage.userName);

        Phone.restart();
        // The server login stored the password, so it is filled in after the restart.
        assertEquals("pw", Phone.screen(LoginForm.class).getPassword());
        Phone.press("游客");
        Phone.screen(MenuCanvas.class);
        // Entering as a guest leaves the menu disabled.
        assertTrue(MenuCanvas.instance.isDisabled());
    }

    @Test
    public void sessionCookieGoesWithLaterRequests() throws Exception {
        // Port 0 picks a free port; the handler records each request's Cookie header and always
        // sets sid=1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> cookies = new ArrayList<>();
        server.createContext("/", ex -> {
            cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
            ex.getResponseHeaders().add("Set-Cookie", "sid=1");
            ex.sendResponseHeaders(200, 0);
            ex.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        new HttpRequestTask(host, "/", HttpRequestTask.MODE_REMOTE).run();
        new HttpRequestTask(host, "/", HttpRequestTask.MODE_REMOTE).run();
        server.stop(0);
        // The first request carries no cookie and the second carries the one set by the first
        // response, so the cookie outlives the task that received it.
        assertEquals(Arrays.asList(null, "sid=1"), cookies);
    }

    @Test
    public void birthdayRefusesImpossibleDates() {
        BirthdayItem item = new BirthdayItem("生日");
        String[] dates = {"19810229", "19800431", "19191231", "20000229", "19841231"};
        String[] expected = {null, null, null, "2000-02-29", "1984-12-31"};
        // Each date is copied into the item's digits; getDate gives null for a refused date and
        // yyyy-mm-dd otherwise, and 19191231 is refused even though it is a real calendar date.
        for (int i = 0; i < dates.length; i++) {
            try {
                dates[i].getChars(0, 8, (char[]) Phone.field(item, "digits"), 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            assertEquals(dates[i], expected[i], item.getDate());
        }
    }

    @Test
    public void settingsRecordKeepsEscapedTextAndFlags() {
        RecordStorage.userName = "小明";
        RecordStorage.password = "a&b<c\"";
        RecordStorage.rememberPassword = true;
        RecordStorage.firstRun = false;
        byte[] record = RecordStorage.buildSettingsRecord();
        // Reset clears the statics between building and loading, so the assertions see only what
        // the record restored, including the quote and markup characters in the password.
        Phone.reset();
        RecordStorage.loadSettings(record);
        assertEquals("小明", RecordStorage.userName);
        assertEquals("a&b<c\"", RecordStorage.password);
        assertTrue(RecordStorage.rememberPassword);
        assertFalse(RecordStorage.firstRun);
    }
}
