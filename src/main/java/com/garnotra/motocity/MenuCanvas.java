/*
 * Draws and drives the main city menu, a five-frame sprite whose current frame is the selected
 * entry, over a day or night sky and a clock line. showMenu runs init once, shows the canvas and
 * starts a refresh thread. Once a second that thread rebuilds the clock text, swaps the day/night
 * images when the period changes and repaints while the canvas is shown. Key presses step the
 * sprite frame and skip frame 1 while disabled. FIRE or any command other than exit stops the
 * thread and opens the screen for the current frame. Other screens use the static instance, the
 * fonts and the shared Command objects for their dialogs and command checks.
 */
package com.garnotra.motocity;

import com.garnotra.motocity.screens.AvatarCanvas;
import com.garnotra.motocity.screens.CommunityCanvas;
import com.garnotra.picture.AlertScreen;
import com.a.ui.ContentManager;
import com.a.web.WapLauncher;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Set by the constructor; the static dialog helpers and other classes dereference it, so a
     * MenuCanvas must be constructed before they are used.
     */
    public static MenuCanvas instance = null;
    /**
     * Target length of one refresh cycle in milliseconds; run waits for whatever part of it the
     * work did not use.
     */
    private final int framePeriod = 1000;

	/** The refresh thread; the loop in run() stops once this no longer refers to it. */
    protected volatile Thread refreshThread = null;

    /** Set to true once the canvas has been shown. */
    protected boolean ready = true;

    private Image backgroundImage = null;
    private Image skyImage = null;
    private Sprite menuSprite = null;
    private Image disabledOverlay = null;
    private Image choiceImage = null;

    private Image timeImage = null;
    private Sprite animationSprite = null;
    /**
     * Written as a side effect of isDaytime and drawn by paint, so it stays null until init first
     * calls isDaytime.
     */
    private String timeText = null;
    /**
     * Day/night result of the previous check; updateSkyImage compares against it so images reload
     * only when the period flips.
     */
    private boolean lastDaytime;

    protected boolean disabled = false;

    /** Indicates whether init() has already run. */
    protected boolean initialized = false;
    public static Font smallFont = null;
    public static Font boldFont = null;
    /**
     * Handlers elsewhere tell commands apart by reference against these fields, so okCommand,
     * returnCommand and backCommand are distinct objects even where their labels match.
     */
    public Command selectCommand = new Command("选择", Command.OK, 1);
    public Command exitCommand = new Command("退出", Command.EXIT, 1);
    public Command menuCommand = new Command("菜单", Command.SCREEN, 2);
    public Command returnCommand = new Command("返回", Command.CANCEL, 2);
    public Command okCommand = new Command("返回", Command.CANCEL, 2);
    public Command noCommand = new Command("否", Command.OK, 1);
    public Command yesCommand = new Command("是", Command.CANCEL, 1);
    public Command backCommand = new Command("返回", Command.BACK, 2);
    public Command stopCommand = new Command("停止", Command.STOP, 1);

    // x, y position of the menu sprite for each of its frames
    private short[] framePositions = new short[] {
            26, 105,
            51, 53,
            93, 84,
            85, 129,
            39, 19
    };

    /**
     * Returns null instead of throwing when the resource cannot be read.
     */
    public static Image loadImage(String png) {
        Image image = null;
        try {
            image = Image.createImage(png);
        } catch (IOException ioe) {
        }
        return image;
    }

    public MenuCanvas() {
        instance = this;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        addCommand(exitCommand);
        addCommand(selectCommand);
        setCommandListener(this);
    }

    /**
     * The menu strip is cut into five equal-width frames, so a 500-pixel-wide image gives
     * 100-pixel frames. Because skyImage is still null, updateSkyImage loads the sky and time-bar
     * images here and fills timeText before the first paint.
     */
    public void init() {
        Image sprites = loadImage("/res/citymenu.png");
        menuSprite = new Sprite(sprites, sprites.getWidth() / 5, sprites.getHeight());

        lastDaytime = isDaytime();
        updateSkyImage();
        initialized = true;
    }

    /**
     * Built on first call from a three-frame strip, placed at 115,103 and cached for later calls.
     */
    public Sprite getAnimationSprite() {
        if (null == animationSprite) {
            Image sprites = loadImage("/res/animation.png");
            animationSprite = new Sprite(sprites, sprites.getWidth() / 3, sprites.getHeight());
            animationSprite.setPosition(115, 103);
        }
        return animationSprite;
    }

    /**
     * A failed load leaves the field null, so the next call tries the load again; getBackground
     * behaves the same way.
     */
    public Image getChoiceImage() {
        if (null == choiceImage) {
            choiceImage = loadImage("/res/choice.png");
        }
        return choiceImage;
    }

    public Image getBackground() {
        if (null == backgroundImage) {
            backgroundImage = loadImage("/res/background.png");
        }
        return backgroundImage;
    }

    /**
     * Besides returning the period, rebuilds timeText from the current calendar as yy-MM-dd
     * HH:mm:ss and pads each field to two digits, so a month value of 3 becomes "03".
     */
    protected boolean isDaytime() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        // Keeps only the last two digits of the year.
        year %= 100;

        StringBuffer time = new StringBuffer();
        // year, month, day
        if (year < 10) {
            time.append('0');
        }
        time.append(String.valueOf(year));
        time.append("-");
        if (month < 10) {
            time.append('0');
        }
        time.append(String.valueOf(month));
        time.append("-");
        if (day < 10) {
            time.append('0');
        }
        time.append(String.valueOf(day));
        // hours:minutes:seconds
        time.append(" ");
        if (hours < 10) {
            time.append('0');
        }
        time.append(String.valueOf(hours));
        time.append(":");
        if (minutes < 10) {
            time.append('0');
        }
        time.append(minutes);
        time.append(":");
        if (seconds < 10) {
            time.append('0');
        }
        time.append(seconds);
        timeText = time.toString();

        // Daytime covers hours 7 through 19 inclusive, so 19:59 still counts as day and 20:00 as
        // night.
        return 7 <= hours && 19 >= hours;
    }

    /**
     * Runs once per refresh cycle, so the day/night switch shows up within about a second of the
     * hour boundary.
     */
    public Image updateSkyImage() {
        boolean daytime = isDaytime();
        if (daytime != lastDaytime || null == skyImage) {
            skyImage = loadImage("/res/" + (daytime ? "day.png" : "night.png"));
            timeImage = loadImage("/res/" + (daytime ? "dayTime.png" : "nightTime.png"));
        }
        // Stored after the comparison so the next call can detect the next change.
        lastDaytime = daytime;
        return skyImage;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * The overlay is loaded only on a change to disabled and dropped on a change to enabled, so
     * repeated calls with the same value load nothing.
     */
    public void setDisabled(boolean newDisabled) {
        if (disabled != newDisabled) {
            if (newDisabled) {
                disabledOverlay = loadImage("/res/disable.png");
            } else {
                disabledOverlay = null;
            }
        }
        disabled = newDisabled;
    }

    /**
     * Clears the static references to the login, register and community screens before showing the
     * menu. Calling this while a refresh thread is running replaces refreshThread, so the older
     * loop ends at its next check.
     */
    public final void showMenu() {
        LoginForm.instance = null;
        RegisterForm.instance = null;
        CommunityCanvas.instance = null;
        if (!initialized) {
            init();
        }
        MCMidlet.show(this);
        startThread();
    }

    /**
     * Relies on init having loaded skyImage, timeImage and menuSprite. The time bar and the clock
     * text share the bottom edge at y=182, and the sprite is placed from framePositions at index
     * frame*2, so frame 2 reads index 4 and draws at (93, 84).
     */
    public final void paint(Graphics g) {
        g.drawImage(skyImage, 0, 0, 0);
        if (disabledOverlay != null)
            g.drawImage(disabledOverlay, 115, 0, 0);
        g.drawImage(timeImage, 0, 182, Graphics.BOTTOM | Graphics.LEFT);
        g.setFont(smallFont);
        g.drawString(timeText, 73, 182, Graphics.BOTTOM | Graphics.HCENTER);
        int frame = menuSprite.getFrame() * 2;
        menuSprite.setPosition(framePositions[frame], framePositions[frame + 1]);
        menuSprite.paint(g);
    }

    /**
     * Each call creates a new thread and makes it the only one the run loop accepts.
     */
    public synchronized void startThread() {
        refreshThread = new Thread(this);
        refreshThread.start();
    }

    /**
     * Clearing the field ends the loop at its next check, which can be up to one wait later; the
     * thread is not interrupted.
     */
    public synchronized void stopThread() {
        refreshThread = null;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();

        try {
            // A thread keeps looping only while it is still the one stored in refreshThread.
            while (currentThread == refreshThread) {
                long beforeTime = System.currentTimeMillis();

                if (isShown() && (!ready)) {
                    ready = true;
                }

                updateSkyImage();

                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }

                // If a cycle took 150 ms the thread waits 850 ms; a cycle longer than framePeriod
                // only yields.
                long timeDiff = System.currentTimeMillis() - beforeTime;
                if (timeDiff < framePeriod) {
                    // wait needs this object's monitor, hence the synchronized block.
                    synchronized (this) {
                        wait(framePeriod - timeDiff);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sprite frame stepping wraps around the sequence, so RIGHT from frame 4 goes to 0 and LEFT
     * from 0 goes to 4. While disabled, landing on frame 1 takes one more step in the same
     * direction, so RIGHT from 0 goes to 2.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
        case UP:
        case RIGHT:
            menuSprite.nextFrame();
            if (disabled && menuSprite.getFrame() == 1)
                menuSprite.nextFrame();
            repaint();
            serviceRepaints();
            break;
        case LEFT:
        case DOWN:
            menuSprite.prevFrame();
            if (disabled && menuSprite.getFrame() == 1)
                menuSprite.prevFrame();
            repaint();
            serviceRepaints();
            break;
        case FIRE:
            activateSelection();
            break;
        }
    }

    /**
     * Is the command action listener for the instance of
     * <code>MenuCanvas</code>.
     */
    public final void commandAction(Command c, Displayable d) {
        if (instance.exitCommand == c) {
            MCMidlet.exit();
        } else {
            // Every other command, including select, acts like FIRE.
            activateSelection();
        }
    }

    /**
     * Stops the refresh thread and asks for garbage collection before building the next screen.
     * Only the community screen is shown and started here; for the other frames only the
     * constructor is called.
     */
    public void activateSelection() {
        stopThread();
        System.gc();
        int frame = menuSprite.getFrame();
        if (0 == frame) {
            new AvatarCanvas();
        } else if (1 == frame) {
            CommunityCanvas menu = new CommunityCanvas();
            MCMidlet.show(menu);
            menu.start();
        } else if (2 == frame) {
            new WapLauncher();
        } else if (3 == frame) {
            new ContentManager();
        } else if (4 == frame) {
            new ManagementMenu();
        }
    }

    /**
     * Builds an alert with okCommand only; the given listener decides what happens when it is
     * chosen.
     */
    public static void showOkDialog(String title, String body, CommandListener listener) {
        AlertScreen message = new AlertScreen(title, body);
        message.addCommand(MenuCanvas.instance.okCommand);
        message.setCommandListener(listener);
        MCMidlet.show(message);
    }

    /**
     * Adds both noCommand and yesCommand; the listener tells them apart by reference.
     */
    public static void showYesNoDialog(String title, String body, CommandListener listener) {
        AlertScreen message = new AlertScreen(title, body);
        message.addCommand(MenuCanvas.instance.noCommand);
        message.addCommand(MenuCanvas.instance.yesCommand);
        message.setCommandListener(listener);
        MCMidlet.show(message);
    }

}
