/*
 * Runs the game in MicroEmulator's headless app on a 176x208 device and gives tests one object to
 * drive it. Key presses and commands go through the MIDlet's DisplayAccess, while the game's
 * state, role, NPCs and script interpreter are read and called by reflection, because the game's
 * classes live in the emulator's MIDlet class loader; cls loads more of them from there. Timing
 * rests on sleeps after keys and on waitFor, which polls a Check until it holds or ten seconds
 * pass. The constructor returns only at the title (state 101), and stop must follow each use to
 * end the game's thread.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet X in MicroEmulator headless (RMS in memory) from the built
 * classes and their data, presses keys through the emulator's display, and reads what the player
 * would see. The game's classes live in MicroEmulator's MIDlet class loader, so they are reached
 * by reflection.
 */
public class Phone {

  /**
   * Negative codes are the emulator's arrow, fire and soft keys; other keys are passed as the char
   * of the key, e.g. '5' is 53.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  public static final int RIGHT_SOFT = -7;

  public final MIDlet midlet;
  public final Object game;
  final DisplayAccess display;

  public Phone() {
    // 176x208 is the screen size that screen() and the tests' pixel arithmetic assume;
    // --appclasspath points at the built classes.
    Headless.main(new String[] {"--resizableDevice", "176", "208", "--appclasspath",
                                "target/classes", "X"});
    midlet = MIDletBridge.getCurrentMIDlet();
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    // A Class argument reads a static field, so game is the static field game of the MIDlet's
    // class.
    game = get(midlet.getClass(), "game");
    waitFor("title", () -> state() == 101);
  }

  /** Stops the game's loop thread, which never ends on its own. */
  @SuppressWarnings("deprecation")
  public void stop() {
    ((Thread) get(game, "thread")).stop();
  }

  public void press(int key) {
    display.keyPressed(key);
    display.keyReleased(key);
    // 120 ms lets the game loop handle the key before the next step; down has no pause, so the
    // caller times a hold.
    sleep(120);
  }

  public void hold(int key, int ms) {
    down(key);
    sleep(ms);
    up(key);
  }

  public void down(int key) {
    display.keyPressed(key);
  }

  public void up(int key) {
    display.keyReleased(key);
    sleep(120);
  }

  /** Presses the command with this label on the current screen (a Form). */
  public void command(String label) {
    Displayable d = current();
    for (Object c : (Vector) call(d, "getCommands")) {
      if (((Command) c).getLabel().equals(label)) {
        display.commandAction((Command) c, d);
        // The 300 ms lets the command's handler act before the test reads the result.
        sleep(300);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + d);
  }

  /** What the canvas shows now, as 176x208 RGB pixels. */
  public int[] screen() {
    // getRGB fills ARGB ints row by row, 176 to a row, so pixel (x,y) is rgb[y*176+x].
    Image image = Image.createImage(176, 208);
    display.paint(image.getGraphics());
    int[] rgb = new int[176 * 208];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
    return rgb;
  }

  public Displayable current() {
    return display.getCurrent();
  }

  /** The title, then the main menu, then 开始游戏 and 新的游戏, until play in scene 1. */
  public void newGame() {
    press('1');
    press(FIRE);
    press(FIRE);
    waitForPlay();
  }

  /** Until the scene's script has run out (its welcome message closed) and play goes on. */
  public void waitForPlay() {
    waitFor("play", () -> state() == 11 && getInt(game, "scriptState") == 5);
  }

  public int state() {
    return getInt(game, "state");
  }

  public Object role() {
    return get(game, "role");
  }

  public int role(String field) {
    return getInt(role(), field);
  }

  public Object npc(int id) {
    return call(game, "getNpc", id);
  }

  /** Runs one script line through the game's interpreter. */
  public void run(String line) {
    call(game, "runCommand", line);
  }

  /** Scene 1's enemies are NPCs 6 to 11: 'C' stops them moving, so a test can place them. */
  public void freezeEnemies() {
    for (int id = 6; id <= 11; id++) {
      run("C" + id + ",false");
    }
  }

  /** A frozen enemy just right of the role, which faces it. */
  public Object enemyAtRight(int id) {
    freezeEnemies();
    // The enemy goes 28 px right of the role on the same row: a role at mapx 100 puts it at 128.
    Object enemy = npc(id);
    set(enemy, "mapx", role("mapx") + 28);
    set(enemy, "mapy", role("mapy"));
    // Holding RIGHT for 100 ms turns the role towards it.
    hold(RIGHT, 100);
    return enemy;
  }

  /** Puts the role at a map position, with the view following as the program does. */
  public void moveRoleTo(int cellx, int celly) {
    call(game, "script_moveTo", cellx, celly);
  }

  public static byte[] record(String store) {
    try {
      // false creates no store, so a missing store throws, and record returns null for that or any
      // other failure.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      // Record 1 is the first record the store received.
      byte[] b = rs.getRecord(1);
      rs.closeRecordStore();
      return b;
    }
    catch (Exception e) {
      return null;
    }
  }

  public boolean ended() {
    // Once this MIDlet has ended, the emulator's current MIDlet is no longer this one.
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  public void waitFor(String what, Check check) {
    // Polls every 20 ms for up to 10 s; on failure it reports the state and where the loop thread
    // stands, or that it has died.
    long end = System.currentTimeMillis() + 10000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        Thread loop = (Thread) get(game, "thread");
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", game loop "
                                 + (loop.isAlive() ? java.util.Arrays.toString(loop.getStackTrace()) : "dead") + ")");
      }
      sleep(20);
    }
  }

  public interface Check {
    boolean ok();
  }

  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {}
  }

  public Object get(String field) {
    return get(game, field);
  }

  public int getInt(String field) {
    return getInt(game, field);
  }

  public void set(Object o, String field, Object value) {
    try {
      field(o, field).set(o instanceof Class ? null : o, value);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object get(Object o, String field) {
    try {
      // A Class stands for its static fields, which are read with a null receiver.
      return field(o, field).get(o instanceof Class ? null : o);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static int getInt(Object o, String field) {
    // Number also covers byte and short fields, such as the byte currentDir.
    return ((Number) get(o, field)).intValue();
  }

  public Class cls(String name) {
    try {
      // Uses the game's own loader; true runs static initialisers if the class is new to that
      // loader.
      return Class.forName(name, true, game.getClass().getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  static Field field(Object o, String name) throws NoSuchFieldException {
    // Searches the class and then its superclasses, so inherited private fields are found; the
    // nearest declaration wins.
    for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e) {}
    }
    throw new NoSuchFieldException(name);
  }

  /** Calls a method of the game's code by name; int arguments stand for int parameters. */
  public static Object call(Object o, String name, Object... args) {
    for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Only the name and argument count are matched: the first such method found is called, and
        // wrong argument types fail inside invoke.
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          try {
            m.setAccessible(true);
            return m.invoke(o instanceof Class ? null : o, args);
          }
          catch (java.lang.reflect.InvocationTargetException e) {
            // The game's own exception is passed on as the cause, which tests check.
            throw new RuntimeException(e.getCause());
          }
          catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new RuntimeException("no method " + name);
  }
}
