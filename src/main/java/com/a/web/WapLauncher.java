/*
 * Asks the platform to open a WAP page whose address includes the device's user agent, then
 * returns to the main menu whether or not the request succeeded.
 */
package com.a.web;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;

import javax.microedition.io.ConnectionNotFoundException;

public class WapLauncher {
    public WapLauncher() {
        try
        {
            // The address is the base URL, a slash, the user agent string, then Path, so the agent
            // becomes one path segment.
            MCMidlet.instance.platformRequest(HomeWapUrl + "/" + MCMidlet.instance.getUserAgent() + "" + Path);
        } catch (ConnectionNotFoundException e)
        { }
        // Runs after the try block, so the menu returns even when no connection handler exists.
        MenuCanvas.instance.showMenu();
    }

    private static final String HomeWapUrl = "http://wap.contentprovider.example";
    private static final String Path = "/wap/";
}
