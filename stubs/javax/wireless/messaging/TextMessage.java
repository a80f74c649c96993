// Stand-in for the phone's SMS service (WMA, JSR 120): no registry serves it. Not part of the game.
package javax.wireless.messaging;

/**
 * WMA also declares getPayloadText.
 */
public interface TextMessage extends Message
{
    void setPayloadText(String data);
}
