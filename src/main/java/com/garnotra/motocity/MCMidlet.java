/*
 * Runs the application lifecycle: on first start it prepares record storage, builds the menu
 * canvas and picks an opening screen. One static instance carries every screen switch and the
 * exit. Device profile values are read lazily from a bundled XML resource, with built-in
 * fallbacks, and the gateway comes from an application property with a default.
 */
package com.garnotra.motocity;

import com.garnotra.xml.XmlNode;
import com.garnotra.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MCMidlet extends MIDlet {
    /**
     * Set by the constructor; show and exit dereference it, so they must not run before the MIDlet
     * is constructed.
     */
    public static MCMidlet instance = null;
    private Displayable currentScreen = null;
    private String userAgent = null;
    private String operatorName = null;

    public MCMidlet() {
        instance = this;
    }

    public void startApp() {
        // A null screen marks the first start; a resume after pauseApp just redisplays the last
        // screen passed to show.
        if (null == currentScreen) {
            RecordStorage.initStorage();
            new MenuCanvas();
            if (RecordStorage.firstRun)
                currentScreen = new SmsConfirmCanvas();
            else if (RecordStorage.userName.length() > 0)
                currentScreen = new LoginForm();
            else
                currentScreen = new RegisterForm();
            show(currentScreen);
        }
        else
            show(currentScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    protected void loadProfile() {
        InputStream in = null;

        try {
            in = getClass().getResourceAsStream("/data/profile.txt");
            // Any failure here, including a missing resource or a missing UA or SPN child, is
            // swallowed and leaves the field null, so each later getter call retries loadProfile.
            XmlNode node = XmlParser.parseStream(in);

            userAgent = node.getChild("UA").getText();
            operatorName = node.getChild("SPN").getText();
        }
        catch (Exception e) {
        }
        finally {
            if (null != in) {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    public String getUserAgent() {
        if (null == userAgent)
            loadProfile();
        return null == userAgent ? "V600" : userAgent;
    }

    public String getOperatorName() {
        if (null == operatorName)
            loadProfile();
        return null == operatorName ? "101066003" : operatorName;
    }

    public String getGateway() {
        String gateway = getAppProperty("MotoCity-Gateway");
        return null == gateway ? "http://10.0.0.172" : gateway;
    }

    public synchronized static void show(Displayable d) {
        instance.currentScreen = d;
        Display.getDisplay(instance).setCurrent(d);
    }

    public static void exit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }
}
