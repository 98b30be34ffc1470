// Stand-in for the operator's WAP gateway, the MotoCity service behind it and the info café's
// content server: one small HTTP server on 127.0.0.1. Requests arrive at <gateway><path>, the
// header X-Online-Host naming the host they are for. Users live in memory; answers are plain
// UTF-8 elements, a result being <result><code>0</code><message>...</message></result>.
// main() starts it (port: system property motocity.gateway.port, default 18080), then MicroEmulator.
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayServer {
    static final String[][] MAGICS = {{"1", "大头魔法"}, {"2", "变猪魔法"}, {"3", "光环魔法"}};
    static final String[][] BACKGROUNDS = {{"1", "海滩"}, {"2", "长城"}, {"3", "花园"}};

    static class User {
        int id;
        String name, password, area = "其他", avatar = "";
        boolean female;
        int birthYear;

        int age() {
            return LocalDate.now().getYear() - birthYear;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();

    public GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        GatewayServer gateway = new GatewayServer(Integer.getInteger("motocity.gateway.port", 18080));
        System.out.println("gateway: listening on http://127.0.0.1:" + gateway.port());
        org.microemu.app.Main.main(args);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String page = ex.getRequestHeaders().getFirst("X-Viafriend-Url");
            page = null == page ? "" : page.substring(page.lastIndexOf('/') + 1);
            System.out.println("gateway: " + ex.getRequestMethod() + " " + host + path + " " + page + " "
                    + new String(body, StandardCharsets.UTF_8));
            if ("info.contentprovider.example".equals(host)) {
                InputStream menu = GatewayServer.class.getResourceAsStream(path.substring(path.lastIndexOf('/') + 1));
                if (null == menu) {
                    send(ex, 404, "text/plain", "no such menu".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/plain", readAll(menu));
                }
            } else if ("/MCServiceEntry".equals(path)) {
                account(ex, parse(body));
            } else if ("/motoproxy".equals(path)) {
                proxy(ex, page, body.length == 0 ? null : parse(body));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private synchronized void account(HttpExchange ex, Element req) throws IOException {
        String name = text(req, "username");
        String password = text(req, "password");
        if ("motocity_login".equals(req.getTagName())) {
            if (null == authenticate(name, password)) {
                result(ex, "1", "用户名或密码错误！");
            } else {
                result(ex, "0", "验证成功！");
            }
        } else if (!"motocity_register".equals(req.getTagName())) {
            result(ex, "9", "未知的请求！");
        } else if (users.containsKey(name)) {
            result(ex, "2", "用户名" + name + "已经存在，请换一个用户名！");
        } else {
            User user = new User();
            user.id = 10000 + users.size() + 1;
            user.name = name;
            user.password = password;
            user.female = "1".equals(text(req, "gender"));
            if (null != text(req, "area")) {
                user.area = text(req, "area");
                user.birthYear = Integer.parseInt(text(req, "birthday").substring(0, 4));
            }
            users.put(name, user);
            result(ex, "0", "注册成功！您的用户ID是" + user.id + "。");
        }
    }

    private synchronized void proxy(HttpExchange ex, String page, Element req) throws IOException {
        if ("GetMagicList.aspx".equals(page)) {
            list(ex, MAGICS);
            return;
        } else if ("backgroundlist.aspx".equals(page)) {
            list(ex, BACKGROUNDS);
            return;
        }
        User me = null == req ? null : authenticate(text(req, "username"), text(req, "password"));
        if (null == me) {
            result(ex, "1", "用户名或密码错误！");
            return;
        }
        User target = find(text(req, "uid"), text(req, "name"));
        if ("search.aspx".equals(page)) {
            search(ex, me, req);
        } else if ("UpdateAvatar.aspx".equals(page)) {
            me.avatar = text(req, "avatar");
            result(ex, "0", "您的形象已经同步到MOTO都市！");
        } else if ("restore.aspx".equals(page)) {
            me.avatar = "";
            result(ex, "0", "您的形象已经恢复！");
        } else if ("ClothList.aspx".equals(page)) {
            clothList(ex, text(req, "class"), text(req, "have"));
        } else if ("GetItem.aspx".equals(page)) {
            String lid = text(req, "lid");
            if (!lid.matches("[01]0[0-7]1[1-3]")) {
                result(ex, "5", "物品" + lid + "不存在！");
            } else {
                ex.getResponseHeaders().add("MOTOCITY", "0");
                ex.getResponseHeaders().add("X", "40");
                ex.getResponseHeaders().add("Y", "60");
                send(ex, 200, "image/png", picture(lid, "png"));
            }
        } else if ("DownAvatar.aspx".equals(page) && "".equals(text(req, "uid"))) {
            send(ex, 200, "image/png", picture(me.name + " " + me.avatar, "png"));
        } else if (null == target) {
            result(ex, "4", "用户不存在！");
        } else if ("DownAvatar.aspx".equals(page)) {
            send(ex, 200, "image/png", picture(target.name + " " + target.avatar, "png"));
        } else if ("DownPic.aspx".equals(page)) {
            send(ex, 200, "image/jpeg", picture(target.name, "jpg"));
        } else if ("smsChat.aspx".equals(page)) {
            result(ex, "0", "您的聊天请求已经发给" + target.name + "！");
        } else if ("UseMagic.aspx".equals(page) && named(MAGICS, text(req, "mid"))) {
            result(ex, "0", "魔法已经施加到" + target.name + "身上！");
        } else if ("TakePhoto.aspx".equals(page) && named(BACKGROUNDS, text(req, "bid"))) {
            result(ex, "0", "合影请求已经发给" + target.name + "！");
        } else {
            result(ex, "9", "未知的请求！");
        }
    }

    private void search(HttpExchange ex, User me, Element req) throws IOException {
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if ("findbyidorname".equals(req.getTagName())) {
                if (u == find(text(req, "uid"), text(req, "name")))
                    found.add(u);
            } else if (u != me && u.female == "0".equals(text(req, "sex")) && u.area.equals(text(req, "area"))
                    && inRange(u.age(), text(req, "age"))) {
                found.add(u);
            }
        }
        if (found.isEmpty()) {
            result(ex, "3", "没有找到符合条件的用户！");
            return;
        }
        StringBuilder xml = new StringBuilder("<list>");
        for (User u : found) {
            xml.append(el("id", "" + u.id)).append(el("name", u.name)).append(el("gender", u.female ? "0" : "1"))
                    .append(el("age", "" + u.age())).append(el("area", u.area))
                    .append(el("photo", "1"));
        }
        xml(ex, xml.append("</list>").toString());
    }

    private void clothList(HttpExchange ex, String cls, String have) throws IOException {
        List<String> owned = Arrays.asList(null == have ? new String[0] : have.split(","));
        StringBuilder xml = new StringBuilder("<list>");
        for (int serial = 11; serial <= 13; serial++) {
            String lid = cls + serial;
            if (!owned.contains(lid))
                xml.append(el("lid", lid)).append(el("name", "新款" + lid));
        }
        xml(ex, xml.append("</list>").toString());
    }

    private User authenticate(String name, String password) {
        User user = null == name ? null : users.get(name);
        return null != user && user.password.equals(password) ? user : null;
    }

    private User find(String uid, String name) {
        for (User u : users.values()) {
            if ((null != uid && uid.equals("" + u.id)) || (null != name && name.equals(u.name)))
                return u;
        }
        return null;
    }

    static boolean inRange(int age, String range) {
        if (null == range || range.isEmpty())
            return true;
        String[] bounds = range.split("-");
        int low = Integer.parseInt(bounds[0]);
        int high = bounds.length > 1 ? Integer.parseInt(bounds[1]) : low;
        return low <= age && age <= high;
    }

    static boolean named(String[][] pairs, String id) {
        for (String[] pair : pairs) {
            if (pair[0].equals(id))
                return true;
        }
        return false;
    }

    /** A picture drawn with the given text. */
    static byte[] picture(String text, String format) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 80);
        g.setColor(Color.BLUE);
        g.drawString(text, 2, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static void list(HttpExchange ex, String[][] pairs) throws IOException {
        StringBuilder xml = new StringBuilder("<list>");
        for (String[] pair : pairs)
            xml.append(el("id", pair[0])).append(el("name", pair[1]));
        xml(ex, xml.append("</list>").toString());
    }

    private static void result(HttpExchange ex, String code, String message) throws IOException {
        xml(ex, "<result>" + el("code", code) + el("message", message) + "</result>");
    }

    private static String el(String tag, String text) {
        return "<" + tag + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }

    private static void xml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml", ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Element parse(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
                .getDocumentElement();
    }

    private static String text(Element req, String tag) {
        Node node = req.getElementsByTagName(tag).item(0);
        return null == node ? null : node.getTextContent();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
