// Stand-in for the wireless messaging API (JSR-120; no registry serves javax.wireless.messaging).
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
