// Stand-in for the WMA (JSR 120) API, which MicroEmulator lacks: only the members MotoCity calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
