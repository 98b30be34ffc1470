// Stand-in for the WMA (JSR 120) API, which MicroEmulator lacks: only the members MotoCity calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    void setPayloadData(byte[] data);
}
