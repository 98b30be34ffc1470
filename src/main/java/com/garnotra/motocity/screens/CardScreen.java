/*
 * Shows a business card drawn over a background image and lets the user move it, edit its details,
 * or pass the rendered card to PictureSaveCanvas. The card's fields and position live in an XML
 * profile kept in record 3. The constructor reads that profile, loadProfile turns it into display
 * lines, and submitForm and saveProfile write it back. While idle, arrow keys step a four-frame
 * selector sprite and FIRE runs the chosen action; in move mode a background thread applies the
 * key velocities to the card position about ten times a second.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.PictureSaveCanvas;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.xml.XmlNode;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class CardScreen extends Canvas implements Runnable, CommandListener {

    /**
     * Non-null only in move mode. run exits once this no longer refers to its own thread, and
     * paint and keyPressed use it to pick the mode.
     */
    private volatile Thread animThread = null;
    private final Displayable previousScreen;
    /**
     * Set once renderCardImage has drawn into background; it is not cleared again in this class.
     */
    private boolean bgPending = false;
    /**
     * Built lazily on the first edit. submitForm reads its four TextFields by position.
     */
    private Form infoForm = null;
    private final Image background;
    private Image labelIcon = null;
    private Image footerImage = null;
    private Sprite selector = null;
    private Image cursorImage = null;
    private Image tileImage = null;
    public boolean ready = true;
    /**
     * Pixels added to the card position on each animation frame. keyPressed sets them to plus or
     * minus 3, and keyReleased clears both.
     */
    private short velocityY = 0;
    private short velocityX = 0;
    /**
     * Top-left corner of the card. run keeps x in 0..36 and y in 0..162, and saveProfile stores
     * both as the x and y children.
     */
    private int cursorX;
    private int cursorY;
    private String displayName;
    private String mobile;
    /**
     * Wrapped lines of the username and email, each fitting 126 pixels in the default font.
     */
    private Vector nameLines = new Vector();
    private Vector emailLines = new Vector();
    /**
     * The XML card profile from record 3, with children n, m, c and e for the form fields and x
     * and y for the position.
     */
    private XmlNode profile = null;
    private int screenWidth;
    private int screenHeight;

    public CardScreen(Image bg, Displayable prev) {
        background = bg;
        previousScreen = prev;
        screenWidth = getWidth();
        screenHeight = getHeight();
        labelIcon = MenuCanvas.loadImage("/res/mi.png");
        cursorImage = MenuCanvas.loadImage("/res/cur.png");
        tileImage = MenuCanvas.loadImage("/res/ht.png");
        footerImage = MenuCanvas.loadImage("/res/cm.png");
        Image selectorImg = MenuCanvas.loadImage("/res/cw.png");
        // The selector image holds four stacked frames of equal height, one per action in
        // activateSelected. For example, a 100-pixel-tall image gives 25-pixel frames.
        selector = new Sprite(selectorImg, selectorImg.getWidth(),
                selectorImg.getHeight() / 4);
        selector.setPosition(30, 167);

        addCommand(MenuCanvas.instance.backCommand);
        addCommand(MenuCanvas.instance.selectCommand);
        setCommandListener(this);

        profile = ResponseHandler.parseXml(
                RecordStorage.readRecord(3));
        XmlNode xNode = profile.getChild("x");
        XmlNode yNode = profile.getChild("y");
        // Position stays 0,0 when either x or y is absent, and both are reset to 0 if either one
        // is not a number.
        if (null != xNode && null != yNode) {
            try {
                cursorX = Integer.parseInt(xNode.getText());
                cursorY = Integer.parseInt(yNode.getText());
            } catch (NumberFormatException nfe) {
                cursorX = 0;
                cursorY = 0;
            }
        }
        // Display lines are built only after the profile is parsed, since loadProfile reads it.
        loadProfile();
    }

    public synchronized void start() {
        // Enters move mode: the new thread runs the animation loop, and the command bar swaps
        // select for stop.
        animThread = new Thread(this);
        animThread.start();
        removeCommand(MenuCanvas.instance.selectCommand);
        addCommand(MenuCanvas.instance.stopCommand);
    }

    /** Stop the animation thread. */
    public synchronized void stop() {
        // Clearing animThread is what ends run. Nothing in this class calls notify, so the thread
        // leaves at its next check, within about 100 ms.
        animThread = null;
        velocityX = 0;
        velocityY = 0;
        removeCommand(MenuCanvas.instance.stopCommand);
        addCommand(MenuCanvas.instance.selectCommand);
        // Persists the final card position to record 3, then repaints at once so the selector and
        // footer replace the cursor.
        saveProfile();
        repaint();
        serviceRepaints();
    }

    /**
     * Animation loop producing one frame about every 100 ms. At 3 pixels a frame, a held key moves
     * the card about 30 pixels a second.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        try {
            // Comparing with animThread lets stop, or a later start that replaces the thread, end
            // this loop.
            while (me == animThread) {
                long start_time = System.currentTimeMillis();
                if (isShown() && !ready)
                    ready = true;

                cursorX += velocityX;
                cursorY += velocityY;

                // Bounds checking
                if (cursorX < 0) cursorX = 0;
                // For example, x at 35 moving right gives 35 + 3 = 38, which is clamped to 36.
                if (cursorX > 36) cursorX = 36;
                if (cursorY < 0) cursorY = 0;
                if (cursorY > 162) cursorY = 162;

                repaint();
                serviceRepaints();

                long elapsed = System.currentTimeMillis() - start_time;
                // Sleeps for the rest of the 100 ms frame, and wait needs this object's monitor,
                // hence the synchronized block. A frame that already took 100 ms or more only
                // yields.
                if (elapsed < 100) {
                    synchronized (this) {
                        wait((100 - elapsed));
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    public final void paint(Graphics g) {
        // After renderCardImage has drawn onto background, AvatarCanvas renders into it again
        // before each paint draws the card.
        if (bgPending)
            AvatarCanvas.instance.renderToImage(background);

        drawCard(g);

        // drawCard leaves a narrow clip behind, so the full screen is restored before drawing the
        // overlays.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Idle mode draws the footer anchored bottom-left plus the selector; move mode draws the
        // cursor at the card's top-left corner.
        if (animThread == null) {
            g.drawImage(footerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            selector.paint(g);
        } else {
            g.drawImage(cursorImage, cursorX, cursorY, 0);
        }
    }

    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);

        if (animThread == null) {
            // Menu editing mode (not in card-dragging mode)
            if (Canvas.LEFT == gameAction || Canvas.UP == gameAction) {
                // LEFT and UP both step back one frame, and Sprite frame stepping wraps, so frame
                // 0 goes to frame 3.
                selector.prevFrame();
                // Repaints only the strip around the selector, which sits at y 167.
                repaint(0, 160, 80, 22);
                serviceRepaints();
            } else if (Canvas.RIGHT == gameAction || Canvas.DOWN == gameAction) {
                selector.nextFrame();
                repaint(0, 160, 80, 22);
                serviceRepaints();
            } else if (Canvas.FIRE == gameAction) {
                activateSelected();
            }
        } else {
            // Card-dragging mode
            if (Canvas.LEFT == gameAction) {
                // Keys set velocity only; run applies it each frame. Releasing any key stops both
                // axes.
                velocityX = -3;
            } else if (Canvas.RIGHT == gameAction) {
                velocityX = 3;
            } else if (Canvas.UP == gameAction) {
                velocityY = -3;
            } else if (Canvas.DOWN == gameAction) {
                velocityY = 3;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Runs the action for the selector's current frame. Frame 0 enters move mode and frame 1 opens
     * the info form. Frames 2 and 3 pass the rendered card to PictureSaveCanvas with false and
     * true respectively, and frame 3 then calls showNameForm.
     */
    public final void activateSelected() {
        int action = selector.getFrame();
        if (0 == action) {
            // Move card
            start();
        } else if (1 == action) {
            // Edit info
            if (null == infoForm) {
                // Field order is fixed because submitForm reads name, mobile, username and email
                // as items 0 to 3. Their maximum sizes are 6, 11, 21 and 30 characters.
                infoForm = new Form("名片信息");
                XmlNode child = profile.getChild("n");
                String n = null == child ? null : child.getText();
                TextField field = new TextField("姓名", n, 6, TextField.ANY);
                infoForm.append(field);
                child = profile.getChild("m");
                String m = null == child ? null : child.getText();
                field = new TextField("手机号码", m, 11, TextField.PHONENUMBER);
                infoForm.append(field);
                child = profile.getChild("c");
                // The username field falls back to the logged-in user name when the profile has
                // none.
                String c = null == child ? RecordStorage.userName : child.getText();
                field = new TextField("MOTO都市用户名", c, 21, TextField.ANY);
                infoForm.append(field);
                child = profile.getChild("e");
                String e = null == child ? null : child.getText();
                field = new TextField("Email地址", e, 30, TextField.EMAILADDR);
                infoForm.append(field);
                infoForm.addCommand(MenuCanvas.instance.selectCommand);
                infoForm.addCommand(MenuCanvas.instance.backCommand);
                infoForm.setCommandListener(this);
            }
            MCMidlet.show(infoForm);
        } else if (2 == action) {
            MCMidlet.show(new PictureSaveCanvas(renderCardImage(), false, this));
        } else if (3 == action) {
            (new PictureSaveCanvas(renderCardImage(), true, this)).showNameForm();
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == MenuCanvas.instance.backCommand) {
            if (this == s) {
                // Leaving while moving stops the animation first, which also saves the position.
                if (animThread != null) {
                    stop();
                }
                MCMidlet.show(AvatarCanvas.instance);
            } else if (infoForm == s) {
                // abort edit
                MCMidlet.show(this);
            }
        } else if (c == MenuCanvas.instance.selectCommand) {
            if (this == s) {
                activateSelected();
            } else if (infoForm == s) {
                // save changes
                submitForm();
            }
        } else if (c == MenuCanvas.instance.okCommand) {
            // okCommand brings back the form. submitForm passes this screen to showOkDialog when
            // validation fails.
            MCMidlet.show(infoForm);
        } else if (c == MenuCanvas.instance.stopCommand) {
            stop();
        }
    }

    /**
     * Splits text into lines fitting 126 pixels in font and appends each line. fitLength gives the
     * length of the prefix that fits; that prefix is added and the rest is wrapped again. For
     * example, 40 characters where 25 fit give a 25-character line, then the remaining 15 fit and
     * end the loop.
     */
    public final void wrapText(Vector lines, String text, Font font) {
        int len = text.length();
        do {
            int linelen = AlertScreen.fitLength(text, 126, font);
            String sub = text.substring(0, linelen);
            lines.addElement(sub);
            if (linelen == len) {
                len = 0;
            } else {
                text = text.substring(linelen);
                len -= linelen;
            }
        } while (0 < len);
    }

    /**
     * Rebuilds the display data from profile, clearing the vectors first so repeated calls don't
     * accumulate lines. A missing name shows a placeholder, an empty or missing mobile hides the
     * phone row, and an empty username or email adds no lines.
     */
    public final void loadProfile() {
        nameLines.removeAllElements();
        emailLines.removeAllElements();
        Font defaultFont = Font.getDefaultFont();
        XmlNode child = profile.getChild("n");
        displayName = null == child ? "某某某" : child.getText();
        child = profile.getChild("m");
        if (null != child) {
            mobile = child.getText();
            if (0 == mobile.length()) {
                mobile = null;
            }
        } else {
            mobile = null;
        }
        child = profile.getChild("c");
        if (null != child) {
            String c = child.getText();
            if (0 < c.length()) {
                wrapText(nameLines, c, defaultFont);
            }
        }
        child = profile.getChild("e");
        if (null != child) {
            String e = child.getText();
            if (0 < e.length()) {
                wrapText(emailLines, e, defaultFont);
            }
        }
    }

    /**
     * Updates or adds the x and y children with the current position, then writes the whole
     * profile, including any edited fields, to record 3.
     */
    public final void saveProfile() {
        XmlNode child = profile.getChild("x");
        if (null == child) {
            profile.appendChild(new XmlNode("x", String.valueOf(cursorX)));
        } else {
            child.setText(String.valueOf(cursorX));
        }
        child = profile.getChild("y");
        if (null == child) {
            profile.appendChild(new XmlNode("y", String.valueOf(cursorY)));
        } else {
            child.setText(String.valueOf(cursorY));
        }
        RecordStorage.writeRecord(3, profile.toBytes());
    }

    public final void submitForm() {
        String errMsg = null;
        String n = ((TextField) infoForm.get(0)).getString();
        String m = ((TextField) infoForm.get(1)).getString();
        String c = ((TextField) infoForm.get(2)).getString();
        String e = ((TextField) infoForm.get(3)).getString();

        // Checks run in order and only the first failure is shown. The name is required, at least
        // one of mobile, username and email must be filled, and an email's first '@' must be
        // neither its first nor its last character. So 'a@b' passes, while '@b' and 'ab@' fail.
        if (n.length() == 0) {
            errMsg = "您没有填写姓名！";
        } else if (m.length() == 0 && c.length() == 0 && e.length() == 0) {
            errMsg = "您填写的信息不全（手机号码、MOTO都市用户名和Email地址不能同时为空）！";
        } else if (e.length() > 0 && (e.indexOf('@') < 1
                || e.indexOf('@') == (e.length() - 1))) {
            errMsg = "您填写的Email地址不规范！";
        }
        // On error nothing is copied into profile or written to storage.
        if (null != errMsg) {
            MenuCanvas.showOkDialog("错误信息", errMsg, this);
            return;
        }

        // Each field is updated or added, so a field cleared in the form is stored as empty text.
        XmlNode child = profile.getChild("n");
        if (null == child) {
            profile.appendChild(new XmlNode("n", n));
        } else {
            child.setText(n);
        }
        child = profile.getChild("m");
        if (null == child) {
            profile.appendChild(new XmlNode("m", m));
        } else {
            child.setText(m);
        }
        child = profile.getChild("c");
        if (null == child) {
            profile.appendChild(new XmlNode("c", c));
        } else {
            child.setText(c);
        }
        child = profile.getChild("e");
        if (null == child) {
            profile.appendChild(new XmlNode("e", e));
        } else {
            child.setText(e);
        }
        // Save writes record 3, then loadProfile rewraps the lines before the canvas is shown
        // again.
        saveProfile();
        loadProfile();
        MCMidlet.show(this);
    }

    /**
     * Draws the background, then a column of 10-pixel-high tiles at the card position, then the
     * text rows on top.
     */
    public final void drawCard(Graphics g) {
        Font font = MenuCanvas.smallFont;
        int fontHeight = font.getHeight();
        int str_height = (nameLines.size() + emailLines.size() + 1)
                * fontHeight;
        if (null != mobile) {
            str_height += fontHeight;
        }
        // The tile count is str_height divided by 10, rounded up. With a 12-pixel font, two
        // username lines, one email line and a mobile, (2+1+1)*12 + 12 = 60 gives 6 tiles, and 58
        // would give 6 as well.
        int card_height = str_height / 10 + (str_height % 10 > 0 ? 1 : 0);

        int ytop = cursorY;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 0);
        for (int i = 0; i < card_height; i++) {
            g.drawImage(tileImage, cursorX, ytop + i * 10, 0);
        }

        // Draw name on the first row
        g.setFont(MenuCanvas.boldFont);
        g.setColor(0x0000ff);
        // The name is centred at cursorX + 70, the middle of the 140-pixel-wide text area used by
        // the clips below.
        g.drawString(displayName, cursorX + 70, ytop,
                Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
        g.setColor(0x000000);
        ytop += fontHeight;
        if (null != mobile) {
            // labelIcon is a strip of 13-pixel icons. A 13x13 clip at the card's left edge, with
            // the image shifted left by 0, 13 or 26 pixels, shows the icon for the mobile,
            // username or email row.
            g.setClip(cursorX, ytop + 2, 13, 13);
            g.drawImage(labelIcon, cursorX, ytop + 2, 0);
            // Text starts 14 pixels in, after the icon, and is clipped to the 140-pixel card
            // width.
            g.setClip(cursorX, ytop, 140, fontHeight);
            g.drawString(mobile, cursorX + 14, ytop, 0);
            ytop += fontHeight;
        }

        int len = nameLines.size();
        if (0 < len) {
            g.setClip(cursorX, ytop + 2, 13, 13);
            g.drawImage(labelIcon, cursorX - 13, ytop + 2, 0);
            g.setClip(cursorX, ytop, 140, fontHeight * len);
            for (int i = 0; i < len; i++) {
                String s = (String) nameLines.elementAt(i);
                g.drawString(s, cursorX + 14, ytop, 0);
                ytop += fontHeight;
            }
        }

        len = emailLines.size();
        if (0 < len) {
            g.setClip(cursorX, ytop + 2, 13, 13);
            g.drawImage(labelIcon, cursorX - 26, ytop + 2, 0);
            g.setClip(cursorX, ytop, 140, fontHeight * len);
            for (int i = 0; i < len; i++) {
                String s = (String) emailLines.elementAt(i);
                g.drawString(s, cursorX + 14, ytop, 0);
                ytop += fontHeight;
            }
        }
    }

    /**
     * Draws the card straight into background through its Graphics, so background must be a
     * mutable image, and returns that same object.
     */
    public final Image renderCardImage() {
        bgPending = true;
        drawCard(background.getGraphics());
        return background;
    }
}
