// Stand-in for the WMA (JSR 120) API, which MicroEmulator lacks: only the members MotoCity calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String BINARY_MESSAGE = "binary";
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
