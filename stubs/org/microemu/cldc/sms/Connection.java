// Stand-in for the phone's SMS service (WMA, JSR 120), reached by MicroEmulator's
// Connector.open("sms://..."). It is the game's billing: every send fails (unpaid) unless a
// test's own call sets paid. Not part of the game.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    /** Only a test sets this. */
    public static boolean paid = false;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        return new Connection();
    }

    /**
     * The type is ignored and a text message always comes back, whereas WMA throws
     * IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type)
    {
        return new TextMessage()
        {
            public void setAddress(String address)
            {
            }

            public void setPayloadText(String data)
            {
            }
        };
    }

    /**
     * Nothing is sent, and only the paid flag decides whether this fails.
     */
    public void send(Message msg) throws IOException
    {
        if (!paid)
        {
            throw new IOException("unpaid");
        }
    }

    public void close()
    {
    }
}
