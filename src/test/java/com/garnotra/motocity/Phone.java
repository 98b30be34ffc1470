/*
 * Runs the MIDlet inside headless MicroEmulator in the test JVM and offers the key, command, text
 * and wait steps the tests use. start resets statics and writes a JAD that points the MIDlet at a
 * local gateway, an outbox and a file root under a fresh temporary directory, then launches it.
 * restart launches again while keeping the record stores. Screens and fields are reached by
 * reflection and polling; every wait gives up after ten seconds, naming the current screen, and
 * each key or command press sleeps briefly afterwards.
 */
package com.garnotra.motocity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: MCMidlet in headless MicroEmulator inside this JVM, driven through its screens. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Common emulator;
    public static gateway.GatewayServer gateway;
    /**
     * Taken once at class load and copied back by reset, so a change one run makes to the default
     * record does not carry into the next.
     */
    private static final byte[] DEFAULT_CHOICES = RecordStorage.defaultRecord.clone();
    public static File dir;

    private Phone() {
    }

    /** Starts the MIDlet on a phone with empty memory. */
    public static void start() throws Exception {
        reset();
        // The gateway is created once on a free port and kept across starts.
        if (null == gateway)
            gateway = new gateway.GatewayServer(0);
        // A new directory on each start gives every run an empty outbox and file root.
        dir = Files.createTempDirectory("phone").toFile();
        System.setProperty("motocity.sms.outbox", new File(dir, "outbox.txt").getPath());
        System.setProperty("motocity.file.root", new File(dir, "files").getPath());
        File jad = new File(dir, "motocity.jad");
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(("MIDlet-1: MotoCity,,com.garnotra.motocity.MCMidlet\nMIDlet-Name: MotoCity\n"
                    + "MIDlet-Vendor: Garnotra\nMIDlet-Version: 1.0\nMotoCity-Gateway: http://127.0.0.1:"
                    + gateway.port() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        Headless headless = new Headless();
        // Headless keeps its Common in a private field; holding it lets restart call initMIDlet
        // again.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emulator = (Common) f.get(headless);
        // The system class loader keeps the MIDlet's classes the ones the tests see, so their
        // statics can be read and reset directly.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "com.garnotra.motocity.MCMidlet"));
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor(() -> current() != null);
    }

    /** Starts the phone with a user registered through the screens, at the main menu. */
    public static void menuAs(String name) throws Exception {
        start();
        press("接受");
        screen(RegisterForm.class);
        // Reuses the register helper with a fixed password.
        AccountJobsTest.registerUser(name, "pw");
        alert("注册成功");
        press("否");
        screen(MenuCanvas.class);
    }

    public static void menuAsGuest() throws Exception {
        start();
        press("接受");
        press("游客");
        screen(MenuCanvas.class);
    }

    /** Leaves the MIDlet and starts it again; record stores are kept. */
    public static void restart() throws Exception {
        // Statics are cleared first, so the relaunch starts like a new JVM.
        reset();
        emulator.initMIDlet(true);
        waitFor(() -> MCMidlet.instance != null && current() != null);
    }

    /** What a new JVM would hold. */
    static void reset() {
        // Without this the next launch would see the previous run's instance, user and flags.
        MCMidlet.instance = null;
        RecordStorage.userName = "";
        RecordStorage.password = "";
        RecordStorage.firstRun = true;
        RecordStorage.rememberPassword = false;
        System.arraycopy(DEFAULT_CHOICES, 0, RecordStorage.defaultRecord, 0, DEFAULT_CHOICES.length);
        com.garnotra.motocity.screens.AvatarCanvas.instance = null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MCMidlet.instance).getDisplayAccess();
    }

    public static Displayable current() {
        // Null until MCMidlet.instance is set, so waits can poll through startup.
        return null == MCMidlet.instance ? null : display().getCurrent();
    }

    public static String outbox() throws IOException {
        File f = new File(System.getProperty("motocity.sms.outbox"));
        // Empty when no message was ever sent.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @SuppressWarnings("unchecked")
    public static Command command(Displayable d, String label) throws Exception {
        // getCommands is not public; the first command whose label matches is returned.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Command c : (Vector<Command>) m.invoke(d)) {
            if (c.getLabel().equals(label))
                return c;
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Presses the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        Displayable d = current();
        // Goes through the display's commandAction, so the screen's own listener runs as it would
        // for a real press.
        display().commandAction(command(d, label), d);
        settle();
    }

    /** The title and text of the message box now shown. */
    public static String alert() throws Exception {
        com.garnotra.picture.AlertScreen a = screen(com.garnotra.picture.AlertScreen.class);
        // The ": " separator here is what alert(title) matches and cuts on.
        return field(a, "title") + ": " + field(a, "text");
    }

    /** Waits for a message box whose title is this, and returns its text. */
    public static String alert(String title) throws Exception {
        waitFor(() -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so they are wrapped.
                return current() instanceof com.garnotra.picture.AlertScreen && alert().startsWith(title + ": ");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Cuts the title and the two-character separator; a shown "A: x" with title "A" gives "x".
        return alert().substring(title.length() + 2);
    }

    public static Object field(Object o, String name) {
        // getDeclaredField sees only one class, so superclasses are searched in turn.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Holds a key down for the given time. */
    public static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        settle();
    }

    public static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /**
     * Waits for a Form and sets the item's text directly, without key events; the item must be a
     * TextField.
     */
    public static void type(int item, String text) throws InterruptedException {
        ((TextField) screen(Form.class).get(item)).setString(text);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the call, and the condition is polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screen is " + current());
            Thread.sleep(20);
        }
    }

    /** Waits until the current screen is of this class, and returns it. */
    public static <T> T screen(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    static void settle() throws InterruptedException {
        // A fixed pause, with no check that the MIDlet has finished reacting; steps that need a
        // result still wait with screen or waitFor.
        Thread.sleep(60);
    }
}
