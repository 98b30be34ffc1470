/*
 * Runs the avatar dressing screen, which draws a figure from nine layered part slots held in a
 * LayerSet. Only one instance is kept. The first construction loads panels, the selector sprite
 * and every part image behind a progress alert. A later construction shows the existing instance
 * and reloads all parts on a background thread. While that thread reference is set, paint shows a
 * snapshot with a progress bar, and keys and commands are ignored. Left and right pick a slot, up
 * and down change its item, and a six-entry menu saves, syncs or shares the rendered avatar.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.PictureSaveCanvas;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AvatarCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Non-null only while run is reloading parts; paint, keyPressed and commandAction all check it
     * to switch into loading mode, and run clears it when finished.
     */
    private volatile Thread loaderThread = null;
    /**
     * Also the number of frames in the selector sprite, so a sprite frame index is used directly
     * as a slot index.
     */
    private final int slotCount = 9;
    public static AvatarCanvas instance = null;
    private Image[] panels = null;
    private Sprite partSelector = null;
    private int selectedIndex = 0;
    /**
     * loadPart, drawParts and syncAvatar all dereference this, so it must be set before any of
     * them run.
     */
    private LayerSet model = null;
    /**
     * One image per slot; an entry stays null when its slot holds neither a male nor a female
     * item.
     */
    private Image[] partImages;
    /**
     * Snapshot painted behind the progress bar during a reload.
     */
    private Image pendingImage = null;
    /**
     * Fill width of the progress bar in pixels: nine steps of 11 reach 99, which fits inside the
     * 100-pixel interior of the bar frame drawn at x 37 with width 101.
     */
    private int progress = 0;
    /**
     * The disabled state that menuImage was last loaded for, so a change in MenuCanvas triggers a
     * reload of the right picture.
     */
    private boolean disabled = true;
    private boolean menuOpen = false;
    private Image menuBackground = null;
    private Image menuImage = null;
    private Image selectorImage = null;
    private int width = 0;
    private int height = 0;
    // x, y pairs for the six panel images
    static short[] panelOffsets = {0, 0, 0, 71, 63, 71, 0, 168, 75, 177, 75, 0};

    /**
     * Only the first call sets up the screen; the object created by any later call is not shown
     * and just hands off to the existing instance.
     */
    public AvatarCanvas() {
        if (null == instance) {
            instance = this;
            this.width = getWidth();
            this.height = getHeight();
            ResourceLoader loader = new ResourceLoader();
            AlertScreen alert = new AlertScreen("塑身美容院", null, loader, null);
            loader.execute();
            MCMidlet.show(alert);
            addCommand(MenuCanvas.instance.backCommand);
            addCommand(MenuCanvas.instance.menuCommand);
            setCommandListener(this);
        } else {
            MCMidlet.show(instance);
            // Reloads every part over the sky image from MenuCanvas, which becomes the pending
            // snapshot.
            instance.startLoading(MenuCanvas.instance.updateSkyImage());
        }
    }

    /**
     * Loads all static art and part images, reporting progress through the task: six panels at 3
     * each, a jump to 42, nine parts at 6 each, then 100.
     */
    public final void loadImages(NetworkTask task) {
        this.panels = new Image[6];
        for (int i = 1; i <= 6; i++) {
            panels[i - 1] = MenuCanvas.loadImage(new StringBuffer().append("/res/f").append(i).
                    append(".png").toString());
            task.advance(3);
        }
        Image spriteImage = MenuCanvas.loadImage("/res/cy.png");
        // Frame width is the strip width divided by nine, so the strip must hold exactly one frame
        // per slot.
        partSelector = new Sprite(spriteImage, spriteImage.getWidth() / slotCount,
                spriteImage.getHeight());
        partSelector.setPosition(18, 27);
        task.setProgress(42);
        partImages = new Image[slotCount];
        for (int i = 0; i < slotCount; i++) {
            loadPart(i);
            task.advance(6);
        }
        selectorImage = MenuCanvas.loadImage("/res/btn.png");
        task.setProgress(100);
        MCMidlet.show(this);
    }

    public final LayerSet getModel() {
        return this.model;
    }

    public final void setModel(LayerSet layerSet) {
        this.model = layerSet;
    }

    public final String getPartName(int partIndex, boolean female) {
        return model.getSlot(partIndex).joinNames(female);
    }

    /**
     * The background is loaded once; the menu picture is reloaded whenever the disabled flag
     * changes, choosing am.png or amd.png.
     */
    public final void loadMenuImages() {
        if (null == menuBackground) {
            menuBackground = MenuCanvas.loadImage("/res/amb.png");
        }
        if ((null == menuImage) || (disabled != MenuCanvas.instance.
                isDisabled())) {
            disabled = MenuCanvas.instance.isDisabled();
            String prefix = "am";
            if (disabled) {
                prefix += "d";
            }
            menuImage = MenuCanvas.loadImage(new StringBuffer().append(
                    "/res/").append(prefix).append(".png").toString());
        }
    }

    /**
     * pendingImage is set before the thread starts so the first repaint from run can show it.
     */
    public void startLoading(Image image) {
        pendingImage = image;
        loaderThread = new Thread(this);
        loaderThread.start();
        progress = 0;
    }

    /**
     * Reloads all nine slots, and each step forces a repaint so the bar visibly grows. Clearing
     * loaderThread at the end returns paint to the normal view and re-enables input.
     */
    public void run() {
        for (int i = 0; i < slotCount; i++) {
            loadPart(i);
            progress += 11;
            repaint();
            serviceRepaints();
            Thread.yield();
        }
        loaderThread = null;
        pendingImage = null;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        if (loaderThread == null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            // Parts are drawn from x 75 with the selected slot also previewed in the left box.
            drawParts(graphics, 75, true);
            // drawParts leaves a narrowed clip, so the full screen is restored before the panels
            // are drawn.
            graphics.setClip(0, 0, width, height);
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(panels[i], panelOffsets[i * 2], panelOffsets[(i *
                        2) + 1], 0);
            }
            partSelector.paint(graphics);
            if (menuOpen) {
                loadMenuImages();
                // Menu rows are 19 pixels apart; for example, index 2 puts the selector at y 59 +
                // 4 + 38 = 101.
                int top = 59;
                graphics.setClip(0, 0, width, height);
                graphics.drawImage(menuBackground, 4, top, 0);
                graphics.setColor(13034071);
                graphics.fillRect(3, top + 6, 65, 113);
                graphics.setColor(4550934);
                graphics.drawLine(4, top + 6, 4, top + 119);
                graphics.drawLine(66, top + 6, 66, top + 119);
                graphics.drawImage(menuImage, 8, top + 6, 0);
                if (selectedIndex >= 0 && menuOpen) {
                    graphics.drawImage(selectorImage, 2, top + 4 + (19 * selectedIndex), 0);
                }
            }
        } else {
            if (pendingImage != null) {
                graphics.drawImage(pendingImage, 0, 0, 0);
            }
            graphics.setColor(8947848);
            graphics.drawRect(37, 85, 101, 11);
            graphics.setColor(255);
            graphics.fillRect(38, 86, progress, 10);
        }
    }

    /**
     * Arrow keys move the menu cursor when the menu is open, and otherwise pick a slot or change
     * its item; other keys do nothing.
     */
    public final void keyPressed(int keyCode) {
        if (this.loaderThread != null) {
            return;
        }
        int action = this.getGameAction(keyCode);
        if (action == Canvas.LEFT || action == Canvas.RIGHT || action ==
                Canvas.DOWN || action == Canvas.UP || action == Canvas.FIRE) {
            if (menuOpen) {
                if (action == Canvas.FIRE) {
                    activateMenuItem();
                } else if (action == Canvas.UP) {
                    // Up wraps from 0 to 5; when disabled, entries 1 and 5 are skipped, so from 2
                    // the cursor lands on 0 and from 0 it lands on 4.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 5;
                    }
                    if (MenuCanvas.instance.isDisabled()) {
                        if (1 == selectedIndex) {
                            selectedIndex = 0;
                        }
                        if (5 == selectedIndex) {
                            selectedIndex = 4;
                        }
                    }
                } else if (action == Canvas.DOWN) {
                    // Down wraps from 5 to 0; when disabled, 0 moves to 2 and 4 moves to 0,
                    // skipping entries 1 and 5.
                    selectedIndex++;
                    if (selectedIndex > 5) {
                        selectedIndex = 0;
                    }
                    if (MenuCanvas.instance.isDisabled()) {
                        if (1 == selectedIndex) {
                            selectedIndex = 2;
                        }
                        if (5 == selectedIndex) {
                            selectedIndex = 0;
                        }
                    }
                }
            } else {
                if (action == Canvas.LEFT) {
                    partSelector.prevFrame();
                } else if (action == Canvas.RIGHT) {
                    partSelector.nextFrame();
                } else if (action == Canvas.UP || action == Canvas.DOWN) {
                    // Slot 1 is special: changing it reloads every part, so the current screen is
                    // captured first while loaderThread is still null and then shown behind the
                    // progress bar.
                    int frame = partSelector.getFrame();
                    if (frame == 1) {
                        Image capture = Image.createImage(width, height);
                        paint(capture.getGraphics());
                        model.toggle(action == Canvas.UP, frame);
                        startLoading(capture); // it reloads every part
                    } else {
                        model.toggle(action == Canvas.UP, frame);
                        // For other slots only that slot's image is reloaded, synchronously.
                        loadPart(frame);
                    }
                }
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Runs the highlighted menu entry. Entry 0 closes the menu and swaps Select back to Menu,
     * entry 1 syncs with the server, entries 2 to 4 pass a rendered image to save or card screens,
     * and entry 5 opens cloth selection.
     */
    public void activateMenuItem() {
        // Memory is reclaimed before the entries that allocate a full-screen image.
        System.gc();
        if (0 == selectedIndex) {
            menuOpen = false;
            removeCommand(MenuCanvas.instance.selectCommand);
            addCommand(MenuCanvas.instance.menuCommand);
            repaint();
            serviceRepaints();
        } else if (1 == selectedIndex) {
            syncAvatar();
        } else if (2 == selectedIndex) {
            PictureSaveCanvas saveCanvas = new PictureSaveCanvas(renderToImage(null), false, this);
            MCMidlet.show(saveCanvas);
        } else if (3 == selectedIndex) {
            CardScreen cardScreen = new CardScreen(renderToImage(null), this);
            MCMidlet.show(cardScreen);
        } else if (4 == selectedIndex) {
            PictureSaveCanvas saveCanvas = new PictureSaveCanvas(renderToImage(null), true, this);
            saveCanvas.showNameForm();
        } else if (5 == selectedIndex) {
            ClothSelectForm selectForm = new ClothSelectForm(this);
            MCMidlet.show(selectForm);
        }
    }

    /**
     * The old image is dropped and memory collected before loading, so two images for one slot are
     * not held at once.
     */
    public void loadPart(int partIndex) {
        LayerInfo item = model.getItem(partIndex);
        partImages[partIndex] = null;
        System.gc();
        if ((item.isMaleItem()) || (item.isFemaleItem())) {
            partImages[partIndex] = item.loadImage(partIndex);
        }
    }

    /**
     * Drops every part image and the snapshot before leaving the screen; startLoading must run
     * again before the parts can be drawn.
     */
    public void releaseImages() {
        for (int i = partImages.length - 1; i >= 0; i--) {
            partImages[i] = null;
        }
        loaderThread = null;
        pendingImage = null;
        System.gc();
    }

    /**
     * Draws each slot in index order, so later slots cover earlier ones, clipped to the area right
     * of offsetX.
     */
    public void drawParts(Graphics graphics, int offsetX, boolean withPreview) {
        graphics.setClip(offsetX, 0, width - offsetX, height);
        for (int i = 0; i < slotCount; i++) {
            LayerInfo item = model.getItem(i);
            if ((item.isMaleItem()) || (item.isFemaleItem())) {
                // With preview on, the selected slot is also drawn centred at (35, 120) inside a
                // 55 by 97 box, and then the clip is restored.
                if ((withPreview) && (partSelector.getFrame() == i)) {
                    if (partImages[i] != null) {
                        graphics.setClip(8, 71, 55, 97);
                        graphics.drawImage(partImages[i], 35, 120, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    graphics.setClip(offsetX, 0, width - offsetX, height);
                }
                // Slot 3 is hidden when slot 2's item covers the top, though its preview above is
                // still drawn.
                if (3 == i && model.getItem(2).coversTop) {
                    continue;
                }
                if (partImages[i] != null) {
                    // Parts shift right by half the offset; with offsetX 75 the shift is 37
                    // because of integer division.
                    graphics.drawImage(partImages[i], offsetX / 2 + item.x, item.y, 0);
                }
            }
        }
    }

    /**
     * Commands are ignored during a reload. Back releases images, saves defaults only if the model
     * reports a change, and returns to the main menu.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (loaderThread == null) {
            if (command == MenuCanvas.instance.menuCommand) {
                removeCommand(MenuCanvas.instance.menuCommand);
                addCommand(MenuCanvas.instance.selectCommand);
                menuOpen = true;
                repaint();
                serviceRepaints();
            } else if (command == MenuCanvas.instance.backCommand) {
                releaseImages();
                if (model.saveIfChanged()) {
                    RecordStorage.saveDefaults();
                }
                MenuCanvas.instance.showMenu();
            } else if (command == MenuCanvas.instance.selectCommand) {
                activateMenuItem();
            }
        }
    }

    /**
     * Draws the parts with no offset and no preview into the given image, or into a new
     * screen-sized one when null is passed.
     */
    public final Image renderToImage(Image targetImage) {
        if (targetImage == null) {
            targetImage = Image.createImage(width, height);
        }
        drawParts(targetImage.getGraphics(), 0, false);
        return targetImage;
    }

    /**
     * Sends the credentials and an avatar string to UpdateAvatar.aspx while an alert shows
     * progress. The string is a gender digit, then the file names of slots 4, 7, 5, 6, 3, 2 and 0,
     * then slot 8 only if it is not empty. An empty slot 8 leaves a trailing comma, such as
     * 1,a,b,c,d,e,f,g, for example.
     */
    public final void syncAvatar() {
        XmlNode root = new XmlNode("syn");
        root.appendChild(new XmlNode("username", RecordStorage.userName));
        root.appendChild(new XmlNode("password", RecordStorage.password));

        StringBuffer sb = new StringBuffer();
        sb.append(model.isFemale() ? '1' : '0');
        sb.append(",").append(model.getItem(4).fileName);
        sb.append(",").append(model.getItem(7).fileName);
        sb.append(",").append(model.getItem(5).fileName);
        sb.append(",").append(model.getItem(6).fileName);
        sb.append(",").append(model.getItem(3).fileName);
        sb.append(",").append(model.getItem(2).fileName);
        sb.append(",").append(model.getItem(0).fileName);
        sb.append(",");
        LayerInfo prop = model.getItem(8);
        if (!prop.isEmptyItem()) {
            sb.append(prop.fileName);
        }
        root.appendChild(new XmlNode("avatar", sb.toString()));
        NetworkTask task = new HttpRequestTask("UpdateAvatar.aspx", root);
        ResponseHandler listener = new ResponseHandler(this);
        AlertScreen alert = new AlertScreen("同步形象", null, task, listener);
        alert.addCommand(MenuCanvas.instance.returnCommand);
        alert.setCommandListener(listener);
        MCMidlet.show(alert);
        // The request starts only after the alert and its listener are in place.
        task.execute();
    }

    // Maps the two category digits of a part code to its slot index
    public int partIndexFromCode(String partCode) {
        // Reads characters 1 and 2, so a code shorter than three characters throws. For example,
        // x05 gives slot 2. Unknown codes fall back to slot 0, and slots 1 and 4 are never
        // returned.
        int index = 0;
        String buffer = partCode.substring(1, 3);
        if (buffer.equals("06")) {
            index = 0;
        } else if (buffer.equals("05")) {
            index = 2;
        } else if (buffer.equals("04")) {
            index = 3;
        } else if (buffer.equals("02")) {
            index = 5;
        } else if (buffer.equals("03")) {
            index = 6;
        } else if (buffer.equals("00")) {
            index = 7;
        } else if (buffer.endsWith("07")) {
            index = 8;
        }
        return index;
    }

    /**
     * Removes the item from its slot's list and reloads that slot's image only when the removed
     * item was the one showing.
     */
    public void updatePart(LayerInfo avatarPart) {
        int slot = partIndexFromCode(avatarPart.fileName);
        CycleList list = model.getSlot(slot);
        LayerInfo current = list.current();
        list.removeItem(avatarPart);
        if (current == avatarPart) {
            loadPart(slot);
        }
    }

    /**
     * Adds the item to its slot's list without reloading any image.
     */
    public void setPart(LayerInfo avatarPart) {
        int slot = partIndexFromCode(avatarPart.fileName);
        CycleList list = model.getSlot(slot);
        list.addItem(avatarPart);
    }
}
