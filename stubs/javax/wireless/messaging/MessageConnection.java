// Stand-in for the phone's SMS service (WMA, JSR 120): no registry serves it. Not part of the game.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * WMA also declares BINARY_MESSAGE, receive and setMessageListener.
 */
public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
