/*
 * MIDlet entry point: builds the Game canvas, shows it on start, and exit lets other code end the
 * application through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet
{

    public static Game game;
    public static Display display;
    public static X instance;

    public X()
    {
        instance = this;
        game = new Game();
        display = Display.getDisplay(this);
    }

    protected void startApp()
    {
        display.setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public static void exit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();

        instance = null;
    }
}
