// Stand-in for the wireless messaging API (JSR-120; no registry serves javax.wireless.messaging).
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
