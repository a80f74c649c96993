/*
 * Sets up a full-screen canvas, picks one of two fixed 128-pixel-wide layouts from the device
 * height, and holds the shared static layout values, key mapping and small drawing helpers. The
 * static layout fields only hold their layout values after the constructor has run, and mapKey
 * depends on the layout it chose.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * the game class
 */

public class MainCanvas extends Canvas {

  // key codes
  public static final byte KEY_0 = 0x30;
  public static final byte KEY_1 = 0x31;
  public static final byte KEY_2 = 0x32;
  public static final byte KEY_3 = 0x33;
  public static final byte KEY_4 = 0x34;
  public static final byte KEY_5 = 0x35;
  public static final byte KEY_6 = 0x36;
  public static final byte KEY_7 = 0x37;
  public static final byte KEY_8 = 0x38;
  public static final byte KEY_9 = 0x39;
  public static final byte KEY_STAR = (byte) '*';
  public static final byte KEY_POUND = (byte) '#';
  public static final byte KEY_CLEAR = (byte) -11;

  // device key codes and the action codes they are mapped to on the short layout
  public static final byte[] keyFrom = { 1, 6, 2, 5, 20, 22, 21 };
  /**
   * Paired by index with keyFrom, in the same order as the ACTION_ constants below; for example,
   * keyFrom[1] = 6 maps to -2, which is ACTION_DOWN.
   */
  public static final byte[] keyTo = { -1, -2, -3, -4, -5, -6, -7 };

  public static final byte ACTION_UP = -1;
  public static final byte ACTION_DOWN = -2;
  public static final byte ACTION_LEFT = -3;
  public static final byte ACTION_RIGHT = -4;
  public static final byte ACTION_FIRE = -5;
  public static final byte ACTION_SOFT_LEFT = -6;

  public static final byte ACTION_SOFT_RIGHT = -7;

  /**
   * This field is static and is only overwritten for a height of exactly 128 or of 116 or less.
   * Any other height keeps the value already here: LAYOUT_FULL, unless an earlier canvas set
   * LAYOUT_SHORT.
   */
  public static byte screenLayout = 0;
  public static final byte LAYOUT_FULL = 0;
  public static final byte LAYOUT_SHORT = 2;

  public static int screenWidth = 128;
  public static int screenHeight = 128;
  public static int hudMargin = 0;
  public static int hudTop = 0;
  public static byte ammoGap = 0;
  public static int hudPad = 0;
  public static int spacing = 0;
  public static int columns = 0;
  public static int bgColor = 0xFFFFFFFF;
  public static int rowCount = 0;
  public static boolean paused = false;

  public static final byte ANCHOR_TOP_LEFT = Graphics.LEFT | Graphics.TOP;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static Random random = new Random();

  public static void drawImageIfPresent(final Graphics g, Image image, int x, int y) {
    if (image != null) {
      g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
  }

  public static SoundPlayer sound;

  
  public MainCanvas() {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();

    if (screenHeight == 128) {
      screenLayout = LAYOUT_FULL;
    }

    if (screenHeight <= 128 - 12) {
      screenLayout = LAYOUT_SHORT;
      screenHeight = 128 - 12;
    }


    // Both cases replace the measured size with a fixed one: 128x128 for the full layout and
    // 128x116 for the short one.
    switch (screenLayout) {
      case LAYOUT_FULL:
        screenHeight = 128;
        screenWidth = 128;
        hudMargin = 7;
        hudTop = 23;
        break;
      case LAYOUT_SHORT:
        screenWidth = 128;
        screenHeight = 128 - 12;
        bgColor = 0xfff8f8f8;
        hudMargin = 7;
        hudTop = hudMargin + 15;
        ammoGap = -1;
        hudPad = 9;
        spacing = 3;
        columns = 7;
        break;
    }
  }

  /**
   * On the short layout the code is made positive and then looked up in keyFrom, so a device code
   * of -6 or 6 becomes ACTION_DOWN (-2). Codes missing from the table come back as their absolute
   * value.
   */
  public static int mapKey(int keyCode) {
    if (screenLayout == LAYOUT_SHORT) {
      keyCode = Math.abs(keyCode);
      for (byte i = 0; i < keyFrom.length; ++i) {
        if (keyCode == keyFrom[i]) {
          keyCode = keyTo[i];
          break;
        }
      }
    }

    // On the short layout the code is already positive by this point, so the -11 clear key only
    // becomes ACTION_SOFT_RIGHT on the full layout.
    if (keyCode == KEY_CLEAR) {
      keyCode = ACTION_SOFT_RIGHT;
    }

    return keyCode;
  }

  public void paint(final Graphics g) {
   
  }

  /**
   * Fills a w*h ARGB buffer with one color and draws it with alpha processing on, so the color's
   * alpha byte blends it over what is already drawn. A 10 by 4 rect allocates 40 ints on every
   * call.
   */
  public static void fillColorRect(final Graphics g, int color, int x, int y, int w, int h) {
    int rgb[] = new int[w * h];
    for (int i = 0; i < w * h; i++) {
      rgb[i] = color;
    }

    g.drawRGB(rgb, 0, w, x, y, w, h, true);
  }
}
