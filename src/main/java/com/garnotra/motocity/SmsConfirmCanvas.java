/*
 * Shows a full-screen image with discard and accept commands. Discard exits the application.
 * Accept sends a binary SMS on a background thread and moves straight on to login if a username is
 * stored, or to registration otherwise. The message goes to an sms address built from the operator
 * name and carries the user agent. firstRun is cleared and settings saved only after a send that
 * does not throw.
 */
package com.garnotra.motocity;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public final class SmsConfirmCanvas extends Canvas implements CommandListener, Runnable {
    private Image lsImage = null;
    private final Command discardCommand = new Command("放弃", Command.CANCEL, 1);
    private final Command acceptCommand = new Command("接受", Command.OK, 1);

    public SmsConfirmCanvas() {
        lsImage = MenuCanvas.loadImage("/res/ls.png");
        addCommand(discardCommand);
        addCommand(acceptCommand);
        setCommandListener(this);
    }

    public final void paint(Graphics g) {
        g.drawImage(lsImage, 0, 0, 0);
    }

    public final void commandAction(Command c, Displayable d) {
        if (discardCommand == c) {
            MCMidlet.exit();
        } else {
            (new Thread(this)).start();
            if (RecordStorage.userName.length() > 0) {
                MCMidlet.show(new LoginForm());
            } else {
                MCMidlet.show(new RegisterForm());
            }
        }
    }

    public final void run() {
        MessageConnection conn = null;
        BinaryMessage msg = null;
        // The same address is used to open the connection and as the message destination.
        String addr = "sms://" + MCMidlet.instance.getOperatorName();
        try {
            conn = (MessageConnection) Connector.open(addr);

            if (null != conn) {
                msg = (BinaryMessage) conn.newMessage(MessageConnection.BINARY_MESSAGE);
                msg.setPayloadData(("|MotoUser|1.0|" + MCMidlet.instance.getUserAgent() + "|MotoCity1.0||").getBytes());
                msg.setAddress(addr);
                conn.send(msg);
                // Reached only when send returns without throwing, so a failed send leaves
                // firstRun unchanged.
                RecordStorage.firstRun = false;
                RecordStorage.saveSettings();
            }
        } catch (IOException ex) {
        } catch (Exception ex) {
        } finally {
            // Closes the connection whether or not sending worked; errors from close are ignored.
            try {
                if (null != conn)
                    conn.close();
            } catch (IOException ex) {
            } catch (Exception ex) {
            }
        }
    }
}
