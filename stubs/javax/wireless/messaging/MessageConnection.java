// Stand-in for the wireless messaging API (JSR-120; no registry serves javax.wireless.messaging).
// There is no SMS centre here: Connector.open("sms://...") refuses, so nothing implements this.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
