// Stand-in for the phone's file system (a device): MicroEmulator's connection scheme "file".
// file:///a/mobile/picture/NAME is the real file NAME under the folder named by the system
// property motocity.file.root (default target/phone-files).
package org.microemu.cldc.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.motorola.io.FileConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements FileConnection, ConnectionImplementation {
    private static final String PICTURES = "file:///a/mobile/picture/";
    private File file;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith(PICTURES)) {
            throw new IOException("no such folder: " + name);
        }
        File root = new File(System.getProperty("motocity.file.root", "target/phone-files"));
        root.mkdirs();
        file = new File(root, name.substring(PICTURES.length()));
        return this;
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        if (!file.createNewFile()) {
            throw new IOException("file exists: " + file);
        }
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("can't delete " + file);
        }
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    /**
     * This is empty here, so the connection keeps working after close; a real file connection is
     * released by close, and later calls on it fail.
     */
    public void close() {
    }
}
