/*
 * Base canvas for the game: on construction it switches to full screen and picks one of three
 * layout profiles from the screen height, setting public static offsets and gameHeight. Shared
 * statics hold the random generator, fonts and sound players; initSound builds the players from
 * the sound pack, stopAllSound rewinds them and killAllSound releases them. transKey maps raw key
 * codes onto the KEY_ constants, and drawAlphaRect and drawImage are static drawing helpers.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class XCanvas extends Canvas
{

    public static String STR_COPYRIGHT = "(C)2005 ExampleSoft";

    public static final byte KEY_0 = '0';
    public static final byte KEY_1 = '1';
    public static final byte KEY_2 = '2';
    public static final byte KEY_3 = '3';
    public static final byte KEY_4 = '4';
    public static final byte KEY_5 = '5';
    public static final byte KEY_6 = '6';
    public static final byte KEY_7 = '7';
    public static final byte KEY_8 = '8';
    public static final byte KEY_9 = '9';
    public static final byte KEY_STAR = '*';
    public static final byte KEY_DIEZ = '#';
    public static final byte KEY_BACK = -11;
    /**
     * Read in parallel with TRANSKEY_MAP2: transKey replaces the raw code at index i here with the
     * constant at index i there, so raw 6 becomes KEY_DOWN.
     */
    public static final byte TRANSKEY_MAP1[] =
    {
        //6300->E61
        1, 6, 2, 5, 20, 22, 21
    };
    public static final byte TRANSKEY_MAP2[] =
    {
        XCanvas.KEY_UP, XCanvas.KEY_DOWN, XCanvas.KEY_LEFT, XCanvas.KEY_RIGHT, XCanvas.KEY_OK, XCanvas.KEY_LEFTPAD, XCanvas.KEY_RIGHTPAD
    };
    //1- 上 6- 下 2- 左 5- 右 -5- 3( 5 WEJ) -6- Right Soft (E61)
    public static final byte KEY_UP = -1;
    public static final byte KEY_DOWN = -2;
    public static final byte KEY_LEFT = -3;
    public static final byte KEY_RIGHT = -4;
    public static final byte KEY_OK = -5;
    public static final byte KEY_LEFTPAD = -6;
    public static final byte KEY_RIGHTPAD = -7;
    /**
     * Chosen in the constructor from the exact screen height.
     */
    public static byte deviceID;
    public static final byte DEVICE_NOKIAS60 = 0;
    public static final byte DEVICE_SEK700 = 1;
    public static final byte DEVICE_MOTOV300 = 2;
    // 游戏版面大小
    public static int gameWidth = 176;
    public static int gameHeight = 208;
    public static int displayWidth = 128;
    public static int displayHeight = 128;
    public static int mainMenuOffY = 0;
    public static int ListOffY = 0;
    public static int SetUpMenu_OffX = 0;
    public static int menuList_OffX = 0;
    public static int v300MainList_OffY = 0;
    public static int Img_TransValue = 0xffffffff;
    public static int arrowDownImg_OffX = 0;
    public static int TuItemOffY = 0;
    public static int alphaValue = 0xffffff;
    public static String maskStr = "/mask";
    public static boolean isDrawLight = true;
    public static boolean isReserver = false;
    public static final byte TOP_LEFT = Graphics.LEFT | Graphics.TOP;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // 随机数对象
    public static Random rnd = new Random();
    Command okCommand = new Command("确定", Command.OK, 0);
    Command backCommand = new Command("返回", Command.BACK, 0);
    public static SoundThread chopSound;
    public static SoundThread raiseSound;
    public static SoundThread sweepSound;
    public static SoundThread deadSound;
    /**
     * 游戏背景音乐
     */
    public static SoundThread bgSound;
    public static SoundThread leapchopSound;

    public static void drawImage(Graphics g, Image i, int x, int y)
    {
        if (i != null)
        {
            g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 设置全屏，并按屏幕高度确定机型及各项界面偏移参数
     */
    public XCanvas()
    {
        // Full-screen mode is set first so the size read next covers the whole display.
        this.setFullScreenMode(true);
        // 得到游戏页面的宽度
        gameWidth = getWidth();
        // 得到游戏页面的高度
        gameHeight = getHeight();
        System.out.println("999999999999999999999999999===" + gameHeight);
        if (gameHeight < 208)
        {
            gameHeight = 208;
        }
        //自动确认手机Platform
        deviceID = DEVICE_NOKIAS60;
        // A raw height of exactly 204 selects the third profile and 220 the second; any other
        // height keeps the first.
        if (this.getHeight() == 204)
        {
            deviceID = DEVICE_MOTOV300;
        }
        if (this.getHeight() == 220)
        {
            deviceID = DEVICE_SEK700;
        }
        // Every branch overwrites gameHeight, so it ends as 224 for a 220-high screen and 208
        // otherwise, whatever the real height.
        switch (deviceID)
        {
            case DEVICE_SEK700:
                {
                    gameHeight = 224;
                    mainMenuOffY = 4;
                    ListOffY = 4;
                    SetUpMenu_OffX = 12;
                    menuList_OffX = 23;
                    TuItemOffY = -4;
                }
                break;
            case DEVICE_NOKIAS60:
                {
                    gameHeight = 208;
                    menuList_OffX = 15;
                }
                break;
            case DEVICE_MOTOV300:
                {
                    gameHeight = 208;
                    mainMenuOffY = 4;
                    v300MainList_OffY = 4;
                    ListOffY = 3;
                    SetUpMenu_OffX = 20;
                    menuList_OffX = 13;
                    Img_TransValue = 0xfff8f8f8;
                    arrowDownImg_OffX = -50;
                    isReserver = true;
                }
                break;
        }
    }

    public void paint(Graphics g)
    {
    }

    public static int transKey(int keyCode)
    {
        // Only on the 204-high profile is the code made positive and looked up in TRANSKEY_MAP1,
        // so -6 and 6 both return KEY_DOWN; unmatched codes fall through. On that profile -11
        // arrives below as 11 and is returned unchanged.
        if (deviceID == DEVICE_MOTOV300)
        {//轨迹球
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < TRANSKEY_MAP1.length; i++)
            {
                if (keyCode == TRANSKEY_MAP1[i])
                    return TRANSKEY_MAP2[i];
            }
        }
        // On the other profiles the back key acts as the right soft key.
        if (keyCode == KEY_BACK)
        {
            return KEY_RIGHTPAD;
        }
        return keyCode;
    }

    /**
     * 声音初始化
     */
    public void initSound()
    {
        if (Game.soPack == null)
        {
            // The pack must be open before the constructors below, which read from it.
            Game.soPack = new Pack("/au.pak", true);
        }
        chopSound = new SoundThread("/chop.wav", SoundThread.WAVE);
        raiseSound = new SoundThread("/raise.wav", SoundThread.WAVE);
        sweepSound = new SoundThread("/sweep.wav", SoundThread.WAVE);
        leapchopSound = new SoundThread("/leapchop.wav", SoundThread.WAVE);
        bgSound = new SoundThread("/bg.mid", SoundThread.MIDI);
        if (Game.soPack != null)
        {
            // Dropping the pack after loading frees its memory; a SoundThread built later finds no
            // pack and gets a null player.
            Game.soPack = null;
            System.gc();
        }

    }

    /**
     * 关闭所有音效
     */
    public void killAllSound()
    {
        // Needs initSound to have run, since deallocate is called on each field before the null
        // checks.
        chopSound.deallocate();
        raiseSound.deallocate();
        sweepSound.deallocate();
        leapchopSound.deallocate();
        bgSound.deallocate();

        if (chopSound != null)
        {
            chopSound = null;
        }
        if (raiseSound != null)
        {
            raiseSound = null;
        }
        if (sweepSound != null)
        {
            sweepSound = null;
        }
        if (leapchopSound != null)
        {
            leapchopSound = null;
        }
        if (bgSound != null)
        {
            bgSound = null;
        }
        System.gc();

    }

    /**
     * 停止所有音效
     */
    public void stopAllSound()
    {
        // Each player is stopped and rewound but kept, so it can be started again.
        if (chopSound != null)
        {
            chopSound.stopSound();
        }
        if (raiseSound != null)
        {
            raiseSound.stopSound();
        }
        if (sweepSound != null)
        {
            sweepSound.stopSound();
        }
        if (leapchopSound != null)
        {
            leapchopSound.stopSound();
        }
        if (bgSound != null)
        {
            bgSound.stopSound();
        }
    }

    public static void drawAlphaRect(Graphics g, int rgb, int dx, int dy, int dw, int dh)
    {
        // Uses dw*dh ints, so memory grows with the area: a 10 by 10 rectangle takes 100.
        int point[] = new int[dw * dh];

        for (int i = 0; i < dw * dh; i++)
        {
            point[i] = rgb;
        }
        // With processAlpha true the top byte of rgb is alpha, so 0x80000000 draws
        // half-transparent black.
        g.drawRGB(point, 0, dw, dx, dy, dw, dh, true);

    }
}
