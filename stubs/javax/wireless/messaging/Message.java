// Stand-in for the phone's SMS service (WMA, JSR 120): no registry serves it. Not part of the game.
package javax.wireless.messaging;

/**
 * WMA also declares getAddress and getTimestamp.
 */
public interface Message
{
    void setAddress(String address);
}
