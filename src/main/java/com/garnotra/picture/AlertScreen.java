/*
 * Shows a title and wrapped body text on a white canvas, and for a running NetworkTask also a
 * progress bar below the text. Building it with a task links the task back to this screen, so the
 * task's setMessage and setProgress repaint it, and once run() ends without a cancel, the task's
 * thread calls taskEnded. taskEnded passes the task and this screen to the ResponseHandler unless
 * dismiss ran first. dismiss also unlinks the task, so the task stops repainting the screen.
 */
package com.garnotra.picture;

import com.garnotra.motocity.MenuCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message box, or the progress screen of a running task.
 */
public class AlertScreen extends Canvas {
    private final String title;
    private final String text;
    /**
     * Null for a plain message box; paint then draws text instead of the task's message and skips
     * the bar.
     */
    final NetworkTask task;
    private ResponseHandler listener;
    private boolean dismissed = false;

    public AlertScreen(String title, String text) {
        this(title, text, null, null);
    }

    public AlertScreen(String title, String text, NetworkTask task, ResponseHandler listener) {
        this.title = title;
        this.text = text;
        this.task = task;
        this.listener = listener;
        if (null != task)
            task.alert = this;
    }

    public void setTaskListener(ResponseHandler listener) {
        this.listener = listener;
    }

    /** Stops the updates of the progress screen. */
    public void dismiss() {
        dismissed = true;
        if (null != task)
            task.alert = null;
    }

    /**
     * Called on the task's own thread from NetworkTask.execute, not on the UI thread, so the
     * listener's work also runs there.
     */
    final void taskEnded() {
        if (!dismissed && null != listener)
            listener.handleResponse(task, this);
    }

    /** How many leading characters of text fit in width (at least one). */
    public static int fitLength(String text, int width, Font font) {
        // The result is at least one character, even when that one is wider than width, so each
        // pass of paint's wrapping loop shortens body. With 6-pixel characters and width 20, n
        // grows to 3 (18 pixels) and stops because 4 would need 24. Empty text gives 0.
        int len = text.length();
        int n = 1;
        while (n < len && font.substringWidth(text, 0, n + 1) <= width)
            n++;
        return Math.min(n, len);
    }

    public void paint(Graphics g) {
        int width = getWidth();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0x0000FF);
        g.setFont(MenuCanvas.boldFont);
        g.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        int y = 6 + MenuCanvas.boldFont.getHeight();
        String body = null == task ? text : task.getMessage();
        Font font = MenuCanvas.smallFont;
        g.setFont(font);
        g.setColor(0);
        while (null != body && body.length() > 0) {
            int n = fitLength(body, width - 8, font);
            g.drawString(body.substring(0, n), 4, y, Graphics.TOP | Graphics.LEFT);
            body = body.substring(n);
            y += font.getHeight();
        }
        if (null != task) {
            int barWidth = width - 20;
            g.drawRect(10, y + 8, barWidth, 10);
            g.setColor(0x0000FF);
            // A progress above 100 fills the bar only to its end.
            g.fillRect(11, y + 9, barWidth * Math.min(task.progress, 100) / 100, 9);
        }
    }
}
