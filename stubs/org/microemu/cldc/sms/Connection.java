// Stand-in for the phone's SMS sender (a device): MicroEmulator's connection scheme "sms".
// It sends nowhere: each message is appended as a line "<address>\t<payload>" to the outbox
// file named by the system property motocity.sms.outbox (default target/sms-outbox.txt).
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private boolean open;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        open = true;
        return this;
    }

    public Message newMessage(String type) {
        // Any type other than text gives a binary message here, whereas a real MessageConnection
        // throws IllegalArgumentException for a type that is neither text nor binary.
        return TEXT_MESSAGE.equals(type) ? new Text() : new Binary();
    }

    public void send(Message message) throws IOException {
        if (!open) {
            throw new IOException("connection closed");
        }
        Sms sms = (Sms) message;
        String line = sms.address + "\t" + new String(sms.payload, StandardCharsets.UTF_8) + "\n";
        synchronized (Connection.class) {
            try (OutputStream out = new FileOutputStream(System.getProperty("motocity.sms.outbox", "target/sms-outbox.txt"), true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public void close() {
        open = false;
    }

    static class Sms implements Message {
        String address;
        byte[] payload = new byte[0];

        public void setAddress(String address) {
            this.address = address;
        }
    }

    static class Binary extends Sms implements BinaryMessage {
        public void setPayloadData(byte[] data) {
            payload = data.clone();
        }
    }

    static class Text extends Sms implements TextMessage {
        public void setPayloadText(String text) {
            payload = text.getBytes(StandardCharsets.UTF_8);
        }
    }
}
