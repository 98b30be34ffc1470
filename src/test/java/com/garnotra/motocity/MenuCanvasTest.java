/*
 * Checks how the main menu canvas steps through its five sprite frames. As a guest it records the
 * frame before each RIGHT press, then it enables the menu and records after each press, and
 * finally it exits the MIDlet.
 */
package com.garnotra.motocity;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuCanvasTest {
    @BeforeClass
    public static void open() throws Exception {
        Phone.start();
        Phone.screen(SmsConfirmCanvas.class);
        Phone.press("接受");
        Phone.screen(RegisterForm.class);
    }

    /**
     * The sprite is private, so its frame is read by reflection.
     */
    static int frame() throws Exception {
        Field f = MenuCanvas.class.getDeclaredField("menuSprite");
        f.setAccessible(true);
        return ((Sprite) f.get(MenuCanvas.instance)).getFrame();
    }

    @Test
    public void stepsThroughFiveEntriesAndGuestSkipsCommunity() throws Exception {
        Phone.press("游客");
        Phone.screen(MenuCanvas.class);
        assertTrue(MenuCanvas.instance.isDisabled());
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            seen[i] = frame();
            Phone.key(Phone.RIGHT);
        }
        // As a guest frame 1 is skipped and the fifth press wraps from 4 to 0; LEFT from the frame
        // after that skips 1 again and lands on 0.
        assertArrayEquals(new int[] {0, 2, 3, 4, 0}, seen);
        Phone.key(Phone.LEFT);
        assertEquals(0, frame());

        MenuCanvas.instance.setDisabled(false);
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.RIGHT);
            seen[i] = frame();
        }
        // Enabled, the same start at 0 now visits frame 1.
        assertArrayEquals(new int[] {1, 2, 3, 4, 0}, seen);

        MCMidlet midlet = MCMidlet.instance;
        Phone.press("退出");
        Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
