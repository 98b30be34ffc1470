// Stand-in for Motorola's file API (com.motorola.io), which MicroEmulator lacks: only the members MotoCity calls.
package com.motorola.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    boolean exists() throws IOException;

    void create() throws IOException;

    void delete() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
