/*
 * Draws a title and a vertical list of labels in fixed-height rows. The selected label is drawn in
 * the chosen colour, and each row shows one half of the icon clipped just beside its text. Key
 * presses move the selection with wraparound, or pass the list command to the command listener.
 * That listener is kept here as well as on the Canvas because keyPressed calls it directly.
 */
package com.garnotra.picture;

import com.garnotra.motocity.MenuCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list drawn with the two-state choice icon (left half plain, right half
 * selected); UP/DOWN move, FIRE sends the list command to the listener.
 */
public class SelectionList extends Canvas {
    public String[] labels;
    private final String title;
    private Image icon = null;
    /**
     * The x where labels start; the icon half is drawn in a half-icon-wide strip that ends 2
     * pixels left of it.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private int color = 0;
    private int selectedIndex = 0;
    private Command listCommand = null;
    private CommandListener listener = null;

    public SelectionList(String title, String[] items) {
        this.title = title;
        setItems(items);
    }

    public void setItems(String[] items) {
        labels = null == items ? new String[0] : items;
        // Clamps a stale selection: index 4 with three new items becomes 2, and with no items it
        // becomes 0.
        if (selectedIndex >= labels.length)
            selectedIndex = Math.max(0, labels.length - 1);
        repaint();
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setListCommand(Command command) {
        listCommand = command;
    }

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        listener = l;
    }

    public int getSelectedIndex() {
        return 0 == labels.length ? -1 : selectedIndex;
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(MenuCanvas.boldFont);
        g.setColor(0x0000FF);
        g.drawString(title, getWidth() / 2, offsetY, Graphics.TOP | Graphics.HCENTER);
        g.setFont(MenuCanvas.smallFont);
        int rowHeight = MenuCanvas.smallFont.getHeight() + 4;
        int y = offsetY + MenuCanvas.boldFont.getHeight() + 4;
        for (int i = 0; i < labels.length; i++, y += rowHeight) {
            if (null != icon) {
                int half = icon.getWidth() / 2;
                g.setClip(offsetX - half - 2, y, half, icon.getHeight());
                // Shifting the whole icon left by half its width or by its full width brings its
                // left or right half into the clip strip. With a 20-pixel icon and offsetX 30, the
                // strip is 18..28 and the icon starts at 18 when plain or at 8 when selected.
                g.drawImage(icon, offsetX - 2 - (i == selectedIndex ? 2 * half : half), y, 0);
                g.setClip(0, 0, getWidth(), getHeight());
            }
            g.setColor(i == selectedIndex ? color : 0);
            g.drawString(labels[i], offsetX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (0 < labels.length && UP == action) {
            // Adding the length before subtracting keeps the result non-negative, so index 0 of
            // five items becomes 4.
            selectedIndex = (selectedIndex + labels.length - 1) % labels.length;
        } else if (0 < labels.length && DOWN == action) {
            selectedIndex = (selectedIndex + 1) % labels.length;
        } else if (FIRE == action && null != listCommand && null != listener) {
            listener.commandAction(listCommand, this);
        }
        repaint();
    }
}
