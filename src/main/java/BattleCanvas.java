/*
 * Runs a tile-map action game on one canvas. A background thread (run) does four things each
 * frame: it runs one line of a text script, steps the logic of the current `state`, repaints, and
 * then waits out frameDelay ms. The static `state` byte selects what run, keyPressed and paint do.
 * Menus are Menu objects whose choices come back through onMenuAction. Map data is a decompressed
 * byte array with a 4-byte header and two bytes per tile. Actors share the `sprites` Vector with
 * the hero at index 0. Settings bytes persist in record store "SG1" and the save game in "S1", and
 * SMS billing messages are sent for a health purchase, a revive and the next level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class BattleCanvas extends MainCanvas
implements Runnable, CommandListener
{
	static final String SEPARATOR = ":";

    /**
     * Entry 0 is the long intro text and entry 1 the credits text. The info menu's first and third
     * entries show them after wrapText breaks them to the screen width.
     */
    static final String[] strings = 
    {
    	"\n       战国无双-\n兵临城下\n\n      烽火连天，狼烟飘荡，动乱的战国时代，正是英杰辈出的时代。众多的招式、夺目的必杀技，让你感受的驰骋的乐趣，完善的道具、曲折的剧情，令你尽融其中。《战国无双-兵临城下》，再次回到广袤的战场，是否可以解救齐的灭国危难，尽在你的指掌之间。\n\n",//0
	    "\n       战国无双-\n兵临城下\n\n版本号：1.0.0\n\n公司全称\n 示例工作室\n 公司简称 示例\n\n 业务负责人\n 张三\n 联系电话\n 000-00000000\n10000000000\nbusiness@mail.example\n\n 客服联系人:李四\n座机:000-00000000\n手机:10000000001\nE-MAIL:support@mail.example\n",//1
    };

    /**
     * Control instructions, shown as a scrolling text view from both the pause menu and the info
     * menu.
     */
    static final String[] strings_help = 
    {
        "\n      战国无双-\n兵临城下\n\n       - 操作说明 -\n单击5键：砍杀\n3键：挑杀\n双击5键：砍杀+扫杀\n按住5键：聚气\n#键：必杀技\n方向键：4方向行走\n左软键：系统菜单\n\n",
    };
    
    /**
     * Five control tips drawn along the bottom during play while flag byte 2 is on; paint shows
     * each for about 50 frames by dividing tipTimer by 50.
     */
    static final String[] text = {
	    "单击5键：普通砍杀",
	    "3键：挑杀",
	    "双击5键：扫杀",
	    "按住5键：聚气",
    	"单击#键：必杀技"
    };

    /**
     * Skill names indexed by levelTier / 50 - 1, so levelTier 50–99 names the first, 100–149 the
     * second and 150 the third.
     */
    static final String[] skill = {
    	"风雷破",
    	"落日斩",
     	"鬼神斩"
    };
    
    /**
     * Main-menu labels; keyPressed acts on the selected index 0 to 3 in this order, so reordering
     * the array changes which action runs.
     */
    static final String HP_0[] = {
    		"开始游戏", "帮助信息", "游戏设置", "退出游戏"
    };
    
    /**
     * Labels of the start submenu; onMenuAction treats index 0 as a new game and index 1 as
     * loading the save.
     */
    static final String HP_1[] = {
    		"新的游戏", "继续游戏"
    };
    
    /**
     * Suffixes appended by updateMenuLabels: index 0 when a flag byte is nonzero, index 1 when it
     * is 0.
     */
    static final String HP_2[] = {
    		"开", "关"
    };
    
    /**
     * Pause-menu labels, handled by index in onMenuAction.
     */
    static final String HP_3[] = {
    		"返回游戏", "操作说明", "游戏设置", "保存退出"
    };
    
    static final String HP_4[] = {
    		"游戏信息", "操作说明", "游戏关于"
    };
    
    /**
     * Setting prefixes whose order matches spareData1 bytes 0, 1 and 2.
     */
    static final String HP_5[] = {
    		"音乐音效：", "必杀提示：", "帮助提示："
    };
    
    static final String HP_6 = "正在保存数据...";
    
    /**
     * Shop labels shown by the 9 key; a select key in that menu sends the billing message.
     */
    static final String HP_7[] = {
    		"点击加血", "发送短信", "增加血量", "每条2元"
    };
    
    static final String HP_8 = "按9键买血";

    
    public static int temp3[] = new int[3];
    public static int currentItem;
    String temp0[] = new String[5];
    String temp1[] = new String[5];
	
	static final byte BYTE_0 = 0;
	static final byte BYTE_1 = 1;
	static final byte BYTE_2 = 2;
	static final byte BYTE_3 = 3;
	static final byte BYTE_4 = 4;
	static final byte BYTE_5 = 5;
	static final byte BYTE_6 = 6;
	static final byte BYTE_7 = 7;
	static final byte BYTE_8 = 8;
	static final byte BYTE_9 = 9;
	static final byte CODE_1 = 1;
	static final byte CODE_5 = 5;
	static final byte CODE_7 = 7;
	static final byte CODE_4 = 4;
	static final byte CODE_6 = 6;
	static final byte CODE_9 = 9;
	/**
	 * State restored when a message box or help text closes; showMessage and showTimedMessage set
	 * it to the state active when they opened.
	 */
	byte returnState;
	byte spareData3;
	static byte savedState;
	/**
	 * Current screen. run, keyPressed and paint each switch on it using the literal numbers of the
	 * STATE_ constants below. The value -1 stops run from repainting while the application exits.
	 */
	static byte state;
	static final byte STATE_INIT = 100;
	static final byte STATE_TITLE = 101;
	static final byte STATE_INFO_TEXT = 102;
	static final byte STATE_HELP_TEXT = 103;
	static final byte STATE_MAIN_MENU = 104;
	static final byte STATE_99 = 99;
	static final byte STATE_PLAY = 11;
	static final byte STATE_WAIT_KEY = 12;
	static final byte STATE_LOADING = 13;
	static final byte STATE_MESSAGE = 14;
	static final byte STATE_PAUSE_MENU = 18;
	static final byte STATE_39 = 39;
	static final byte STATE_INFO_MENU = 41;
	static final byte STATE_OVERLAY = 42;
	static final byte STATE_REDRAW = 43;
	static final byte STATE_SETTINGS = 48;
	static final byte STATE_PAUSE_SETTINGS = 49;
	static final byte STATE_NEW_GAME_MENU = 51;
	static final byte STATE_SHOP = 53;
	/**
	 * Held-key flags set by keyPressed during play and read once per frame by handleInput; any key
	 * release clears all of them.
	 */
	public static boolean upKeyHeld, downKeyHeld, leftKeyHeld, rightKeyHeld, inputLocked, starKeyHeld, magicKeyHeld, chargeKeyHeld;
	/**
	 * Frames the 5 key has been held during play; run puts the hero into state 4 once it reaches
	 * 10, and keyReleased resets it.
	 */
	public int chargeTime = 0;
	/**
	 * Destination number for every billing message sent by payAndRevive and commandAction.
	 */
	String smsNumber = "<SMS_SERVICE_NUMBER>";
	/**
	 * Message prefixes, each extended with the first four bytes of the /sms.txt resource as read
	 * by readResourceHeader; an unreadable resource adds nothing.
	 */
	public String billingCode = "<BILLING_CODE_1>" + readResourceHeader("/sms.txt");
	public String reviveBillingCode = "<BILLING_CODE_2>" + readResourceHeader("/sms.txt");
	Form gameOverForm;
	Form spareForm1;
	Form spareForm2;
	Form nextLevelForm;
	Form spareForm3;
	Command exitCommand;
	Command confirmCommand;
	private boolean nextLevelPending = false;
	/**
	 * Uses of the star-key refill; keyPressed allows it while the count is at most 5, so six
	 * refills per run of the program.
	 */
	public static int cheatCount = 0;
	/**
	 * Facing codes. collides and animateSprite add moveSpeed to y for 1, subtract it for 3, add to
	 * x for 4 and subtract for 2.
	 */
	static final byte UP = 3;
	static final byte DOWN = 1;
	static final byte LEFT = 2;
	static final byte RIGHT = 4;
	static final byte DIR_5 = 5;
	static final byte DIR_6 = 6;
	static final byte DIR_7 = 7;
	static final byte DIR_8 = 8;
    static final int COLOR_RED = 0xFF0000;
    static final int COLOR_BORDER = 12933414;
    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_YELLOW = 0xFFFF00;
    static final int COLOR_GRAY = 0x727272;
    static final int COLOR_BLACK = 0x000000;
    static final int COLOR_DARK = 0x222222;
    static final int COLOR_BLUE = 255;
    public static final int ROT_90 = 90;
    public static final int ROT_180 = 180;
    public static final int ROT_270 = 270;
    public static final int TRANS_8192 = 8192;
    public static final int TRANS_16384 = 16384;
	private Thread gameThread;
	/**
	 * Milliseconds per frame in run's loop; vibrate also scales by it, so 80 gives a 400 ms buzz.
	 */
	public static int frameDelay;
	static ResourcePack mainPack;
	static ResourcePack commonPack;
	static ResourcePack soundPack;
	static ResourcePack mapPack;
	String blankText = " ";
	static Image loadingImage;
	static Image menuBackground;
	static Image adBanner;
	/**
	 * Nine 8x8 pieces of the panel frame used by drawPanel. Pieces 0, 2, 6 and 8 are the corners,
	 * 1 and 7 are tiled along top and bottom, and 3 and 5 down the sides.
	 */
	static Image[] borderTiles;
	static Image splashImage;
	static Image spareImageA;
	static Image spareImageB;
	/**
	 * A 3x3-tile block filled with the base tile; paint stamps it every third row and column, so
	 * the floor needs one draw per nine tiles.
	 */
	static Image mapBuffer;
	static Image lightImage;
	static Image glareImage;
	static Image plateImage;
	static Image fireImage;
	static Image stoneImage;
	static Image[] stoneFrames;
	public static Image starImage;
	public static Image mpballImage;
	public static Image[] mpballFrames;
	public static Image hpBarImage;
	public static Image arrowImage;
	public static Image[] arrowFrames;
	public static Image[] fireFrames;
	public static Image estarImage;
	public static Image efireImage;
	public static Image[] emoonFrames;
	static Image menuOverlay;
	int menuSelection;
	int textState;
	int blinkTick;
	String spareText;
	/**
	 * Persisted settings, stored as record 1 of "SG1". Byte 0 is music, byte 1 the skill-name tip,
	 * byte 2 the control tip, and byte 3 is set to 1 once a game has been saved. Every change goes
	 * through saveFlags.
	 */
	public static byte[] spareData1 = new byte[4];
	/**
	 * Colour parts of drawPanel's translucent fill; with alpha 96 and black channels the packed
	 * value is 0x60000000.
	 */
	public static int panelAlpha = 96;
	public static int panelRed = 0;
	public static int panelGreen = 0;
	public static int panelBlue = 0;
	public static int colorValue;
	/**
	 * Effect sizes and speeds. The arrays below take their lengths from these counts when the
	 * class is initialised, so later changes to the counts do not resize them.
	 */
	public static int sparkleCount = 10;
	public static int batCount = 3;
	public static int batSpeed = 6;
	public static int arrowCount = 20;
	public static int arrowSpeed = 4;
	/**
	 * State of the three screen effects started by script commands m, n and o. Sparkle positions
	 * are tile coordinates; bat and arrow positions are map pixels.
	 */
	static boolean hasSparkles = false;
	static int[] sparkleX = new int[sparkleCount];
	static int[] sparkleY = new int[sparkleCount];
	static int sparkleTimer = 0;
	static boolean hasBats = false;
	static int[] batX = new int[batCount];
	static int[] batY = new int[batCount];
	static int batTimer = 0;
	static boolean hasArrows = false;
	static int[] arrowX = new int[arrowCount];
	static int[] arrowY = new int[arrowCount];
	static boolean[] arrowAlive = new boolean[arrowCount];
	static int arrowTimer = 0;
	int tipTimer = 0;
	boolean skillNameShown = false;
	int skillNameTimer = 0;
	String mapPath;
	/**
	 * Decompressed map. Bytes 0–3 hold columns, rows, tile width and tile height. Then come two
	 * bytes per tile (one per layer) in row-major order, then the warp table, then the base tile
	 * id. A negative tile byte marks the tile as blocking.
	 */
	byte[] mapData;
	public static byte[] spriteData;
	public static byte separatorByte = 0x2c;
	Image[] tileImages;
	static Actor hero;
	/**
	 * All actors; loadMap puts the hero at index 0, and the loops that start at 1 rely on that to
	 * skip it.
	 */
	static Vector sprites = new Vector();
	/**
	 * SparkEffect objects updated by run and drawn by paint; a finished one is removed, and that
	 * releases its owner.
	 */
	static Vector effects = new Vector();
	/**
	 * Bytes per tile in mapData.
	 */
	byte layerCount = 2;
	/**
	 * Map offset in pixels, 0 or negative; screen position = map position + camera.
	 */
	int cameraX;
	int cameraY;
	String currentMapName;
	String[] warpNames;
	int[] warpIds;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	int colsOnScreen;
	int rowsOnScreen;
	static byte cacheCount;
	/**
	 * Fixed slot count of the image cache; cacheCount is the next free slot, and clearImageCache
	 * resets it.
	 */
	static byte IMAGE_CACHE_SIZE = 20;
	static String[] cacheNames = new String[IMAGE_CACHE_SIZE];
	static Image[] cacheImages = new Image[IMAGE_CACHE_SIZE];
	byte savedFacingUnused;
	/**
	 * Team value of the actor met in the last contact. indexOfSprite matches on team, so this also
	 * serves as a sprite id. removeSprite sets it to -1.
	 */
	int targetTeam;
	/**
	 * Results of the most recent collides call, read by updateSprite and tryStep straight after
	 * the call.
	 */
	int lastCheckedTile;
	boolean blockedByTile;
	boolean blockedByActor;
	int mapReadPos;
	/**
	 * Frames since startLoading last reset it; during STATE_INIT, run loads resources at counts 1,
	 * 10, 20 and 30.
	 */
	int stepCounter;
	int shotCounter;
	int holdTicks;
	/**
	 * Pack name last passed to loadLevel. startScene copies it to heroName, which saveGame writes
	 * so a continued game can reopen the pack.
	 */
	String pendingMapName = null;
	/**
	 * Tile index the hero stood on last frame; a warp script starts only when this changes, so
	 * standing still on a warp tile does not rerun it.
	 */
	int lastTileIndex;
	static String currentMap;
	boolean spareFlag;
	String heroName;
	String statusText = new String(" ");
	int nextSpriteId;
	/**
	 * Filled by loadGame. afterLoad copies the saved camera and hero values back once the level
	 * has been rebuilt, because loadMap resets them.
	 */
	boolean pendingRestore;
	int levelAtStart;
	int savedCameraX;
	int savedCameraY;
	int savedHeroX;
	int savedHeroY;
	int savedScreenX;
	int savedScreenY;
	byte savedFacing;
	int spareValue;
	int slotCount = 5;
	/**
	 * Queue of spawn requests recorded by spawnEnemies; it takes at most slotCount - 1 entries.
	 */
	int[] spawnKinds = new int[slotCount];
	int[] spawnCounts = new int[slotCount];
	int spawnQueueSize;
	int spareOffset;
	int baseTileId;
	public static boolean dialogActive;
	boolean spareEnabled = true;
	boolean spareToggle = false;
	int runTicks = 0;
	int spareWidth;
	int spareHeight;
	/**
	 * Checkpoint data for script command g and for afterLoad: the checkpoint's pack and script,
	 * the hero tile, and sceneCmd. In sceneCmd, -1 means none and 0 means a checkpoint is stored.
	 * Values 1 and 2 are the steps after going back through /start.s, and 3 is a pending scroll to
	 * the stored tile.
	 */
	String talkSceneSaved = " ";
	String talkSceneName = " ";
	int sceneTileX;
	int sceneTileY;
	int sceneCmd = -1;
	String spareName = "";
	int holdFrames;
	int spareStep = 2;
	static final int SPARE_LIMIT = 30;
	int savedExtra;
	boolean spareActive = true;
	int spareIndex;
	int spareTotal;
	int spareAmount;
	/**
	 * Counts 5-key taps that land within 550 ms of the previous one; see keyPressed.
	 */
	int doubleTapCount;
	long lastTapTime;
	Menu pauseMenu;
	Menu messageBox;
	Menu infoMenu;
	Menu helpMenu;
	Menu textMenu;
	Menu mainMenu;
	Menu settingsMenu;
	Menu extraMenu;
	Menu continueMenu;
	Menu shopMenu;
	public static final byte MENU_KIND_3 = 3;
	public static final byte MENU_KIND_4 = 4;
	public static final byte MENU_KIND_5 = 5;
	static String[] spareNames;
	String spareLabel;
	int spareInt2;
	/**
	 * Display time of the current message and time shown so far, both in milliseconds; run adds
	 * frameDelay each frame.
	 */
	int messageDuration;
	int messageElapsed;
	static String[] messageLines;
	static String[] spareLines;
	boolean sceneReady = true;
	String loadingName;
	String spareStatus = " ";
	/**
	 * Next script line to run; stepScript advances it, and paint uses it for the loading
	 * percentage.
	 */
	private static int scriptLineIndex;
	public int totalScriptLines;
	private static Vector scriptLines;
	/**
	 * Script variables created by 7 lines, in creation order. saveGame writes only their values,
	 * so loadGame needs var.s to create the same variables in the same order.
	 */
	public static Vector variables;
	/**
	 * Script runner mode. Mode 3 lets stepScript run one line per call, 4 pauses it while other
	 * work is under way, and 5 means the script has ended.
	 */
	public static int gameMode;
	String scriptName;
	public boolean mapInitialized = true;
	public int spareCounterB;
	public int spareCounterC;
	

	/**
	 * Loads the settings, sound, and menu and effect images, then starts the game thread in
	 * STATE_INIT so run can finish loading in steps.
	 */
	public BattleCanvas()
	{
		System.out.println("===<BILLING_CODE_3>====" + readResourceHeader("/sms.txt"));
		try
		{
			// A fresh install has no record yet, so defaults are written: music and both tips on,
			// no save.
			RecordStore recordstore = RecordStore.openRecordStore("SG1", true);
			if(recordstore.getNumRecords() > 0)
				spareData1 = recordstore.getRecord(1);
			else
			{
				spareData1[2] = spareData1[1] = spareData1[0] = 1;
				spareData1[3] = 0;
				recordstore.addRecord(spareData1, 0, spareData1.length);
			}
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
		soundPack = new ResourcePack("/au.pak", true);
		// The sound pack is dropped as soon as the SoundPlayer exists; only the player is kept.
		sound = new SoundPlayer("/bg.mid", "audio/midi");
		soundPack = null;
		mapPack = new ResourcePack("/ma.pak", true);
		mainPack = new ResourcePack("/oe.pak", true);
		lightImage = mainPack.loadRawImage("/lt.png");
		glareImage = mainPack.loadRawImage("/glare.png");
		plateImage = mainPack.loadRawImage("/pl.png");
		menuBackground = mainPack.loadRawImage("/m.png");
		starImage = mainPack.loadRawImage("/star.png");
		menuOverlay = mainPack.loadRawImage("/mbg.png");
	    adBanner = mainPack.loadRawImage("/ad.png");
	    borderTiles = splitImage(mainPack.loadRawImage("/r.png"), 8, 8, -1);
	    estarImage = mainPack.loadRawImage("/estar.png"); 
	    efireImage = mainPack.loadRawImage("/efire.png");
		// Three more frames are cut from the first frame's 29x14 region with Sprite transform
		// codes 5, 3 and 6 (rotations by 90, 180 and 270 degrees).
		emoonFrames = new Image[4];
		emoonFrames[0] = mainPack.loadRawImage("/emoon.png");
		emoonFrames[1] = Image.createImage(emoonFrames[0], 0, 0, 29, 14, 5);
		emoonFrames[2] = Image.createImage(emoonFrames[0], 0, 0, 29, 14, 3);
		emoonFrames[3] = Image.createImage(emoonFrames[0], 0, 0, 29, 14, 6);
		state = STATE_INIT;
		frameDelay = 80;
		// The thread is started once, and run loops for the life of the program.
		if(gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Stores the music flag, starts or stops background music at once, and persists all four flag
	 * bytes.
	 */
	public void setMusicOn(boolean flag)
	{
		if(flag)
		{
			spareData1[0] = 1;
			sound.playInBackground(true);
		} else
		{
			spareData1[0] = 0;
			sound.stopAndRewind();
		}
		saveFlags();
	}

	public void setMagicTipOn(boolean flag)
	{
		if(flag)
			spareData1[1] = 1;
		else
			spareData1[1] = 0;
		saveFlags();
	}

	public void setHelpTipOn(boolean flag)
	{
		if(flag)
			spareData1[2] = 1;
		else
			spareData1[2] = 0;
		saveFlags();
	}

	/**
	 * Overwrites record 1 of "SG1" with all four flag bytes; the constructor creates that record,
	 * and failures are ignored.
	 */
	private void saveFlags()
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("SG1", true);
			recordstore.setRecord(1, spareData1, 0, spareData1.length);
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
	}

	/**
	 * Vibrates for five frames, 400 ms at the default frame delay, and only when screenLayout is
	 * nonzero.
	 */
	public static void vibrate()
	{
		try
		{
			if(screenLayout != 0)
				GameMidlet.display.vibrate(5 * frameDelay);
		}
		catch(Exception exception) { }
	}

	/**
	 * Replaces every "RLS" record whose first space-separated field equals s1 with the string s,
	 * keeping its record id.
	 */
	public void renameSave(String s, String s1)
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			if(recordstore.getNumRecords() > 0)
			{
				int j = recordstore.getNumRecords();
				String as[] = new String[j];
				for(int k = 0; k < j; k++)
				{
					byte abyte0[] = recordstore.getRecord(k + 1);
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
					DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
					as[k] = datainputstream.readUTF();
					datainputstream.close();
					bytearrayinputstream.close();
				}

				for(int l = 0; l < as.length; l++)
					if(getField(as[l], 1, " ").equals(s1))
					{
						ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
						DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
						dataoutputstream.writeUTF(s);
						byte abyte1[] = bytearrayoutputstream.toByteArray();
						recordstore.setRecord(l + 1, abyte1, 0, abyte1.length);
						dataoutputstream.close();
						bytearrayoutputstream.close();
					}

			}
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
	}

	/**
	 * Writes s as one UTF record into "RLS": appended when flag is false, written over record j
	 * otherwise.
	 */
	public void saveRecord(String s, boolean flag, int j)
	{
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			dataoutputstream.writeUTF(s);
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			if(!flag)
				recordstore.addRecord(abyte0, 0, abyte0.length);
			else
				recordstore.setRecord(j, abyte0, 0, abyte0.length);
			recordstore.closeRecordStore();
			dataoutputstream.close();
			bytearrayoutputstream.close();
		}
		catch(Exception exception) { }
	}

	/**
	 * Deletes store "S" + s and rebuilds "RLS" without the entries whose first field is s. The
	 * store is deleted and refilled so that record ids run from 1 again. The copy array holds j -
	 * 1 entries.
	 */
	public void deleteSave(String s)
	{
		int j = 0;
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			if(recordstore.getNumRecords() <= 0)
			{
				recordstore.closeRecordStore();
				return;
			}
			j = recordstore.getNumRecords();
			recordstore.closeRecordStore();
			RecordStore.deleteRecordStore("S" + s);
		}
		catch(Exception exception) { }
		int k = 0;
		String as[] = new String[j - 1];
		try
		{
			RecordStore recordstore1 = RecordStore.openRecordStore("RLS", true);
			for(int l = 1; l <= j; l++)
			{
				byte abyte1[] = recordstore1.getRecord(l);
				ByteArrayInputStream bytearrayinputstream1 = new ByteArrayInputStream(abyte1);
				DataInputStream datainputstream1 = new DataInputStream(bytearrayinputstream1);
				String s2 = datainputstream1.readUTF();
				datainputstream1.close();
				bytearrayinputstream1.close();
				if(!getField(s2, 1, " ").equals(s))
				{
					as[k] = s2;
					k++;
				}
			}

			recordstore1.closeRecordStore();
			RecordStore.deleteRecordStore("RLS");
		}
		catch(Exception exception1) { }
		try
		{
			RecordStore recordstore2 = RecordStore.openRecordStore("RLS", true);
			for(int i1 = 0; i1 < j - 1; i1++)
			{
				System.out.println(i1 + "____");
				ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
				dataoutputstream1.writeUTF(as[i1]);
				byte abyte2[] = bytearrayoutputstream1.toByteArray();
				recordstore2.addRecord(abyte2, 0, abyte2.length);
				dataoutputstream1.close();
				bytearrayoutputstream1.close();
				bytearrayoutputstream1 = null;
				dataoutputstream1 = null;
			}

			recordstore2.closeRecordStore();
		}
		catch(Exception exception2) { }
	}

	/**
	 * Opening with create set first makes sure the store exists, so deleteRecordStore has
	 * something to remove.
	 */
	public void deleteStore(String s)
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore(s, true);
			recordstore.closeRecordStore();
			RecordStore.deleteRecordStore(s);
		}
		catch(Exception exception) { }
	}

	/**
	 * Returns to the title screen. The menu images are reloaded if starting a game freed them, and
	 * music follows flag byte 0.
	 */
	public void startMenu()
	{
		if(menuBackground == null || menuOverlay == null)
		{
			mainPack = new ResourcePack("/oe.pak", true);
			menuBackground = mainPack.loadRawImage("/m.png");
			menuOverlay = mainPack.loadRawImage("/mbg.png");
		}
		menuSelection = 0;
		state = STATE_TITLE;
		if(spareData1[0] == 1)
			sound.playInBackground(true);
		else
			sound.stopAndRewind();
	}

	/**
	 * Main loop of the game thread. Each frame runs one script line, then the logic of the current
	 * state, then repaints and waits until frameDelay ms have passed since the frame began.
	 */
	public void run()
	{
		while(true)
		{
			long l = System.currentTimeMillis();
			// Scripts also advance in waitLoad on another thread; stepScript is synchronized for
			// that reason.
			stepScript();
			stepCounter++;
			shotCounter++;
			runTicks++;
			switch(state)
			{
			case 11:
				// Holding 5 for 10 frames puts the hero into state 4; keyReleased resets the
				// count.
				if(chargeKeyHeld)
					chargeTime++;
				if(chargeTime >= 10)
					hero.setState((byte)4);
				handleInput();
				try
				{
					// A finished effect is removed and its owner released: the hero may fire
					// again, while any other unit gets its finished flag cleared.
					for(int i1 = 0; i1 < effects.size(); i1++)
					{
						SparkEffect sparkeffect = (SparkEffect)effects.elementAt(i1);
						if(sparkeffect.finished)
						{
							effects.removeElementAt(i1);
							System.gc();
							if(sparkeffect.unit == hero)
								hero.canSpawnBullet = true;
							else
								sparkeffect.unit.finished = false;
						} else
						{
							sparkeffect.update();
						}
					}

					// The loop starts at 1 because index 0 is the hero, which handleInput already
					// moves. Every actor's state is updated, but only on-screen ones run
					// updateSprite and the death check; a dead actor (state 7) turns once to the
					// hero's facing.
					for(int j1 = 1; j1 < sprites.size(); j1++)
					{
						Actor actor = (Actor)sprites.elementAt(j1);
						actor.updateState();
						if(isOnScreen(actor))
							if(actor.state != 7)
							{
								updateSprite(actor);
								checkDeath();
							} else
							if(!actor.deathTurned)
							{
								actor.setDirection(hero.facing);
								actor.deathTurned = true;
							}
					}
				}
				catch(Exception exception) { }
				break;

			case 14:
				// A timed message closes itself through endBattle once the added frame time
				// reaches messageDuration, e.g. 2000 ms is 25 frames at 80 ms.
				messageElapsed += frameDelay;
				messageBox.update();
				if(messageElapsed >= messageDuration)
					endBattle();
				break;

			case 43:
				repaint();
				break;

			// Start-up loading is spread over frames so the splash keeps repainting. The pack
			// opens at frame 1, HUD and arrow images load at 10, and fire and stone at 20. At 30
			// the temporary images are freed and the title starts.
			case 100:
				if(stepCounter == 1)
					commonPack = new ResourcePack("/co.pak", true);
				else
			    if(stepCounter == 10)
			    {
			    	hpBarImage = commonPack.loadRawImage("/hpB.png");
			    	mpballImage = commonPack.loadRawImage("/mpball.png");
			    	mpballFrames = splitImage(mpballImage, 27, 26, -1);
			    	arrowImage = commonPack.loadRawImage("/arrow.png");
			    	arrowFrames = splitImage(arrowImage, 16, 16, -1);
			    }
			    else if(stepCounter == 20)
			    {
			    	fireImage = commonPack.loadRawImage("/fire.png");
			    	fireFrames = splitImage(fireImage, 30, 45, -1);
			    	stoneImage = commonPack.loadRawImage("/stone.png");
			    	stoneFrames = splitImage(stoneImage, 32, 28, -1);
			    	// Only the split frames are used later, so the source strips are released.
			    	mpballImage = null;
			    	arrowImage = null;
			    	stoneImage = null;
				}else if(stepCounter == 30)
				{
					loadingImage = null;
					mapPack = null;
					System.gc();
					startMenu();
				}
				repaint();
				break;

			case 102:
				if(textState == 2 || textState == 0)
					helpMenu.update();
				repaint();
				break;

			case 103:
				if(textState == 2 || textState == 0)
					textMenu.update();
				repaint();
				break;

			default:
				break;
			}
			// State -1 is set just before exiting, so no more paints are requested.
			if(state != -1)
				refreshScreen();
			// Busy-waits with yield. A frame that runs past frameDelay starts the next one at
			// once, with no catch-up.
			while(System.currentTimeMillis() - l < (long)frameDelay)
				Thread.yield();
		}
	}

	/**
	 * Sums charWidth over each character; an empty string gives 0.
	 */
	public static int stringWidth(String s, Font font)
	{
		int j = 0;
		for(int k = 0; k < s.length(); k++)
			j += font.charWidth(s.charAt(k));

		return j;
	}

	/**
	 * Draws at the top-left anchor when the image exists; a null image is skipped.
	 */
	public static void drawImageIfPresent(Graphics g, Image image, int i, int j)
	{
		if(image != null)
			g.drawImage(image, i, j, g.TOP | g.LEFT);
	}

	/**
	 * Draws the image mirrored left to right. It swaps pixel x with pixel width-1-x in each row
	 * over the first half, rounded up, and turns bgColor pixels transparent. Example, width 25:
	 * half is 13, so pixels 0–9 go through the unrolled loop and 10–12 through the remainder loop;
	 * pixel 12 is the middle and swaps with itself.
	 */
	public static void flipImageHorizontal(Graphics graphics, Image image, int i, int j)
	{
		int k = image.getWidth();
		int l = image.getHeight();
		int i1 = 0;
		int j1 = 0;
		int k1 = 0;
		int ai[] = new int[k * l];
		int l1 = 0;
		int i2 = 0;
		image.getRGB(ai, 0, k, 0, 0, k, l);
		int i5 = k / 2;
		if(k % 2 == 1)
			i5++;
		int j2 = i5 / 10 * 10;
		for(int k2 = 0; k2 < l; k2++)
		{
			int l2 = k2 * k;
			int i3 = 0;
			// mirror the row, ten pixels per pass; background-colored pixels become transparent
			while(i3 < j2)
			{
				int i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				if(++i3 >= j2)
					break;
				i4 = ai[l2 + i3];
				if(i4 == MainCanvas.bgColor)
					i4 = 0;
				if(ai[l2 + (k - i3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - i3 - 1)] = 0;
				ai[l2 + i3] = ai[l2 + (k - i3 - 1)];
				ai[l2 + (k - i3 - 1)] = i4;
				i3++;
			}

			for(int k3 = j2; k3 < i5; k3++)
			{
				int l3 = ai[l2 + k3];
				if(l3 == MainCanvas.bgColor)
					l3 = 0;
				if(ai[l2 + (k - k3 - 1)] == MainCanvas.bgColor)
					ai[l2 + (k - k3 - 1)] = 0;
				ai[(l2 + k3)] = ai[(l2 + (k - k3 - 1))];
				ai[(l2 + (k - k3 - 1))] = l3;
			}

		}

		// Alpha is kept so the zeroed pixels draw transparent.
		Image image1 = Image.createRGBImage(ai, k, l, true);
		drawImageIfPresent(graphics, image1, i, j);
	}

	/**
	 * Maps an angle constant to a transform code (90→6, 180→3, 270→5, 8192→2, any other value→0)
	 * and draws a transformed copy at the top-left.
	 */
	public void drawRotated(Graphics graphics, Image image, int i, int j, int k)
	{
		int l = 0;
		switch(k)
		{
		case 90:
			l = 6;
			break;

		case 180:
			l = 3;
			break;

		case 270:
			l = 5;
			break;

		case 8192: 
			l = 2;
			break;
		}
		Image image1 = null;
		image1 = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), l);
		graphics.drawImage(image1, i, j, graphics.TOP | graphics.LEFT);
	}

	/**
	 * Draws the i1-by-j1 part of image starting at (k, l) at screen position (i, j), by offsetting
	 * the image and clipping; the clip is reset to the full screen afterwards.
	 */
	public static void drawClipped(Graphics graphics, Image image, int i, int j, int k, int l, int i1, int j1)
	{
		graphics.setClip(i, j, i1, j1);
		graphics.drawImage(image, i - k, j - l, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws s four times in colour k, offset one pixel up, down, left and right, then once in
	 * colour l on top, giving an outline; both anchors are top-left.
	 */
	public static void drawOutlinedString(Graphics graphics, String s, int i, int j, int k, int l)
	{
		graphics.setColor(k);
		graphics.drawString(s, i - 1, j, 20);
		graphics.drawString(s, i + 1, j, 20);
		graphics.drawString(s, i, j - 1, 20);
		graphics.drawString(s, i, j + 1, 20);
		graphics.setColor(l);
		graphics.drawString(s, i, j, 4 | 0x10);
	}

	/**
	 * splitImageTinted with tinting off.
	 */
	public static Image[] splitImage(Image image, int i, int j, int k)
	{
		return splitImageTinted(image, i, j, k, false);
	}

	/**
	 * Returns a copy of the k-by-l region at (i, j) that supports transparency, with bgColor
	 * pixels made transparent.
	 */
	public static Image cropImage(Image image, int i, int j, int k, int l)
	{
		Image image1 = Image.createImage(k, l);
		image1.getGraphics().drawImage(image, i * -1, j * -1, 20);
		byte abyte0[] = null;
		System.gc();
		int ai[] = new int[k * l];
		image1.getRGB(ai, 0, k, 0, 0, k, l);
		abyte0 = null;
		System.gc();
		// Ten pixels per pass: the for step adds one and the body nine more. The loop after it
		// handles the last length % 10 pixels.
		for(int j1 = 0; j1 < ai.length / 10 * 10; j1++)
		{
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
			j1++;
			ai[j1] = ai[j1] != MainCanvas.bgColor ? ai[j1] : 0;
		}

		for(int k1 = ai.length / 10 * 10; k1 < ai.length; k1++)
			ai[k1] = ai[k1] != MainCanvas.bgColor ? ai[k1] : 0;

		image1 = Image.createRGBImage(ai, k, l, true);
		return image1;
	}

	/**
	 * Splits image row by row into i-by-j frames, turning bgColor pixels transparent; with flag
	 * true the other pixels are darkened by tintColor at level 120. The frame count is (width / i)
	 * * (height / j), and edge pixels that don't fill a frame are dropped.
	 */
	public static Image[] splitImageTinted(Image image, int i, int j, int k, boolean flag)
	{
		int l = 0;
		int ai[] = null;
		int j1 = 120;
		int k1 = 0;
		int l1 = image.getWidth();
		int i2 = image.getHeight();
		int j2 = (l1 / i) * (i2 / j);
		Image aimage[] = new Image[j2];
		ai = new int[i * j];
		Image image1 = Image.createImage(i, j);
		Graphics graphics = image1.getGraphics();
		graphics.setColor(0xffffff);
		for(int i3 = 0; i3 < j2; i3++)
		{
			// l is a running negative offset. Frame n draws the source at x = l % width and y = (l
			// / width) * j, with Java's division rounding toward zero. Example, 60x40 image and
			// 30x20 frames: l = 0, -30, -60, -90 gives offsets (0,0), (-30,0), (0,-20), (-30,-20),
			// i.e. the four frames in row order.
			int j3 = l % l1;
			int k3 = (l / l1) * j;
			// The scratch image is cleared to white before each frame so pixels from the previous
			// frame don't show through.
			graphics.fillRect(0, 0, i, j);
			graphics.drawImage(image, j3, k3, 20);
			image1.getRGB(ai, 0, i, 0, 0, i, j);
			j1 = 120;
			k1 = 0;
			for(int i4 = 0; i4 < ai.length / 10; i4++)
			{
				k1 = i4 * 10;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
				if(ai[k1] == MainCanvas.bgColor)
					ai[k1] = 0;
				else
				if(flag)
					ai[k1] = tintColor(ai[k1], j1);
				k1++;
			}

			for(int l2 = ai.length / 10 * 10; l2 < ai.length; l2++)
				if(ai[l2] == MainCanvas.bgColor)
					ai[l2] = 0;
				else
				if(flag)
					ai[l2] = tintColor(ai[l2], j1);

			aimage[i3] = Image.createRGBImage(ai, i, j, true);
			l -= i;
		}

		image1 = null;
		System.gc();
		return aimage;
	}

	/**
	 * Scales each colour channel by j / 255 and returns the colour fully opaque. Example, 0xFF8040
	 * with j = 120: red 255→120, green 128→60, blue 64→30, giving 0xFF783C1E.
	 */
	public static int tintColor(int i, int j)
	{
		int k = 0;
		int l = 0;
		int i1 = 0;
		int j1 = 0;
		j1 = i;
		k = 0;
		l = 0;
		i1 = 0;
		k = ((j1 >> 16) & 0xff) * j + k * (255 - j);
		k /= 255;
		l = ((j1 >> 8) & 0xff) * j + l * (255 - j);
		l /= 255;
		i1 = (j1 & 0xff) * j + i1 * (255 - j);
		i1 /= 255;
		j1 = 0xff << 24 | k << 16 | l << 8 | i1;
		return j1;
	}

	/**
	 * Breaks s into lines no wider than i pixels in smallFont. A newline ends a line and is
	 * dropped. When the running width reaches i, the line ends before that character, which then
	 * starts the next line. A newline is appended first so the final partial line is emitted.
	 */
	public static String[] wrapText(String s, int i)
	{
		int j = 0;
		int k = 0;
		int l = 0;
		int i1 = 0;
		Vector vector = new Vector();
		s = new StringBuffer().append(s).append('\n').toString();
		for(int j1 = 0; j1 < s.length(); j1++)
		{
			l += smallFont.charWidth(s.charAt(j1));
			if(l >= i || s.charAt(j1) == '\n')
			{
				vector.addElement(new String(s.substring(k, j1)));
				k = j1;
				if(s.charAt(j1) == '\n')
					k++;
				i1++;
				l = 0;
			}
		}

		String as[] = new String[vector.size()];
		for(int k1 = 0; k1 < vector.size(); k1++)
			as[k1] = (String)vector.elementAt(k1);

		return as;
	}

	/**
	 * Starts a game. Sprite data and script variables are loaded while the start pack is still
	 * open; then the pack is freed and the loading screen shown. With flag false, /start.s is
	 * queued; with flag true, the "S1" save is read and the lines that reopen its level are
	 * queued. run then executes the queued lines once gameMode is 3.
	 */
	public void startGame(boolean flag)
	{
		hasSparkles = false;
		sparkleTimer = 0;
		hasBats = false;
		batTimer = 0;
		hasArrows = false;
		arrowTimer = 0;
		tipTimer = 0;
		skillNameShown = false;
		skillNameTimer = 0;
		spriteData = mainPack.readDecompressed("/x.spr");
		initData();
		mainPack = null;
		System.gc();
		startLoading("");
		hero = new Actor(0, 0, false);
		hero.controlType = 1;
		cameraY = 0;
		cameraX = 0;
		sceneCmd = -1;
		sceneTileY = -1;
		sceneTileX = -1;
		state = STATE_LOADING;
		refreshScreen();
		// Runs var.s to the end on this thread before any saved values are applied, so the
		// variable list exists for loadGame.
		waitLoad();
		if(flag)
		{
			try
			{
				RecordStore recordstore = RecordStore.openRecordStore("S1", true);
				// Without a save record the method returns with nothing queued.
				if(recordstore.getNumRecords() <= 0)
				{
					gameMode = 3;
					recordstore.closeRecordStore();
					return;
				}
				gameMode = 5;
				scriptLines.removeAllElements();
				statusText = " ";
				startLoading("");
				refreshScreen();
				loadGame(recordstore.getRecord(1));
				recordstore.closeRecordStore();
			}
			catch(Exception exception) { }
			System.gc();
			gameMode = 3;
			return;
		}
		loadScript(commonPack, "/start.s");
		gameMode = 3;
	}

	/**
	 * Reads a save written by saveGame, so fields must be read in exactly the order and widths
	 * they were written. Nothing is applied to the map here. Positions are stashed for afterLoad,
	 * and two script lines are queued: M to open the saved pack and 6 to run the saved script.
	 */
	public void loadGame(byte abyte0[])
	{
		try
		{
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			// Values are matched to variables by position, so a save may hold at most as many
			// entries as var.s created.
			int l = datainputstream.readShort();
			for(int i1 = 0; i1 < l; i1++)
			{
				Variable variable = (Variable)variables.elementAt(i1);
				variable.value = datainputstream.readInt();
			}

			cameraX = datainputstream.readShort();
			cameraY = datainputstream.readShort();
			hero.kind = datainputstream.readShort();
			hero.spawnY = datainputstream.readInt();
			hero.lifeTime = datainputstream.readInt();
			savedExtra = datainputstream.readInt();
			hero.health = datainputstream.readInt();
			hero.maxHealth = datainputstream.readInt();
			hero.levelTier = datainputstream.readInt();
			hero.holdFrames = datainputstream.readInt();
			hero.spawnTimer = datainputstream.readInt();
			hero.spawnCount = datainputstream.readInt();
			hero.posX = datainputstream.readShort();
			hero.posY = datainputstream.readShort();
			hero.screenX = datainputstream.readShort();
			hero.screenY = datainputstream.readShort();
			hero.facing = datainputstream.readByte();
			hero.moveRange = datainputstream.readInt();
			hero.speedLimit = datainputstream.readInt();
			hero.fireDelay = datainputstream.readShort();
			hero.unitCost = datainputstream.readShort();
			hero.frameCount = datainputstream.readShort();
			hero.fontCache = datainputstream.readShort();
			hero.dirty = datainputstream.readShort();
			hero.ticks = datainputstream.readShort();
			hero.hitHeight = datainputstream.readByte();
			sceneCmd = datainputstream.readByte();
			// Strings are stored as a one-byte length followed by the bytes, decoded with the
			// platform's default encoding.
			byte abyte1[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte1);
			heroName = new String(abyte1);
			byte abyte2[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte2);
			String s = new String(abyte2);
			savedCameraX = cameraX;
			savedCameraY = cameraY;
			savedHeroX = hero.posX;
			savedHeroY = hero.posY;
			savedScreenX = hero.screenX;
			savedScreenY = hero.screenY;
			savedFacing = hero.facing;
			pendingRestore = true;
			sceneTileX = datainputstream.readShort();
			sceneTileY = datainputstream.readShort();
			// sceneCmd is stored twice; this second read is the value kept.
			sceneCmd = datainputstream.readByte();
			byte abyte3[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte3);
			talkSceneSaved = new String(abyte3);
			byte abyte4[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte4);
			talkSceneName = new String(abyte4);
			// Index 0 with the list emptied by startGame makes stepScript run the M line first,
			// then the 6 line.
			scriptLineIndex = 0;
			addScriptLine(new StringBuffer().append("M").append(heroName).toString());
			addScriptLine(new StringBuffer().append("6").append(s).toString());
			datainputstream.close();
			bytearrayinputstream.close();
			bytearrayinputstream = null;
			datainputstream = null;
		}
		catch(Exception exception) { }
	}

	/**
	 * Splits a comma list read from the pack into alternating entries: even positions go into as,
	 * odd positions into as1. Every entry needs a trailing comma, and text after the last comma is
	 * ignored. Example: "a,1,b,2," gives as = {a, b} and as1 = {1, 2}.
	 */
	private void loadStringPairs(String s, int i, String as[], String as1[])
	{
		String s1 = mainPack.readString(s);
		int j = 0;
		int k = 0;
		for(int i1 = 0; i1 < s1.length(); i1++)
			if(s1.charAt(i1) == ',')
			{
				if(j % 2 == 0)
					as[j / 2] = new String(s1.substring(k, i1));
				else
					as1[j / 2] = new String(s1.substring(k, i1));
				j++;
				k = i1 + 1;
			}

	}

	/**
	 * Saves the game to record 1 of "S1" and sets the saved flag in "SG1". A hero at 0 health or
	 * below first gets 200 added, capped at maxHealth.
	 */
	public void saveGame()
	{
		if(hero.health <= 0)
			addHealth(200);
		spareData1[3] = 1;
		saveFlags();
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// The field order and widths here define the save format, and loadGame reads them back
			// in the same order; short fields keep 16 bits.
			dataoutputstream.writeShort(variables.size());
			for(int i1 = 0; i1 < variables.size(); i1++)
			{
				Variable variable = (Variable)variables.elementAt(i1);
				dataoutputstream.writeInt(variable.value);
			}

			dataoutputstream.writeShort(cameraX);
			dataoutputstream.writeShort(cameraY);
			dataoutputstream.writeShort(hero.kind);
			dataoutputstream.writeInt(hero.spawnY);
			dataoutputstream.writeInt(hero.lifeTime);
			dataoutputstream.writeInt(savedExtra);
			dataoutputstream.writeInt(hero.health);
			dataoutputstream.writeInt(hero.maxHealth);
			dataoutputstream.writeInt(hero.levelTier);
			dataoutputstream.writeInt(hero.holdFrames);
			dataoutputstream.writeInt(hero.spawnTimer);
			dataoutputstream.writeInt(hero.spawnCount);
			dataoutputstream.writeShort(hero.posX);
			dataoutputstream.writeShort(hero.posY);
			dataoutputstream.writeShort(hero.screenX);
			dataoutputstream.writeShort(hero.screenY);
			dataoutputstream.writeByte(hero.facing);
			dataoutputstream.writeInt(hero.moveRange);
			dataoutputstream.writeInt(hero.speedLimit);
			dataoutputstream.writeShort(hero.fireDelay);
			dataoutputstream.writeShort(hero.unitCost);
			dataoutputstream.writeShort(hero.frameCount);
			dataoutputstream.writeShort(hero.fontCache);
			dataoutputstream.writeShort(hero.dirty);
			dataoutputstream.writeShort(hero.ticks);
			dataoutputstream.writeByte(hero.hitHeight);
			dataoutputstream.writeByte(sceneCmd);
			dataoutputstream.writeByte(heroName.length());
			dataoutputstream.write(heroName.getBytes());
			dataoutputstream.writeByte(currentMapName.length());
			dataoutputstream.write(currentMapName.getBytes());
			dataoutputstream.writeShort(sceneTileX);
			dataoutputstream.writeShort(sceneTileY);
			dataoutputstream.writeByte(sceneCmd);
			dataoutputstream.writeByte(talkSceneSaved.length());
			dataoutputstream.write(talkSceneSaved.getBytes());
			dataoutputstream.writeByte(talkSceneName.length());
			dataoutputstream.write(talkSceneName.getBytes());
			RecordStore recordstore = RecordStore.openRecordStore("S1", true);
			// The store holds one record, replaced when present and created otherwise.
			if(recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			else
				recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			dataoutputstream.close();
			bytearrayoutputstream.close();
			bytearrayoutputstream = null;
			dataoutputstream = null;
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
	}

	/**
	 * Empties the sprite list as well as the image cache; loadMap adds the hero back afterwards.
	 */
	public static void clearImageCache()
	{
		sprites.removeAllElements();
		cacheNames = null;
		cacheImages = null;
		System.gc();
		cacheNames = new String[IMAGE_CACHE_SIZE];
		cacheImages = new Image[IMAGE_CACHE_SIZE];
		cacheCount = 0;
	}

	/**
	 * Returns the cached image named s, loading it into the next slot when absent. With flag true
	 * the lookup is skipped and a new slot is used every time.
	 */
	public static Image loadCachedImage(ResourcePack resourcepack, String s, boolean flag)
	{
		int j = -1;
		for(int k = 0; k < cacheCount; k++)
			if(s.compareTo(cacheNames[k]) == 0 && !flag)
			{
				j = k;
				break;
			}

		if(j == -1)
		{
			cacheNames[cacheCount] = s;
			cacheImages[cacheCount] = resourcepack.loadImagePalette(s, flag);
			cacheCount++;
			return cacheImages[cacheCount - 1];
		} else
		{
			return cacheImages[j];
		}
	}

	/**
	 * Opening with create set means a missing store gets created. The result is true only when the
	 * store has at least one record, and false on any error.
	 */
	private boolean hasRecord(String s)
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore(s, true);
			if(recordstore.getNumRecords() <= 0)
				return false;
		}
		catch(Exception exception)
		{
			return false;
		}
		return true;
	}

	public int parseIntField(String s)
	{
		return parseIntSafe(s);
	}

	public String intToString(int i)
	{
		return String.valueOf(i);
	}

	/**
	 * Raises holdFrames by 50 up to 150, refills health and saves.
	 */
	public void reviveHero()
	{
		hero.holdFrames += 50;
		if(hero.holdFrames >= 150)
			hero.holdFrames = 150;
		hero.health = hero.maxHealth;
		saveGame();
	}

	/**
	 * Switches to the loading state and opens pack s in place of the current one. The old pack,
	 * cache and sprites are dropped first to free memory before the new pack is read.
	 */
	public void loadLevel(String s)
	{
		state = STATE_LOADING;
		pendingMapName = s;
		clearSprites();
		clearImageCache();
		mainPack = null;
		System.gc();
		statusText = s;
		mainPack = new ResourcePack(s, true);
	}

	/**
	 * Index of the first map column in view. The camera is 0 or negative, so cameraX -50 with
	 * 16-pixel tiles gives 3. A tile width of 0, before any map loads, gives 0.
	 */
	public final int getFirstColumn()
	{
		if(tileWidth <= 0)
			return 0;
		else
			return Math.abs(cameraX) / tileWidth;
	}

	public final int getFirstRow()
	{
		if(tileHeight <= 0)
			return 0;
		else
			return Math.abs(cameraY) / tileHeight;
	}

	/**
	 * One extra column covers a tile cut by the left edge, except when the map's right edge lines
	 * up exactly with the screen's right edge.
	 */
	public final int getVisibleColumns()
	{
		if(mapCols * tileWidth + cameraX == screenWidth)
			return colsOnScreen;
		else
			return colsOnScreen + 1;
	}

	public final int getVisibleRows()
	{
		if(mapRows * tileHeight + cameraY == screenHeight)
			return rowsOnScreen;
		else
			return rowsOnScreen + 1;
	}

	/**
	 * Layer l of the tile at column j, row k.
	 */
	public final byte getTile(int j, int k, int l)
	{
		return getTileType(mapCols * k + j, l);
	}

	/**
	 * Tile j, layer k sits at mapData[j*2 + k + 4], e.g. tile 10, layer 1 is byte 25. The sign is
	 * the blocking mark and is stripped here.
	 */
	public final byte getTileType(int j, int k)
	{
		return (byte)Math.abs(mapData[j * 2 + k + 4]);
	}

	/**
	 * Reads mapData in sequence from mapReadPos, as loadMap does while parsing the header and warp
	 * table.
	 */
	public byte readByte()
	{
		byte byte0 = mapData[mapReadPos];
		mapReadPos++;
		return byte0;
	}

	public void readBytes(byte abyte0[])
	{
		for(int j = 0; j < abyte0.length; j++)
		{
			abyte0[j] = mapData[mapReadPos];
			mapReadPos++;
		}

	}

	/**
	 * Loads map s from the current pack with tile sheet s1. It resets the camera and the sprite
	 * list (hero at index 0), parses the header and warp table, splits the tile sheet and works
	 * out how many tiles fit on screen. gameMode is 4 while it runs, so the script does not
	 * advance.
	 */
	public boolean loadMap(String s, String s1)
	{
		mapPath = s1;
		if(mapPath.compareTo("/map1.png") == 0)
			showNextLevelDialog();
		gameMode = 4;
		cameraY = 0;
		cameraX = 0;
		mapInitialized = true;
		currentMapName = scriptName;
		warpNames = null;
		clearImageCache();
		nextSpriteId = 0;
		sprites.addElement(hero);
		hero.resetState();
		levelAtStart = hero.kind;
		mapReadPos = 0;
		mapData = mainPack.readDecompressed(s);
		mapCols = readByte();
		mapRows = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		// The tile bytes stay in mapData for getTileType to read later; this only moves the cursor
		// past them.
		mapReadPos += mapCols * mapRows * layerCount;
		byte byte0 = readByte();
		warpNames = new String[byte0];
		warpIds = new int[byte0];
		int i1 = 0;
		for(int k1 = 0; k1 < byte0; k1++)
		{
			// A warp entry is a big-endian 16-bit tile index, a one-byte name length, then the
			// name of the script to start when the hero steps on that tile. Bytes 0x01 0x2C give
			// tile 300.
			int i2 = readByte() << 8 | readByte() & 0xff;
			byte byte2 = readByte();
			warpIds[i1] = i2;
			String s3 = new String(mapData, mapReadPos, byte2);
			mapReadPos += byte2;
			warpNames[i1] = s3;
			i1++;
		}

		// One-based index into tileImages of the floor tile, used by buildMapBuffer, paint and the
		// spawn checks.
		baseTileId = readByte();
		loadMapImage(s1);
		currentMap = s1;
		// Rounded up below: 176 pixels with 16-pixel tiles gives 11, with 15-pixel tiles 12.
		colsOnScreen = screenWidth / tileWidth;
		rowsOnScreen = screenHeight / tileHeight;
		if(colsOnScreen * tileWidth != screenWidth)
			colsOnScreen++;
		if(rowsOnScreen * tileHeight != screenHeight)
			rowsOnScreen++;
		buildMapBuffer();
		gameMode = 3;
		return true;
	}

	/**
	 * Fills mapBuffer with a 3x3 block of the base tile; loadMapImage must have run first so
	 * tileImages is set.
	 */
	public void buildMapBuffer()
	{
		mapBuffer = Image.createImage(3 * tileWidth, 3 * tileHeight);
		Graphics graphics = mapBuffer.getGraphics();
		for(int j = 0; j < 3; j++)
			for(int k = 0; k < 3; k++)
				drawImageIfPresent(graphics, tileImages[baseTileId - 1], j * tileWidth, k * tileHeight);

	}

	/**
	 * Clears effects, lets the hero fire again and frees the tile images.
	 */
	public void clearSprites()
	{
         effects.removeAllElements();
         if(!hero.canSpawnBullet)
       	  hero.canSpawnBullet = true;  
         tileImages = null;
         System.gc();
	}

	/**
	 * Splits sheet s into tiles of the current tile size, so loadMap must have read the header
	 * first.
	 */
	public void loadMapImage(String s)
	{
		clearSprites();
		Image image = mainPack.loadRawImage(s);
		tileImages = splitImageTinted(image, tileWidth, tileHeight, -1, false);
		image = null;
		System.gc();
	}

	/**
	 * Position of the warp whose tile index is j, or -1.
	 */
	public int findTileIndex(int j)
	{
		for(int k = 0; k < warpIds.length; k++)
			if(j == warpIds[k] && warpNames[k] != null)
				return k;

		return -1;
	}

	/**
	 * Select keys: soft keys -6 and -5, and the 5 key (53).
	 */
	public static boolean isSelectKey(int j)
	{
		if(j != -6 && j != 53 && j != -5)
			return false;
		return true;
	}

	/**
	 * Handles a key press according to state. Input is ignored while inputLocked is set during
	 * loading, and key -11 is dropped.
	 */
	public void keyPressed(int j)
	{
		j = MainCanvas.mapKey(j);
		if(inputLocked)
			return;
		if(j == -11)
			return;
		switch(state)
		{
		case 11:
			switch(j)
			{
			case -7:
			{
				String as[] = new String[HP_3.length];
				for(int i = 0; i < HP_3.length; i++)
					as[i] = HP_3[i];

				// The pause menu is rebuilt from a copy of HP_3 each time it opens.
				pauseMenu = new Menu(null, as, 22, 100, HP_3.length, 1, 55 + MainCanvas.columns);
				pauseMenu.build();
				pauseMenu.reset();
				pauseMenu.setVisible(true);
				state = STATE_PAUSE_MENU;
				break;
			}

			// The 5 key sets state 1 and counts quick taps. Each accepted tap within 550 ms of the
			// previous press adds one, and a slower tap resets the count to 0. Once the count is
			// 2, the next press triggers combo state 3 instead.
			case -5: 
			case 53: 
				chargeKeyHeld = true;
				if(doubleTapCount == 2)
				{
					doubleTapCount = 0;
					hero.resetAnimation();
					hero.setState((byte)3);
				} else
				if(hero.setState((byte)1))
					if(System.currentTimeMillis() - lastTapTime < 550L)
						doubleTapCount++;
					else
						doubleTapCount = 0;
				lastTapTime = System.currentTimeMillis();
				break;

			case -4: 
				rightKeyHeld = true;
				break;

			case -3: 
				leftKeyHeld = true;
				break;

			case -2: 
				downKeyHeld = true;
				break;

			case -1: 
				upKeyHeld = true;
				break;

			case 35: 
				// The special needs the hero in state 0 and levelTier of at least 50.
				if(hero.state == 0 && hero.levelTier / 50 >= 1)
				{
					skillNameShown = true;
					hero.setState((byte)6);
				}
				magicKeyHeld = true;
				break;

			case 42: 
				// Adds 50 to levelTier, capped at holdFrames, and refills health; allowed while
				// cheatCount is at most 5.
				if(cheatCount <= 5)
				{
					hero.levelTier += 50;
					hero.health = hero.maxHealth;
					if(hero.levelTier > hero.holdFrames)
						hero.levelTier = hero.holdFrames;
					cheatCount++;
				}
				break;

			case 50:
				upKeyHeld = true;
				break;

			case 51:
				hero.setState((byte)2);
				break;

			case 52:
				leftKeyHeld = true;
				break;

			case 54:
				rightKeyHeld = true;
				break;

			case 56:
				downKeyHeld = true;
				break;

			case 57:
			{
				String as1[] = new String[HP_7.length];
				for(int j1 = 0; j1 < HP_7.length; j1++)
					as1[j1] = HP_7[j1];

				shopMenu = new Menu(null, as1, 10, 100, HP_7.length, 1, 70);
				shopMenu.build();
				shopMenu.reset();
				shopMenu.setVisible(true);
				state = STATE_SHOP;
				break;
			}

			default:
				break;
			}
			break;

		// Any key leaves the wait state and lets the script run.
		case 12:
			gameMode = 3;
			state = STATE_PLAY;
			break;

		case 14:
			if(j == -5 || j == -6 || j == -7 || j == -11)
				endBattle();
			break;

		case 18:
			pauseMenu.handleKey(j);
			if(j == -7 || j == -11)
			{
				pauseMenu = null;
				state = STATE_PLAY;
			}
			break;

		case 41:
			infoMenu.handleKey(j);
			if(j == -7 || j == -11)
			{
				infoMenu = null;
				System.gc();
				state = STATE_MAIN_MENU;
			}
			break;

		case 42:
			if(j == -7 || j == -11)
				state = STATE_PLAY;
			break;

		case 48:
			settingsMenu.handleKey(j);
			if((j == -7 || j == -11) && settingsMenu != null)
			{
				settingsMenu = null;
				System.gc();
				state = STATE_MAIN_MENU;
				mainMenu.reset();
			}
			break;

		case 49:
			settingsMenu.handleKey(j);
			if((j == -7 || j == -11) && settingsMenu != null)
			{
				settingsMenu = null;
				System.gc();
				state = STATE_PAUSE_MENU;
				pauseMenu.reset();
			}
			break;

		case 51:
			continueMenu.handleKey(j);
			if(j == -7 || j == -11)
			{
				continueMenu = null;
				System.gc();
				state = STATE_MAIN_MENU;
			}
			break;

		case 53:
			shopMenu.handleKey(j);
			// Other keys only move the selection; a select key sends the billing message through
			// payAndRevive, and the back key closes the shop.
			if(j != -5 && j != 53 && j != -6)
			{
				if(j == -7 || j == -11)
				{
					shopMenu = null;
					state = STATE_PLAY;
				}
				break;
			}
			payAndRevive();
			System.out.println("9999999999999");
			break;

		case 101:
		{
			String as4[] = new String[HP_0.length];
			for(int j2 = 0; j2 < HP_0.length; j2++)
				as4[j2] = HP_0[j2];

			// Built with the second entry preselected.
			mainMenu = new Menu(null, as4, 23, 102, HP_0.length, 1, 60);
			mainMenu.build();
			mainMenu.layoutItems();
			mainMenu.selectedIndex = 1;
			state = STATE_MAIN_MENU;
			repaint();
			break;
		}

		case 102:
			// The text views accept keys only while textState is 0 or 2; back returns to the info
			// menu or to returnState.
			if(textState == 2 || textState == 0)
			{
				helpMenu.handleKey(j);
				if(j == -7 || j == -11)
				{
					helpMenu = null;
					state = STATE_INFO_MENU;
				}
			}
			repaint();
			serviceRepaints();
			break;

		case 103:
			if(textState == 2 || textState == 0)
			{
				textMenu.handleKey(j);
				if(j == -7 || j == -11)
				{
					textMenu = null;
					state = returnState;
				}
			}
			repaint();
			serviceRepaints();
			break;

		case 104: 
			mainMenu.handleKey(j);
			// The selection is read after handleKey, so a select press acts on the row the menu
			// now shows.
			menuSelection = mainMenu.getSelection();
			switch(j)
			{
			case -11: 
			case -7: 
				state = STATE_TITLE;
				break;

			case -6: 
			case -5:
			case 53:
				switch(menuSelection)
				{
				case 0:
					continueMenu = new Menu(null, HP_1, 22, 100, HP_1.length, 1, 53 + MainCanvas.hudPad);
					continueMenu.layoutItems();
					continueMenu.build();
					continueMenu.reset();
					continueMenu.setVisible(true);
					state = STATE_NEW_GAME_MENU;
					break;

				case 1:
				{
					int l1 = HP_4.length;
					String as3[] = new String[l1];
					for(int i2 = 0; i2 < l1; i2++)
						as3[i2] = HP_4[i2];

					infoMenu = new Menu(null, as3, 22, 100, l1, 1, 53 + MainCanvas.hudPad);
					infoMenu.layoutItems();
					infoMenu.build();
					infoMenu.reset();
					infoMenu.setVisible(true);
					state = STATE_INFO_MENU;
					break;
				}

				case 2:
				{
					int l2 = HP_5.length;
					String as2[] = new String[l2];
					for(int k1 = 0; k1 < l2; k1++)
						as2[k1] = HP_5[k1];

					settingsMenu = new Menu(null, as2, 22, 100, l2, 1, 78 + MainCanvas.spacing);
					updateMenuLabels();
					settingsMenu.layoutItems();
					settingsMenu.build();
					settingsMenu.reset();
					settingsMenu.setVisible(true);
					state = STATE_SETTINGS;
					break;
				}

				// state -1 stops run from repainting before the application exits.
				case 3:
					state = -1;
					GameMidlet.exitGame();
					return;

				default:
					break;
				}
				repaint();
				serviceRepaints();
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Any release clears every held flag and the charge count, whatever the key, so the switch
	 * below only clears again per key. Releasing during state 4 resets the hero's animation.
	 */
	protected void keyReleased(int j)
	{
		j = MainCanvas.mapKey(j);
		if(hero != null)
			if(hero.state == 4)
				hero.resetAnimation();
		magicKeyHeld = false;
		rightKeyHeld = false;
		leftKeyHeld = false;
		downKeyHeld = false;
		upKeyHeld = false;
		starKeyHeld = false;
		chargeKeyHeld = false;
		chargeTime = 0;
		switch(j)
		{
		case -4:
		case 54:
			rightKeyHeld = false;
			break;

		case -3:
		case 52:
			leftKeyHeld = false;
			break;

		case -2:
		case 56:
			downKeyHeld = false;
			break;

		case -1:
		case 50:
			upKeyHeld = false;
			break;

		case 35: 
			magicKeyHeld = false;
			break;

		case 42:
			starKeyHeld = false;
			break;

		case 49:
			upKeyHeld = false;
			leftKeyHeld = false;
			break;

		case 51:
			upKeyHeld = false;
			rightKeyHeld = false;
			break;

		case 55:
			downKeyHeld = false;
			leftKeyHeld = false;
			break;

		case 57:
			downKeyHeld = false;
			rightKeyHeld = false;
			break;

		default:
			break;
		}
	}

	private int randomDamage(int j, int k, int l)
	{
		return Math.abs((j * (k + MainCanvas.random.nextInt() % l)) / 100);
	}

	/**
	 * exactly 0 health does not end the game, only below 0; while the game-over form is shown no
	 * other is made
	 */
	public void checkDeath()
	{
		if(hero.health < 0 && isShown())
			showGameOver();
	}

	/**
	 * Dispatches a menu choice by which menu object fired it and the chosen index k.
	 */
	public void onMenuAction(Object obj, int j, int k)
	{
		Menu menu = (Menu)obj;
		if(menu == continueMenu)
			switch(k)
			{
			case 0:
				// The menus and menu images are released to free memory before the level loads;
				// startMenu reloads the images later.
				if(mainMenu != null)
					mainMenu = null;
				if(continueMenu != null)
					continueMenu = null;
				menuBackground = null;
				menuOverlay = null;
				System.gc();
				startGame(false);
				break;

			case 1:
				// Continue requires flag byte 3, which saveGame sets; otherwise a 2-second note is
				// shown and the menu stays.
				if(spareData1[3] == 0)
				{
					showTimedMessage("没有保存数据！", 2000, false);
					break;
				}
				if(mainMenu != null)
					mainMenu = null;
				if(continueMenu != null)
					continueMenu = null;
				menuBackground = null;
				menuOverlay = null;
				System.gc();
				startGame(true);
				break;

			default:
				break;
			}
		else
		if(menu == settingsMenu)
			switch(k)
			{
			case 0:
				if(spareData1[0] == 1)
					setMusicOn(false);
				else
					setMusicOn(true);
				updateMenuLabels();
				// mainMenu is set while the title menus are open and cleared when a game starts,
				// so it tells whether settings were opened from the title or from the pause menu.
				if(mainMenu != null)
					state = STATE_SETTINGS;
				else
					state = STATE_PAUSE_SETTINGS;
				break;

			case 1:
				if(spareData1[1] == 1)
					setMagicTipOn(false);
				else
					setMagicTipOn(true);
				updateMenuLabels();
				if(mainMenu != null)
					state = STATE_SETTINGS;
				else
					state = STATE_PAUSE_SETTINGS;
				break;

			case 2:
				if(spareData1[2] == 1)
					setHelpTipOn(false);
				else
					setHelpTipOn(true);
				updateMenuLabels();
				if(mainMenu != null)
					state = STATE_SETTINGS;
				else
					state = STATE_PAUSE_SETTINGS;
				break;

			default:
				break;
			}
		else
		if(menu == pauseMenu)
			switch(k)
			{
			case 0:
				pauseMenu = null;
				state = STATE_PLAY;
				break;

			case 1:
			{
				String as[] = wrapText(strings_help[0], screenWidth - 20);
				textMenu = new Menu(null, as, -2, 4, 7 + MainCanvas.ammoGap, 1, screenWidth);
				textMenu.centered = false;
				textMenu.textColor = 0xffffff;
				textMenu.showBorder = false;
				textMenu.transparentBg = true;
				returnState = STATE_PAUSE_MENU;
				state = STATE_HELP_TEXT;
				break;
			}

			case 2:
			{
				int j1 = HP_5.length;
				String as1[] = new String[j1];
				for(int k1 = 0; k1 < j1; k1++)
					as1[k1] = HP_5[k1];

				settingsMenu = new Menu(null, as1, 22, 12, j1, 1, 78 + MainCanvas.spacing);
				updateMenuLabels();
				settingsMenu.build();
				settingsMenu.reset();
				settingsMenu.setVisible(true);
				state = STATE_PAUSE_SETTINGS;
				break;
			}

			case 3:
				// Save and quit: the hero goes to state 0 with a long stateDuration before saving,
				// then the level is torn down and the title shown.
				showMessage("正在保存数据...", 2000, false);
				refreshScreen();
				hero.stateDuration = 9999;
				hero.setState((byte)0);
				skillNameShown = false;
				saveGame();
				resetLevel();
				break;

			default:
				break;
			}
		else
		if(menu == infoMenu)
			switch(k)
			{
			case 0:
			{
				String as2[] = wrapText(strings[0], screenWidth - 20);
				helpMenu = new Menu(null, as2, -2, 4, 7 + MainCanvas.ammoGap, 1, screenWidth);
				helpMenu.centered = false;
				helpMenu.textColor = 0xffffff;
				helpMenu.showBorder = false;
				helpMenu.transparentBg = true;
				state = STATE_INFO_TEXT;
				break;
			}

			case 1:
			{
				String as3[] = wrapText(strings_help[0], screenWidth - 20);
				textMenu = new Menu(null, as3, -2, 4, 7 + MainCanvas.ammoGap, 1, screenWidth);
				textMenu.centered = false;
				textMenu.textColor = 0xffffff;
				textMenu.showBorder = false;
				textMenu.transparentBg = true;
				returnState = STATE_INFO_MENU;
				state = STATE_HELP_TEXT;
				break;
			}

			case 2:
			{
				String as4[] = wrapText(strings[1], screenWidth - 20);
				helpMenu = new Menu(null, as4, -2, 4, 7 + MainCanvas.ammoGap, 1, screenWidth);
				helpMenu.centered = false;
				helpMenu.textColor = 0xffffff;
				helpMenu.showBorder = false;
				helpMenu.transparentBg = true;
				state = STATE_INFO_TEXT;
				break;
			}

			default:
				break;
			}
	}

	/**
	 * Adds j health, capped at maxHealth; a negative j is not floored.
	 */
	public void addHealth(int j)
	{
		hero.health += j;
		if(hero.health > hero.maxHealth)
			hero.health = hero.maxHealth;
	}

	/**
	 * Adds j to moveRange, capped at speedLimit.
	 */
	public void addEnergy(int j)
	{
		hero.moveRange += j;
		if(hero.moveRange > hero.speedLimit)
			hero.moveRange = hero.speedLimit;
	}

	/**
	 * Adds j to levelTier, capped at holdFrames.
	 */
	public void addFury(int j)
	{
		hero.levelTier += j;
		if(hero.levelTier >= hero.holdFrames)
			hero.levelTier = hero.holdFrames;
	}

	public void addGold(int j)
	{
		hero.spawnTimer += j;
	}

	public void addExp(int j)
	{
		hero.spawnCount += j;
	}

	/**
	 * Places sparkleCount sparkles on random visible tiles. Each tile must be the base tile and
	 * walkable, as must the tile below it, and hold no actor; the search repeats until it finds
	 * one.
	 */
	public void spawnSparkles()
	{
		hasSparkles = true;
		sparkleTimer = 0;
		int k = 0;
		int l = 0;
		int i = -cameraX / tileWidth;
		int j = -cameraY / tileHeight;
		int i1 = 0;
		for(int j1 = 0; j1 < sparkleCount; j1++)
		{
			while(i1 == 0) 
			{
				k = Math.abs(MainCanvas.random.nextInt() % (screenWidth / tileWidth));
				l = Math.abs(MainCanvas.random.nextInt() % (screenHeight / tileHeight));
				if(getTile(i + k, j + l, 0) != baseTileId || getTile(i + k, (j + l) + 1, 0) != baseTileId || !isWalkable((j + l) * mapCols + i + k) || !isWalkable(((j + l) + 1) * mapCols + i + k) || isOccupied(i + k, j + l))
					continue;
				i1 = 1;
			}
			sparkleX[j1] = i + k;
			sparkleY[j1] = j + l;
			i1 = 0;
		}

	}

	/**
	 * Puts three bats above the view, spaced a third of the screen width apart, 16 to 54 pixels
	 * above the top edge; paint moves them down batSpeed pixels per frame.
	 */
	public void spawnBats()
	{
		hasBats = true;
		batTimer = 0;
		for(int j = 0; j < batCount; j++)
		{
			batX[j] = -cameraX + 10 + j * screenWidth / 3;
			batY[j] = -cameraY - 35 + MainCanvas.random.nextInt() % 20;
		}

	}

	/**
	 * Lays out arrowCount arrows in groups of five. The first starts 40 pixels in from the view's
	 * right edge and 60 above its top. Each arrow follows the previous one 20 pixels right and
	 * down, plus up to 9 pixels of jitter. Every fifth arrow starts a new group 20 right of and 25
	 * above the previous group's first arrow. paint then moves them left and down.
	 */
	public void spawnArrows()
	{
		hasArrows = true;
		arrowTimer = 0;
		int j = 20;
		arrowX[0] = (-cameraX + screenWidth) - j * 2;
		arrowY[0] = -cameraY - j * 3;
		arrowAlive[0] = true;
		for(int k = 1; k < arrowCount; k++)
		{
			arrowAlive[k] = true;
			if(k % 5 == 0)
			{
				arrowX[k] = arrowX[k - 5] + 20 + MainCanvas.random.nextInt() % 10;
				arrowY[k] = arrowY[k - 5] - 25;
			} else
			{
				arrowX[k] = arrowX[k - 1] + j + MainCanvas.random.nextInt() % 10;
				arrowY[k] = arrowY[k - 1] + j + MainCanvas.random.nextInt() % 10;
			}
		}

	}

	/**
	 * Requests a full repaint and blocks until it has been painted.
	 */
	public void refreshScreen()
	{
		repaint();
		serviceRepaints();
	}

	public void refreshRect(int j, int k, int l, int i1)
	{
		repaint(j, k, l, i1);
		serviceRepaints();
	}

	/**
	 * Moves the hero for one held direction per frame, checked in the order down, up, right, left,
	 * then runs its state update.
	 */
	public void handleInput()
	{
		if(downKeyHeld)
			moveHero(3);
		else
		if(upKeyHeld)
			moveHero(1);
		else
		if(rightKeyHeld)
			moveHero(2);
		else
		if(leftKeyHeld)
			moveHero(4);
		else
		if(starKeyHeld)
		{
			holdTicks++;
			holdFrames++;
		}
		hero.updateState();
	}

	/**
	 * Runs one frame of an enemy's behaviour: level scaling, animation, and chasing with contact
	 * damage, or for kindCode 3 fleeing and charging. Returns true only when contact damage was
	 * dealt this frame.
	 */
	public boolean updateSprite(Actor actor)
	{
		actor.updateState();
		if(!actor.active)
			return false;
		int j = actor.posX / tileWidth;
		int k = actor.posY / tileHeight;
		int l = Math.abs(actor.posX - hero.posX);
		int i1 = Math.abs(actor.posY - hero.posY);
		int j1 = l / tileWidth;
		int k1 = i1 / tileHeight;
		byte byte0 = actor.facing;
		int l1 = hero.kind - levelAtStart;
		// enemies grow stronger once the hero has outleveled the map's starting level
		if(actor.scalePending && l1 > 0)
		{
			// A hero 1–3 levels above the map's start scales health, spawnTimer and spawnCount to
			// 102%, so 100 health becomes 102. Four or five levels give 105%, six or more 110%.
			// This happens once per actor.
			if(l1 <= 3)
			{
				actor.health = 102 * actor.health / 100;
				actor.spawnTimer = 102 * actor.spawnTimer / 100;
				actor.spawnCount = 102 * actor.spawnCount / 100;
			} else
			if(l1 <= 5)
			{
				actor.health = 105 * actor.health / 100;
				actor.spawnTimer = 105 * actor.spawnTimer / 100;
				actor.spawnCount = 105 * actor.spawnCount / 100;
			} else
			{
				actor.health = 110 * actor.health / 100;
				actor.spawnTimer = 110 * actor.spawnTimer / 100;
				actor.spawnCount = 110 * actor.spawnCount / 100;
			}
			actor.scalePending = false;
		}
		if(actor.actionType == 0)
		{
			actor.animFrame++;
			if(actor.animFrame >= 2)
				actor.animFrame = 0;
		}
		// Moving actors of other kinds face the hero when it is 1–2 tiles away on x, otherwise on
		// y. Kinds 15, 4 and 5 attack when the random remainder mod 3 is 1.
		if(actor.actionType != 0 && actor.kindCode != 3)
		{
			if(j1 <= 2 && j1 > 0)
			{
				if(actor.posX > hero.posX)
					actor.setFacing(2);
				else
				if(actor.posX < hero.posX)
					actor.setFacing(4);
				if(MainCanvas.random.nextInt() % 3 == 1 && (actor.kindCode == 15 || actor.kindCode == 4 || actor.kindCode == 5))
					actor.setState((byte)BYTE_1);
			} else
			if(k1 <= 2 && k1 > 0)
			{
				if(actor.posY > hero.posY)
					actor.setFacing(3);
				else
				if(actor.posY < hero.posY)
					actor.setFacing(1);
				if(MainCanvas.random.nextInt() % 3 == 1 && (actor.kindCode == 15 || actor.kindCode == 4 || actor.kindCode == 5))
					actor.setState((byte)BYTE_1);
			}
			// A step blocked by an actor rather than by a tile means contact; collides has set
			// targetTeam when the hero was the one touched.
			if(!collides(actor))
			{
				if(!blockedByTile && blockedByActor)
				{
					if(targetTeam > 0)
					{
						// Damage is 2 + holdFrames / 50 for ordinary kinds and 8 + holdFrames / 50
						// for kinds 4, 5 and 15, i.e. 5 and 11 when holdFrames is 150. A hero in
						// state 6 takes none.
						if(actor.kindCode != 4 && actor.kindCode != 5 && actor.kindCode != 15)
						{
							if(MainCanvas.random.nextInt() % 3 >= 1 && actor.spawnTimer > 0)
								actor.setState((byte)BYTE_1);
							if(hero.state != 6)
							{
								hero.isDying = true;
								hero.hitStun = 2;
								hero.health -= 2 + hero.holdFrames / 50;
							}
						} else
						{
							actor.setState((byte)BYTE_1);
							// The hit is skipped only when the remainder is 9.
							if(MainCanvas.random.nextInt() % 10 <= 8 && hero.state != 6)
							{
								hero.isDying = true;
								hero.hitStun = 8;
								hero.health -= 8 + hero.holdFrames / 50;
							}
						}
						return true;
					}
					actor.facing = byte0;
					randomTurn(actor, 1);
					return false;
				}
				// Blocked by a tile: a new facing is picked, and the actor steps only if that way
				// is free.
				randomTurn(actor, 1);
				if(collides(actor))
					animateSprite(actor);
			} else
			{
				animateSprite(actor);
			}
			// Active actors also change direction at random, about once in 30 frames.
			if(actor.active)
				randomTurn(actor, 30);
		} else
		if(actor.kindCode == 3)
		{
			// kindCode 3 keeps away when within one tile. It moves along the larger axis away from
			// the hero and turns along the border when the map edge stops it.
			if(j1 <= 1 && k1 <= 1)
			{
				if(l >= i1)
				{
					if(actor.posX > hero.posX)
					{
						if(j < mapCols - 1)
							actor.setFacing(4);
						else
						if(k > mapRows / 2)
							actor.setFacing(3);
						else
						if(k < mapRows / 2)
							actor.setFacing(1);
					} else
					if(actor.posX < hero.posX)
					{
						if(j > 0)
							actor.setFacing(2);
						else
						if(k > mapRows / 2)
							actor.setFacing(3);
						else
						if(k < mapRows / 2)
							actor.setFacing(1);
					}
				} else
				if(actor.posY > hero.posY)
				{
					if(k < mapRows - 2)
						actor.setFacing(1);
					else
					if(j > mapCols / 2)
						actor.setFacing(2);
					else
					if(j < mapCols / 2)
						actor.setFacing(4);
				} else
				if(actor.posY < hero.posY)
				{
					if(k > 0)
						actor.setFacing(3);
					else
					if(j > mapCols / 2)
						actor.setFacing(2);
					else
					if(j < mapCols / 2)
						actor.setFacing(4);
				}
				if(!collides(actor))
				{
					if(blockedByTile || !blockedByActor)
					{
						randomTurn(actor, 1);
						if(collides(actor))
							animateSprite(actor);
					}
				} else
				{
					animateSprite(actor);
				}
			} else
			if(j1 <= 3 && k1 <= 3)
			{
				if(l >= i1)
				{
					if(actor.posX > hero.posX)
						actor.setFacing(2);
					else
					if(actor.posX < hero.posX)
						actor.setFacing(4);
				} else
				if(actor.posY > hero.posY)
					actor.setFacing(3);
				else
				if(actor.posY < hero.posY)
					actor.setFacing(1);
				// Within three tiles it starts one charge. It records targetX/targetY from its own
				// position and picks effectFrame 1–8: an axis direction when one offset is at
				// least three times the other, a diagonal otherwise.
				if(!actor.charging)
				{
					actor.setState((byte)BYTE_1);
					actor.charging = true;
					actor.targetX = actor.posX;
					actor.targetY = actor.posY;
					if(actor.posY > hero.posY && i1 >= 3 * l)
						actor.effectFrame = 3;
					if(actor.posX > hero.posX && l >= 3 * i1)
						actor.effectFrame = 2;
					if(actor.posY < hero.posY && i1 >= 3 * l)
						actor.effectFrame = 1;
					if(actor.posX < hero.posX && l >= 3 * i1)
						actor.effectFrame = 4;
					if(actor.posX > hero.posX && actor.posY < hero.posY && l < 3 * i1 && i1 < 3 * l)
						actor.effectFrame = 7;
					if(actor.posX < hero.posX && actor.posY < hero.posY && l < 3 * i1 && i1 < 3 * l)
						actor.effectFrame = 8;
					if(actor.posX > hero.posX && actor.posY > hero.posY && l < 3 * i1 && i1 < 3 * l)
						actor.effectFrame = 5;
					if(actor.posX < hero.posX && actor.posY > hero.posY && l < 3 * i1 && i1 < 3 * l)
						actor.effectFrame = 6;
				}
			}
			// The charge ends when the target tile matches the hero's tile or the target leaves
			// the view; only the first case can hurt the hero.
			if(actor.targetX / tileWidth == hero.posX / tileWidth && actor.targetY / tileHeight == hero.posY / tileHeight || actor.targetX < -cameraX || actor.targetX > -cameraX + screenWidth || actor.targetY < -cameraY || actor.targetY > -cameraY + screenHeight)
			{
				actor.charging = false;
				if(actor.targetX / tileWidth == hero.posX / tileWidth && actor.targetY / tileHeight == hero.posY / tileHeight && hero.health >= 0 && hero.state != 6)
				{
					hero.isDying = true;
					hero.hitStun = 2;
					hero.health -= 2 + hero.holdFrames / 50;
				}
			}
			if(actor.state != 1 && (j1 > 3 || k1 > 3))
			{
				if(!collides(actor))
				{
					if(blockedByTile || !blockedByActor)
					{
						randomTurn(actor, 1);
						if(collides(actor))
							animateSprite(actor);
					}
				} else
				{
					animateSprite(actor);
				}
				if(actor.active)
					randomTurn(actor, 30);
			}
		}
		return false;
	}

	/**
	 * Closes the message box. gameMode goes back to 3 unless the message returns to the start menu
	 * (51), which runs no script. A message opened over another message returns to play.
	 */
	private void endBattle()
	{
		messageElapsed = 0;
		messageBox = null;
		if(returnState != 51)
			gameMode = 3;
		if(state == returnState)
			state = STATE_PLAY;
		else
			state = returnState;
		refreshScreen();
	}

	/**
	 * Draws the current state; the play-like states share one renderer for map, actors, effects
	 * and HUD.
	 */
	public void paint(Graphics graphics)
	{
		graphics.setFont(smallFont);
		switch(state)
		{
		case 13:
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(255 | 255 << 8 | 255 << 16);
			String s1 = "加载中 ";
			int j1 = (screenWidth - stringWidth(s1, smallFont)) / 2;
			graphics.drawString(s1, j1 - 10, screenHeight / 2 - 20, 20);
			if(totalScriptLines <= 0)
				return;
			// Loading progress as the percentage of lines run, e.g. 12 of 40 gives 30%; the orb
			// fills (12*22)/40 + 2 = 8 pixels from the bottom.
			int k1 = (100 * scriptLineIndex) / totalScriptLines;
			k1 = k1 >= 100 ? 100 : k1;
			graphics.drawString(new StringBuffer().append(k1).append("%").toString(), j1 + 35, screenHeight / 2 - 20, 20);
			drawImageIfPresent(graphics, mpballFrames[3], (screenWidth - 26) / 2, 50 + 20);
			int i2 = (scriptLineIndex * 22) / totalScriptLines + 2;
			i2 = i2 > 22 ? 22 : i2;
			if(totalScriptLines > 5)
				drawClipped(graphics, mpballFrames[2], (screenWidth - 26) / 2, 73 + 23 - i2, 0, 26 - i2, 26, i2);
			// Requesting a repaint from paint keeps the loading screen redrawing without run.
			repaint();
			break;
		}

		case 11: 
		case 18: 
		case 42: 
		case 43: 
		case 49: 
		case 53: 
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			try
			{
				if(tileWidth != 0 && tileHeight != 0 && state != STATE_LOADING)
				{
					int l1 = getFirstColumn();
					int l2 = getFirstRow();
					int l4 = getVisibleColumns();
					int l6 = getVisibleRows();
					int l7 = l1 + l4;
					int j8 = l2 + l6;
					// The floor is drawn first in 3-tile blocks. Then every layer-0 tile that is
					// neither empty (0) nor the base tile is drawn by its one-based id.
					for(int i9 = l2; i9 < j8; i9 += 3)
					{
						for(int k9 = l1; k9 < l7; k9 += 3)
							drawImageIfPresent(graphics, mapBuffer, k9 * tileWidth + cameraX, i9 * tileHeight + cameraY);

					}

					for(int l9 = l2; l9 < j8; l9++)
					{
						for(int i10 = l1; i10 < l7; i10++)
						{
							if(l9 >= mapRows || i10 >= mapCols || l9 < 0 || i10 < 0)
								continue;
							if(getTile(i10, l9, 0) != 0 && getTile(i10, l9, 0) != baseTileId)
								drawImageIfPresent(graphics, tileImages[getTile(i10, l9, 0) - 1], i10 * tileWidth + cameraX, l9 * tileHeight + cameraY);
						}

					}

					if(hasSparkles)
					{
						for(int j10 = 0; j10 < sparkleCount; j10++)
							drawImageIfPresent(graphics, fireFrames[sparkleTimer % 2], sparkleX[j10] * tileWidth + cameraX, sparkleY[j10] * tileHeight + cameraY);

						// Effect timers advance only in STATE_PLAY, so pause and menus freeze
						// them. Sparkles last 70 played frames, bats 60 and arrows 100.
						if(state == STATE_PLAY)
							sparkleTimer++;
						if(sparkleTimer >= 70)
						{
							hasSparkles = false;
							sparkleTimer = 0;
						}
					}
					// draw sprites sorted by their bottom edge
					int k10 = sprites.size();
					int ai[] = new int[k10];
					int ai1[] = new int[k10];
					boolean flag = true;
					Actor actor = (Actor)sprites.elementAt(0);
					ai[0] = actor.posY + actor.spriteHeight;
					ai1[0] = 0;
					// Selection sort done while drawing: each pass picks the smallest bottom edge
					// among the remaining actors and draws it. Actors lower on the map are
					// therefore drawn later and appear in front. The keys are filled during the
					// first pass only.
					for(int l10 = 0; l10 <= k10 - 1; l10++)
					{
						if(l10 < k10 - 1)
						{
							int i13 = ai[l10];
							int j13 = ai1[l10];
							int k13 = l10;
							for(int l13 = l10 + 1; l13 < k10; l13++)
							{
								if(flag)
								{
									Actor actor1 = (Actor)sprites.elementAt(l13);
									ai[l13] = actor1.posY + actor1.spriteHeight;
									ai1[l13] = l13;
								}
								if(ai[l13] < i13)
								{
									i13 = ai[l13];
									j13 = ai1[l13];
									k13 = l13;
								}
							}

							flag = false;
							ai[k13] = ai[l10];
							ai[l10] = i13;
							ai1[k13] = ai1[l10];
							ai1[l10] = j13;
						}
						Actor actor2 = (Actor)sprites.elementAt(ai1[l10]);
						if(actor2.visible && isOnScreen(actor2))
							actor2.paint(graphics, cameraX, cameraY);
					}

					if(hasBats)
					{
						if(state == STATE_PLAY)
							batTimer++;
						for(int i11 = 0; i11 < batCount; i11++)
						{
							drawImageIfPresent(graphics, stoneFrames[batTimer % 3], batX[i11] + cameraX, batY[i11] + cameraY);
							if(state == STATE_PLAY)
								batY[i11] += batSpeed;
						}

						if(batTimer >= 60)
						{
							hasBats = false;
							batTimer = 0;
						}
					}
					if(hasArrows)
					{
						if(state == STATE_PLAY)
							arrowTimer++;
						for(int j11 = 0; j11 < arrowCount; j11++)
						{
							if(arrowAlive[j11])
								drawImageIfPresent(graphics, arrowFrames[6], arrowX[j11] + cameraX, arrowY[j11] + cameraY);
							if(state == STATE_PLAY)
							{
								arrowX[j11] -= arrowSpeed;
								arrowY[j11] += arrowSpeed;
							}
						}

						if(arrowTimer >= 100)
						{
							hasArrows = false;
							arrowTimer = 0;
						}
					}
				}
				for(int l12 = 0; l12 < effects.size(); l12++)
					((SparkEffect)effects.elementAt(l12)).render(graphics, cameraX, cameraY);

				drawImageIfPresent(graphics, hpBarImage, 27, 9);
				graphics.setColor(0);
				// Health bar: a black bar covers the lost share of 22 pixels, e.g. 50 of 100
				// health covers 11 pixels starting at x = 40.
				int k2 = (hero.health * 22) / hero.maxHealth;
				graphics.fillRect(27 + 2 + k2, 15, 22 - k2, 3);
				// Orb gauge: levelTier / 50 picks the base frame, and the remainder fills the next
				// frame from the bottom. Example, 75: base frame 2, with frame 1 clipped to
				// (25*22)/50 + 2 = 13 pixels. At 150 or more the value is clamped and drawn full.
				int i3 = hero.levelTier / 50;
				int i4 = hero.levelTier % 50;
				if(hero.levelTier >= 150)
				{
					hero.levelTier = 150;
					i3 = 2;
					i4 = 50;
				}
				int i5 = (i4 * 22) / 50 + 2;
				drawImageIfPresent(graphics, mpballFrames[3 - i3], 5, 2);
				drawClipped(graphics, mpballFrames[3 - i3 - 1], 5, 2 + 26 - i5, 0, 26 - i5, 26, i5);
				graphics.setColor(0xffff00);
				graphics.drawString("按9键买血" , 70, 0, 20);
				if(shopMenu != null)
					shopMenu.paint(graphics);
				if(pauseMenu != null)
					pauseMenu.paint(graphics);
				if(settingsMenu != null)
					settingsMenu.paint(graphics);
				// tipTimer advances on every paint in these states, not only during play.
				if(spareData1[2] == 1)
				{
					tipTimer++;
					if(tipTimer >= 249)
						tipTimer = 0;
					graphics.setFont(smallFont);
					drawOutlinedString(graphics, text[tipTimer / 50], 10, screenHeight - 20 + MainCanvas.rowCount, 0, 0xffff00);
				}
				if(spareData1[1] == 1 && hero.levelTier / 50 - 1 >= 0 && hero.levelTier / 50 - 1 <= 2 && skillNameShown)
				{
					// The skill name stays at x = 5 for five ticks, then slides right 5 pixels per
					// tick until it is hidden at 50.
					if(skillNameTimer > 5)
						drawOutlinedString(graphics, skill[hero.levelTier / 50 - 1], (skillNameTimer - 5) * 5, screenHeight - 50, 0xffffff, 255);
					else
						drawOutlinedString(graphics, skill[hero.levelTier / 50 - 1], 5, screenHeight - 50, 0xffffff, 255);
					if(state == STATE_PLAY)
						skillNameTimer++;
					if(skillNameTimer >= 50)
					{
						skillNameTimer = 0;
						skillNameShown = false;
					}
				}
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
			break;

		case 14: 
			if(messageBox != null)
				messageBox.paint(graphics);
			break;
			
		case 51: 
		case 104: 
		case 41: 
		case 48: 
			// The menu states share the background, drawn 8 pixels up, and paint each menu that
			// exists.
			graphics.drawImage(menuBackground, 0, -8, 20);
			if(state == 104)
				mainMenu.paint(graphics);
			if(continueMenu != null)
				continueMenu.paint(graphics);
			if(infoMenu != null)
				infoMenu.paint(graphics);
			if(settingsMenu != null)
				settingsMenu.paint(graphics);
			if(extraMenu != null)
				extraMenu.paint(graphics);
			repaint();
			break;
			
		case 101: 
		{
			graphics.drawImage(menuBackground, 0, -8, 20);
			// blinkTick cycles 0–3; the prompt is hidden at 0, and the banner moves down by the
			// tick.
			if(blinkTick++ >= 3)
				blinkTick = 0;
			if(adBanner != null)
				graphics.drawImage(adBanner, screenWidth - 10, (screenHeight + blinkTick) - 18, 20);
			graphics.setColor(0xffffff);
			graphics.setFont(smallFont);
			String s = "按任意键开始！";
			if(blinkTick >= 1)
				graphics.drawString(s, (screenWidth - stringWidth(s, smallFont)) / 2, screenHeight - 40, 20);
			break;
		}

		case 102: 
			if(textState == 0 || textState == 2)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				helpMenu.paint(graphics);
			}
			repaint();
			break;

		case 103: 
			if(textState == 0 || textState == 2)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				textMenu.paint(graphics);
			}
			repaint();
			break;

		default:
			break;
		}
		graphics.setColor(0);
	}

	/**
	 * Shifts each channel of colour j by a preset amount chosen by k (0–4) and clamps it at 255.
	 * The result is mixed with the original by weight l & 0xff, where 255 gives the full shift.
	 * Example, j = 0x102030, k = 2, l = 255: 0x10+5, 0x20+5, 0x30+80 gives 0xFF152580. Any other k
	 * mixes toward black.
	 */
	public static int blendColor(int j, int k, int l)
	{
		int k2 = (byte)(j >> 16) & 0xff;
		int l2 = (byte)(j >> 8) & 0xff;
		int byte2 = j & 0xff;
		int k1 = 0;
		int i2 = 0;
		int l1 = 0;
		int j2 = l & 0xff;
		switch(k)
		{
		case 0:
			l1 = k2 + 5;
			i2 = l2 + 100;
			k1 = byte2 + 10;
			break;

		case 1:
			l1 = k2 + 5;
			i2 = l2 + 80;
			k1 = byte2 + 5;
			break;

		case 2:
			l1 = k2 + 5;
			i2 = l2 + 5;
			k1 = byte2 + 80;
			break;

		case 3:
			l1 = k2 + 30;
			i2 = l2 + 10;
			k1 = byte2 + 140;
			break;

		case 4:
			l1 = k2 + 80;
			i2 = l2 + 10;
			k1 = byte2 + 5;
			break;

		default:
			break;
		}
		if(l1 > 255)
			l1 = 255;
		if(i2 > 255)
			i2 = 255;
		if(k1 > 255)
			k1 = 255;
		return 0xff000000 | (l1 * j2 + k2 * (255 - j2)) / 255 << 16 | (i2 * j2 + l2 * (255 - j2)) / 255 << 8
				| (k1 * j2 + byte2 * (255 - j2)) / 255;
	}

	/**
	 * Moves the hero one step. The tile under the hero's centre starts its warp script when the
	 * hero arrives on it while gameMode is 5.
	 */
	public void moveHero(int j)
	{
		hero.setDirection(j);
		int k = tileIndexAt(hero.posX + hero.hitOffsetX + hero.hitW / 2, hero.posY + hero.hitOffsetY + hero.hitH / 2);
		int i = findTileIndex(k);
		if(i != -1 && lastTileIndex != k && gameMode == 5)
		{
			loadScript(mainPack, new StringBuffer().append("/").append(warpNames[i]).toString());
			gameMode = 3;
		}
		lastTileIndex = k;
		// Codes 1–4 move straight when collides reports the way free; otherwise a hero in state 0
		// animates without moving. Higher codes try each direction in hero.stepDirs, then restore
		// the facing.
		if(j <= 4)
		{
			hero.terrainLevel = j;
			if(hero.stepDirsPlaceholder == 0 && state == STATE_PLAY)
				if(collides(hero))
					moveHeroDir(j);
				else
				if(hero.state == 0)
				{
					if((hero.animTick % 2L) == 0L)
						hero.animFrame++;
					if(hero.animFrame >= 2)
						hero.animFrame = 0;
				}
		} else
		{
			hero.terrainLevel = j;
			for(int l = 0; l < hero.stepDirs.length; l++)
			{
				hero.setDirection(hero.stepDirs[l]);
				if(hero.stepDirsPlaceholder == 0 && collides(hero))
					moveHeroDir(hero.stepDirs[l]);
			}

			hero.setFacing(hero.terrainLevel);
		}
	}

	/**
	 * After a tile block, slides the hero around a corner at a fixed speed of 4 for this call,
	 * choosing the side from the hero's position within its tile.
	 */
	public void tryStep(int j)
	{
		if(!blockedByTile)
			return;
		int l = hero.posX + hero.hitOffsetX;
		int i1 = hero.posY + hero.hitOffsetY;
		int j1 = l + hero.hitW / 2;
		int k1 = i1 + hero.hitH / 2;
		int l1 = hero.hitW + l;
		int i2 = hero.hitH + i1;
		int j2 = hero.moveSpeed;
		hero.moveSpeed = 4;
		switch(j)
		{
		case DOWN:
			if(isWalkable(tileIndexAt(j1, i1 - hero.moveSpeed)))
			{
				int k = j1 / tileWidth;
				k *= tileWidth;
				if(hero.posX - k < 0)
					moveHeroDir(LEFT);
				else
					moveHeroDir(RIGHT);
			}
			break;

		case UP:
			if(isWalkable(tileIndexAt(j1, i2 + hero.moveSpeed)))
			{
				int i = j1 / tileWidth;
				i *= tileWidth;
				if(hero.posX - i < 0)
					moveHeroDir(LEFT);
				else
					moveHeroDir(RIGHT);
			}
			break;

		case RIGHT:
			if(isWalkable(tileIndexAt(l - hero.moveSpeed, k1)))
			{
				int k2 = k1 / tileHeight;
				int i3 = (k2 - 1) * tileHeight;
				if(hero.posY - i3 < 0)
					moveHeroDir(UP);
				else
					moveHeroDir(DOWN);
			}
			break;

		case LEFT:
			if(isWalkable(tileIndexAt(l1 + hero.moveSpeed, k1)))
			{
				int j3 = k1 / tileHeight;
				int k3 = (j3 - 1) * tileHeight;
				if(hero.posY - k3 < 0)
					moveHeroDir(UP);
				else
					moveHeroDir(DOWN);
			}
			break;
		}
		hero.moveSpeed = j2;
	}

	/**
	 * Returns true when the actor may take one step along its facing. It returns false outside the
	 * map, and false when any of nine points of the moved hitbox (corners, edge midpoints, centre)
	 * is on a non-walkable tile. It also returns false when the hitbox overlaps an on-screen actor
	 * of another team within two tiles. Side results are left in blockedByTile, blockedByActor,
	 * lastCheckedTile and targetTeam.
	 */
	public boolean collides(Actor actor)
	{
		lastCheckedTile = -1;
		blockedByTile = false;
		blockedByActor = false;
		boolean flag = false;
		int i3 = actor.posX + actor.hitOffsetX;
		int j3 = actor.posY + actor.hitOffsetY;
		int k3 = actor.posX;
		int k2 = actor.posY;
		int i2 = actor.moveSpeed;
		// Facing codes above 4 halve the vertical step; horizontal steps keep full speed.
		if(actor.terrainLevel > 4)
			i2 /= 2;
		switch(actor.facing)
		{
		case DOWN:
			j3 += i2;
			k2 += i2;
			break;

		case UP:
			j3 -= i2;
			k2 -= i2;
			break;

		case RIGHT:
			i3 += actor.moveSpeed;
			k3 += actor.moveSpeed;
			break;

		case LEFT:
			i3 -= actor.moveSpeed;
			k3 -= actor.moveSpeed;
			break;
		}
		// Leaving the map counts as blocked, and for team 0 targetTeam becomes -1.
		if(k3 < 0 || k2 < 0 || k3 + actor.spriteWidth >= mapCols * tileWidth || k2 + actor.spriteHeight >= mapRows * tileHeight)
		{
			if(actor.team == 0)
				targetTeam = -1;
			return false;
		}
		int l = tileIndexAt(i3 + actor.hitW / 2, j3);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3 + actor.hitW / 2, j3 + actor.hitH);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3, j3 + actor.hitH / 2);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3 + actor.hitW, j3 + actor.hitH / 2);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3, j3);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3 + actor.hitW, j3);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3 + actor.hitW, j3 + actor.hitH);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3, j3 + actor.hitH);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		l = tileIndexAt(i3 + actor.hitW / 2, j3 + actor.hitH / 2);
		lastCheckedTile = l;
		if(!isWalkable(l))
		{
			blockedByTile = true;
			return false;
		}
		boolean flag1 = true;
		try
		{
			for(int i = 0; i < sprites.size(); i++)
			{
				Actor actor1 = (Actor)sprites.elementAt(i);
				if(!isOnScreen(actor1))
					continue;
				int i1 = Math.abs(actor1.posX - actor.posX);
				int l1 = Math.abs(actor1.posY - actor.posY);
				i1 /= tileWidth;
				l1 /= tileHeight;
				if(actor1.team != actor.team && i1 < 2 && l1 < 2)
				{
					if(actor1.containsPoint(i3, j3))
						flag1 = false;
					else
					if(actor1.containsPoint(i3 + actor.hitW, j3))
						flag1 = false;
					else
					if(actor1.containsPoint(i3, j3 + actor.hitH))
						flag1 = false;
					else
					if(actor1.containsPoint(i3 + actor.hitW, j3 + actor.hitH))
						flag1 = false;
					else
					if(actor1.containsPoint(i3 + actor.hitW / 2, j3 + actor.hitH / 2))
						flag1 = false;
					// A contact can start a script while gameMode is 5: a hostile living actor
					// touching the hero, or the hero touching a hostile actor. If the hero is
					// alive, the actor's secondaryName script loads, and gameMode 3 lets it run.
					if(!flag1)
					{
						if(actor.controlType != 1 && i == 0 && actor.isHostile && actor.health > 0 && gameMode == 5)
						{
							blockedByActor = true;
							targetTeam = actor.team;
							if(hero.health > 0)
								loadScript(mainPack, actor.secondaryName);
							gameMode = 3;
						}
						if(actor.controlType == 1)
						{
							targetTeam = ((Actor)sprites.elementAt(i)).team;
							Actor actor2 = getSpriteById(targetTeam);
							if(actor2 != null && gameMode == 5 && actor2.isHostile)
							{
								actor2.setDirection(hero.facing);
								if(hero.health > 0)
									loadScript(mainPack, actor2.secondaryName);
								gameMode = 3;
								return false;
							}
						}
						return false;
					}
				}
			}

			return true;
		}
		catch(Exception exception)
		{
			return true;
		}
	}

	/**
	 * Rebuilds the three settings labels from flag bytes 0–2; settingsMenu must exist.
	 */
	public void updateMenuLabels()
	{
		String s = HP_2[0];
		if(spareData1[0] == 0)
			s = HP_2[1];
		settingsMenu.labels[0] = new StringBuffer().append(HP_5[0]).append(s).toString();
		String s1 = HP_2[0];
		if(spareData1[1] == 0)
			s1 = HP_2[1];
		settingsMenu.labels[1] = new StringBuffer().append(HP_5[1]).append(s1).toString();
		String s2 = HP_2[0];
		if(spareData1[2] == 0)
			s2 = HP_2[1];
		settingsMenu.labels[2] = new StringBuffer().append(HP_5[2]).append(s2).toString();
	}

	/**
	 * Leaves actors in state 7 alone. Otherwise, when a random int is divisible by j (always for j
	 * = 1, about once in 30 for j = 30), picks a random facing 1–4, which may be the current one.
	 */
	public void randomTurn(Actor actor, int j)
	{
		if(actor.state == 7)
			return;
		int k = 0;
		if(MainCanvas.random.nextInt() % j == 0)
		{
			k = Math.abs(MainCanvas.random.nextInt() % 4);
			k++;
		}
		switch(k)
		{
		case 1:
			actor.setFacing(1);
			break;

		case 2:
			actor.setFacing(2);
			break;

		case 3:
			actor.setFacing(3);
			break;

		case 4:
			actor.setFacing(4);
			break;
		}
	}

	/**
	 * Moves an active, visible actor moveSpeed pixels along its facing and advances its two-frame
	 * walk cycle on even ticks.
	 */
	public void animateSprite(Actor actor)
	{
		if(actor.active && actor.visible)
		{
			if((actor.animTick % 2L) == 0L)
				actor.animFrame++;
			switch(actor.facing)
			{
			case DOWN:
				actor.posY += actor.moveSpeed;
				break;

			case UP:
				actor.posY -= actor.moveSpeed;
				break;

			case RIGHT:
				actor.posX += actor.moveSpeed;
				break;

			case LEFT:
				actor.posX -= actor.moveSpeed;
				break;
			}
			if(actor.animFrame >= 2)
				actor.animFrame = 0;
		}
	}

	/**
	 * A layer-0 byte of zero means no tile, and a negative byte in any layer blocks. An index
	 * outside mapData counts as blocked.
	 */
	public boolean isWalkable(int j)
	{
		try
		{
			if(mapData[j * 2 + 4] == 0)
				return false;
			for(int k = 0; k < layerCount; k++)
				if(mapData[j * 2 + k + 4] < 0)
					return false;

			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	/**
	 * Converts map pixels to a row-major tile index, e.g. (40, 33) with 16x16 tiles on a 20-column
	 * map gives 2*20 + 2 = 42.
	 */
	public int tileIndexAt(int j, int k)
	{
		int l = j / tileWidth;
		int i1 = k / tileHeight;
		return i1 * mapCols + l;
	}

	/**
	 * True when the actor's sprite box overlaps the view; since the camera is 0 or negative, its
	 * absolute value is the view's top-left in map pixels.
	 */
	public boolean isOnScreen(Actor actor)
	{
		if(actor.posX + actor.spriteWidth > Math.abs(cameraX) && actor.posY + actor.spriteHeight > Math.abs(cameraY) && actor.posX < Math.abs(cameraX) + screenWidth && actor.posY < Math.abs(cameraY) + screenHeight)
			return true;
		else
			return false;
	}

	/**
	 * Chooses between scrolling and moving the hero on screen. It returns false while the hero's
	 * centre has not reached the screen centre for that direction, so moveHeroDir moves the hero
	 * itself.
	 */
	public boolean canMoveDir(int j)
	{
		int k = hero.screenX + hero.spriteWidth / 2;
		int l = hero.screenY + hero.spriteHeight / 2;
		int i1 = screenWidth / 2;
		int j1 = screenHeight / 2;
		if(j == LEFT)
		{
			if(k < i1)
				return false;
			else
				return true;
		}
		if(j == RIGHT)
		{
			if(k > i1)
				return false;
			else
				return true;
		}
		if(j == UP)
		{
			if(l < j1)
				return false;
			else
				return true;
		}
		if(j == DOWN)
		{
			if(l > j1)
				return false;
			else
				return true;
		}
		return true;
	}

	/**
	 * The actor whose team equals j, or null when there is none.
	 */
	public Actor getSpriteById(int j)
	{
		try
		{
			int k = indexOfSprite(j);
			return (Actor)sprites.elementAt(k);
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	public int indexOfSprite(int j)
	{
		try
		{
			for(int k = 0; k < sprites.size(); k++)
				if(((Actor)sprites.elementAt(k)).team == j)
					return k;

			return -1;
		}
		catch(Exception exception)
		{
			return -1;
		}
	}

	/**
	 * Scrolls the camera one step in direction j and reports whether it moved. Direction 1 stops
	 * at 0, direction 3 at screenHeight minus the map height, direction 4 at 0, and direction 2 at
	 * screenWidth minus the map width. Example: a 480-pixel map on a 176-pixel screen lets cameraX
	 * go from 0 to -304 in 4-pixel steps.
	 */
	public boolean moveCamera(int j, int k)
	{
		int i = k;
		if(hero.terrainLevel > 4)
			i = k / 2;
		switch(j)
		{
		case 1:
			if(cameraY < 0)
			{
				cameraY += i;
				return true;
			}
			return false;

		case 2:
			if(cameraX - k > screenWidth - mapCols * tileWidth - k)
			{
				cameraX -= k;
				return true;
			}
			return false;

		case 3:
			if(cameraY - i > screenHeight - mapRows * tileHeight - i)
			{
				cameraY -= i;
				return true;
			}
			return false;

		case 4:
			if(cameraX < 0)
			{
				cameraX += k;
				return true;
			}
			return false;

		default:
			return true;
		}
	}

	/**
	 * Scrolls the map when the hero is centred and the map can still scroll; otherwise the hero
	 * moves within the screen bounds.
	 */
	private void moveHeroDir(int j)
	{
		if(canMoveDir(j))
		{
			if(moveCamera(j, hero.moveSpeed))
				hero.step(j);
			else
				hero.moveToward(j, 0, 0, screenWidth, screenHeight);
		} else
		{
			hero.moveToward(j, 0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Sets the view and hero for tile (j, k) by repeated tile-sized steps from the origin, j in
	 * direction LEFT and k in direction UP, with the script paused meanwhile.
	 */
	public void scrollScreen(int j, int k)
	{
		gameMode = 4;
		cameraY = 0;
		cameraX = 0;
		hero.resetState();
		hero.terrainLevel = 1;
		int i1 = hero.moveSpeed;
		hero.moveSpeed = tileWidth;
		for(int l = 0; l < j * tileWidth; l += hero.moveSpeed)
			moveHeroDir(LEFT);

		hero.moveSpeed = tileHeight;
		for(int i = 0; i < k * tileHeight; i += hero.moveSpeed)
			moveHeroDir(UP);

		hero.moveSpeed = i1;
		gameMode = 3;
	}

	/**
	 * Opens a wrapped message box for j ms and pauses the script until endBattle resumes it. flag
	 * adds a leading blank line and a transparent background. At most four rows show, and the box
	 * is centred assuming 17 pixels per line.
	 */
	public void showMessage(String s, int j, boolean flag)
	{
		messageDuration = j;
		if(flag)
			s = new StringBuffer().append("\n").append(s).toString();
		messageLines = wrapText(s, screenWidth - 40);
		int k = messageLines.length;
		if(k >= 5)
			k = 4;
		messageBox = new Menu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, k, 1, screenWidth - 26);
		messageBox.centered = false;
		messageBox.transparentBg = flag;
		messageBox.setVisible(true);
		messageBox.build();
		returnState = state;
		state = STATE_MESSAGE;
		gameMode = 4;
	}

	/**
	 * Same as showMessage but leaves gameMode as it is, for messages shown outside a running
	 * script.
	 */
	public void showTimedMessage(String s, int j, boolean flag)
	{
		messageDuration = j;
		if(flag)
			s = new StringBuffer().append("\n").append(s).toString();
		messageLines = wrapText(s, screenWidth - 40);
		int k = messageLines.length;
		if(k >= 5)
			k = 4;
		messageBox = new Menu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, k, 1, screenWidth - 26);
		messageBox.centered = false;
		messageBox.transparentBg = flag;
		messageBox.setVisible(true);
		messageBox.build();
		returnState = state;
		state = STATE_MESSAGE;
	}

	/**
	 * Tears down the level and returns to the title screen.
	 */
	public void resetLevel()
	{
        effects.removeAllElements();
        statusText = " ";
		currentMap = null;
		tileImages = null;
		warpNames = null;
		clearImageCache();
		mapData = null;
		pauseMenu = null;
		System.gc();
		spareCounterB = 0;
		spareCounterC = 0;
		startMenu();
	}

	/**
	 * Applies the hero's attack and the active effects to every on-screen living actor. Base
	 * damage by attackLevel is 1→5, 2→8, 3→10, 5→15, and 0 for other levels; state 6 adds 10. Each
	 * actor starts again from that base.
	 */
	public void applyDamage()
	{
		int j = 0;
		switch(hero.attackLevel)
		{
		case 1:
			j = 5;
			break;

		case 2:
			j = 8;
			break;

		case 3:
			j = 10;
			break;

		case 5:
			j = 15;
			break;

		default:
			break;
		}
		if(hero.state == 6)
			j += 10;
		int baseDamage = j;
		try
		{
			for(int i = 1; i < sprites.size(); i++)
			{
				Actor actor = (Actor)sprites.elementAt(i);
				j = baseDamage;
				if(!isOnScreen(actor) || actor.state == 7)
					continue;
				actor.isDying = false;
				// The hero's swing counts only when hero.state is not 0 or 4 and the actor moves
				// or is kind 12; a hit on any of the hero's five hit boxes counts.
				if(hero.state != 0 && hero.state != 4 && (actor.actionType != 0 || actor.kindCode == 12))
				{
					for(int l = 0; l <= 4; l++)
					{
						if(actor.containsRect(hero.hitOffsetXTable[l], hero.hitOffsetYTable[l]))
							actor.isDying = true;
					}

					// knock the struck enemy back along the hero's facing
					if(actor.isDying && actor.kindCode != 12)
						switch(hero.facing)
						{
						case 1:
							if(collides(actor))
								actor.posY += 4;
							break;

						case 2:
							if(collides(actor))
								actor.posX -= 4;
							break;

						case 3:
							if(collides(actor))
								actor.posY -= 4;
							break;

						case 4:
							if(collides(actor))
								actor.posX += 4;
							break;

						default:
							break;
						}
				}
				// Effects add to the damage: each sparkle +5, each bat +10, each live arrow +5,
				// and an arrow is used up by its hit. Example: attack level 2 in state 6 on a
				// sparkle gives 8 + 10 + 5 = 23.
				if(hasSparkles)
				{
					for(int j1 = 0; j1 < sparkleCount; j1++)
						if(actor.posX / tileWidth == sparkleX[j1] && actor.posY / tileHeight <= sparkleY[j1] && actor.posY / tileHeight >= sparkleY[j1] - 1)
						{
							actor.isDying = true;
							j += 5;
						}

				}
				if(hasBats)
				{
					for(int k1 = 0; k1 < batCount; k1++)
						if(actor.posX / tileWidth >= batX[k1] / tileWidth && actor.posX / tileWidth <= batX[k1] / tileWidth + 1 && actor.posY / tileHeight == batY[k1] / tileHeight)
						{
							actor.isDying = true;
							j += 10;
						}

				}
				if(hasArrows)
				{
					for(int l1 = 0; l1 < arrowCount; l1++)
						if(arrowAlive[l1] && actor.posX / tileWidth == arrowX[l1] / tileWidth && actor.posY / tileHeight == arrowY[l1] / tileHeight)
						{
							actor.isDying = true;
							j += 5;
							arrowAlive[l1] = false;
						}

				}
				// Health at or below 0 sets the dead state 7.
				if(actor.isDying)
				{
					actor.hitStun = j;
					actor.health -= j;
					if(actor.health <= 0)
						actor.setState((byte)BYTE_7);
				}
			}

		}
		catch(Exception exception) { }
	}

	/**
	 * Queues the request (kind j, count k) and places k actors on random base tiles in rows 1 to
	 * mapRows - 3. Each tile and the one below it must be walkable and free, and each actor gets a
	 * random facing 1–4.
	 */
	public void spawnEnemies(int j, int k, boolean flag)
	{
		if(spawnQueueSize + 1 < slotCount)
		{
			spawnKinds[spawnQueueSize] = j;
			spawnCounts[spawnQueueSize] = k;
			spawnQueueSize++;
		}
		int i1 = 0;
		int j1 = 0;
		boolean flag1 = false;
		for(int i = 0; i < k; i++)
		{
			while(!flag1) 
			{
				i1 = Math.abs(MainCanvas.random.nextInt() % mapCols);
				j1 = Math.abs(MainCanvas.random.nextInt() % (mapRows - 3));
				j1++;
				if(getTile(i1, j1, 0) != baseTileId || getTile(i1, j1 + 1, 0) != baseTileId || !isWalkable(j1 * mapCols + i1) || !isWalkable((j1 + 1) * mapCols + i1) || isOccupied(i1, j1))
					continue;
				flag1 = true;
			}
			int l = Math.abs(MainCanvas.random.nextInt() % 4);
			l++;
			spawnSprite(j, l, i1, j1, flag);
			flag1 = false;
		}

	}

	/**
	 * True when an actor's top-left tile is (j, k) or the tile below it.
	 */
	private boolean isOccupied(int j, int k)
	{
		try
		{
			for(int i = 0; i < sprites.size(); i++)
			{
				Actor actor = (Actor)sprites.elementAt(i);
				if(actor.posX / tileWidth == j && actor.posY / tileHeight == k)
					return true;
				if(actor.posX / tileWidth == j && actor.posY / tileHeight == k + 1)
					return true;
			}

			return false;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Creates an actor of kind j with the next id and facing k at tile (l, i1), nudges it when
	 * needed, and appends it to sprites. An actor created with health 30000 and spawnTimer 0 moves
	 * beside the contact target, or its own tile, when blocked. Any other non-hero actor moves a
	 * tile away if it covers the hero's saved position.
	 */
	public Actor spawnSprite(int j, int k, int l, int i1, boolean flag)
	{
		nextSpriteId++;
		// Mode 4 keeps the collides calls below from starting contact scripts; 3 is set again
		// after placement.
		gameMode = 4;
		Actor actor = new Actor(j, nextSpriteId, flag);
		actor.setFacing(k);
		System.out.println(l + "__" + i1);
		actor.posX = l * tileWidth;
		actor.posY = i1 * tileHeight;
		if(actor.health == 30000 && actor.spawnTimer == 0)
		{
			// place the actor beside its target (or its own tile) when the spawn tile is blocked
			if(!collides(actor))
			{
				Actor actor1 = getSpriteById(targetTeam);
				if(actor1 != null)
				{
					actor.posY = actor1.posY + actor.hitH;
					if(!collides(actor))
						actor.posY = actor1.posY - actor.hitH;
					if(!collides(actor))
					{
						actor.posX = actor1.posX + actor.hitW;
						actor.posY = actor1.posY;
					}
					if(!collides(actor))
					{
						actor.posX = actor1.posX - actor.hitW;
						actor.posY = actor1.posY;
					}
				} else
				{
					int j1 = actor.posX;
					int i2 = actor.posY;
					actor.posY = i2 + actor.hitH;
					if(!collides(actor))
						actor.posY = i2 - actor.hitH;
					if(!collides(actor))
					{
						actor.posX = j1 + actor.hitW;
						actor.posY = i2;
					}
					if(!collides(actor))
					{
						actor.posX = j1 - actor.hitW;
						actor.posY = i2;
					}
				}
			}
		} else
		if(actor.controlType != 1 && (actor.containsPoint(savedHeroX + hero.hitOffsetX, savedHeroY + hero.hitOffsetY) || actor.containsPoint(savedHeroX + hero.hitOffsetX, savedHeroY + hero.hitOffsetY + hero.hitH) || actor.containsPoint(savedHeroX + hero.hitOffsetX + hero.hitW, savedHeroY + hero.hitOffsetY + hero.hitH) || actor.containsPoint(savedHeroX + hero.hitOffsetX + hero.hitW, savedHeroY + hero.hitOffsetY)))
		{
			actor.posY += tileHeight;
			if(!collides(actor))
				actor.posY -= tileHeight * 2;
			if(!collides(actor))
			{
				actor.posX += tileWidth;
				actor.posY = hero.posY;
			}
			if(!collides(actor))
			{
				actor.posX -= tileWidth * 2;
				actor.posY = hero.posY;
			}
		}
		sprites.addElement(actor);
		gameMode = 3;
		System.out.println(actor.state + "_" + actor.actionType);
		return actor;
	}

	/**
	 * Removes the actor whose team equals j; an unknown id is caught and logged. targetTeam is
	 * cleared either way.
	 */
	public void removeSprite(int j)
	{
		targetTeam = -1;
		try
		{
			sprites.removeElementAt(indexOfSprite(j));
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public void removeCurrentSprite()
	{
		removeSprite(targetTeam);
	}

	/**
	 * Enters the loading screen and locks input until afterLoad runs.
	 */
	public void startLoading(String s)
	{
		loadingName = s;
		stepCounter = 0;
		state = STATE_LOADING;
		inputLocked = true;
		dialogActive = true;
		sceneReady = false;
	}

	public void afterLoad()
	{ 
		if(pendingRestore)
		{
			pendingRestore = false;
			cameraX = savedCameraX;
			cameraY = savedCameraY;
			hero.posX = savedHeroX;
			hero.posY = savedHeroY;
			hero.screenX = savedScreenX;
			hero.screenY = savedScreenY;
			hero.facing = savedFacing;
		}
		// Entering the map that holds the checkpoint stores it again.
		if(sceneCmd == 0 && currentMapName.compareTo(talkSceneName) == 0)
			saveCheckpoint();
		if(sceneCmd == 1)
			sceneCmd = 2;
		// On reaching /1.s after the return trip, an inactive kind 4 actor is placed one tile left
		// of the hero.
		if(sceneCmd == 2 && currentMapName.compareTo("/1.s") == 0)
			spawnSprite(4, 1, hero.posX / tileWidth - 1, hero.posY / tileHeight, false).active = false;
		if(sceneCmd == 3)
		{
			scrollScreen(sceneTileX, sceneTileY);
			sceneCmd = -1;
			sceneTileX = -1;
			sceneTileY = -1;
		}
		if(hero.health < 0)
			hero.health = 0;
		hero.resetAnimation();
		hero.stateTimer = 0;
		hasBats = false;
		batTimer = 0;
		hasArrows = false;
		arrowTimer = 0;
		hasSparkles = false;
		sparkleTimer = 0;
		saveGame();
		state = STATE_PLAY;
		sceneReady = true;
		inputLocked = false;
	}

	/**
	 * Creates fresh variable and script lists and loads var.s; waitLoad then runs it.
	 */
	public void initData()
	{
		variables = new Vector();
		scriptLines = new Vector();
		loadScript(mainPack, "/var.s");
		gameMode = 3;
	}

	/**
	 * Runs script lines on the calling thread until the script ends.
	 */
	public void waitLoad()
	{
		while(gameMode != 5) 
			stepScript();
	}

	private void addScriptLine(String s)
	{
		scriptLines.addElement(s);
	}

	/**
	 * Loads script s into scriptLines and resets to its first line; if resourcepack lacks s,
	 * commonPack is used. Each '\r'-terminated line is trimmed and kept when non-empty. The
	 * appended '\r' keeps the last line, and trim drops the '\n' of CRLF endings. Returns false
	 * only for a null name.
	 */
	boolean loadScript(ResourcePack resourcepack, String s)
	{
		totalScriptLines = 0;
		if(s == null)
			return false;
		if(resourcepack.findEntry(s) < 0)
			resourcepack = commonPack;
		gameMode = 4;
		scriptName = s;
		s = new StringBuffer().append(resourcepack.readString(s)).append('\r').toString();
		String s1 = null;
		int i = 0;
		int k = 0;
		scriptLineIndex = 0;
		scriptLines.removeAllElements();
		for(int l = 0; l < s.length(); l++)
			if(s.charAt(l) == '\r')
			{
				s1 = new String(s.substring(i, l).trim());
				i = l;
				if(s1.trim().length() > 0)
				{
					if((s1.charAt(0) == '4' || s1.charAt(0) == 'I') && totalScriptLines == 0)
						totalScriptLines = scriptLines.size();
					scriptLines.addElement(s1);
				}
			}

		if(totalScriptLines == 0)
			totalScriptLines = scriptLines.size();
		System.gc();
		gameMode = 3;
		return true;
	}

	private void startScene(String s)
	{
		heroName = pendingMapName;
		gameMode = 5;
		loadScript(mainPack, s);
		scriptLineIndex = -1;
	}

	/**
	 * Runs one script line: the first character is the command and the rest a comma list read by
	 * getArg. Lines ending in ':' do nothing.
	 */
	public final boolean runScriptLine(String line)
	{
		if(line.charAt(line.length() - 1) == ':')
			return true;
		System.out.println(new StringBuffer().append("CID:").append((int)line.charAt(0)).toString());
		Variable variable = new Variable();
		switch(line.charAt(0))
		{
		case '0':
			scrollScreen(getIntArg(line, 1), getIntArg(line, 2));
			break;

		case '2':
			showMessage("正在保存数据...", 2000, false);
			refreshScreen();
			saveGame();
			resetLevel();
			break;

		case '3':
			loadMap(getArg(line, 1), getArg(line, 2));
			break;

		case '4':
		{
			int j = getIntArg(line, 2);
			// A duration of 0 or less becomes 1000 ms.
			if(j <= 0)
				j = 1000;
			showMessage(getArg(line, 1), j, getBoolArg(line, 3));
			break;
		}

		case '6':
			startScene(getArg(line, 1));
			break;

		case '7':
		{
			String s1 = getArg(line, 1);
			int l = getIntArg(line, 2);
			variable.name = s1;
			variable.value = l;
			variables.addElement(variable);
			break;
		}

		case '8':
			((Variable)variables.elementAt(findVarIndex(getArg(line, 1)))).value = getIntArg(line, 2);
			break;

		case '9':
			// skip forward to the next "a" line when the condition fails
			if(!evalCondition(getArg(line, 1)))
			{
				for(int i = scriptLineIndex; i < scriptLines.size() && ((String)scriptLines.elementAt(i)).compareTo("a") != 0; i++)
					scriptLineIndex++;

			}
			break;

		// ';' ends the script at once.
		case ';':
			gameMode = 5;
			scriptLineIndex = scriptLines.size();
			break;

		case '<':
			spawnSprite(getIntArg(line, 1), parseDirection(getArg(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getBoolArg(line, 5));
			break;

		case '>':
			hero.setFacing(parseDirection(getArg(line, 1).toLowerCase()));
			break;

		case '@':
			removeSprite(getIntArg(line, 1));
			break;

		case 'C':
			getSpriteById(getIntArg(line, 1)).active = getBoolArg(line, 2);
			break;

		case 'E':
			removeCurrentSprite();
			break;

		case 'H':
			startLoading(getArg(line, 1));
			break;

		case 'I':
			afterLoad();
			break;

		case 'M':
			loadLevel(getArg(line, 1));
			break;

		// 'V' raises health, levelTier and moveRange to their caps.
		case 'V':
			addHealth(hero.maxHealth);
			addFury(hero.holdFrames);
			addEnergy(hero.speedLimit);
			break;

		case ']':
			reviveHero();
			break;

		case 'd':
			spawnEnemies(getIntArg(line, 1), getIntArg(line, 2), getBoolArg(line, 3)); 
			break;

		case 'f':
			dialogActive = false; 
			break;

		// 'g': with a checkpoint stored, go back through /start.s; otherwise reopen the
		// checkpoint's pack and script and scroll to the stored tile after loading.
		case 'g':
			if(sceneCmd == 0)
			{
				startScene("/start.s");
				sceneCmd = 1;
				break;
			}
			loadLevel(talkSceneSaved);
			startScene(talkSceneName);
			sceneCmd = 3;
			break;

		case 'i': 
			addHealth(getIntArg(line, 1)); 
			break;

		case 'j': 
			addFury(getIntArg(line, 1)); 
			break;

		case 'k': 
			addGold(getIntArg(line, 1)); 
			break;

		case 'l': 
			addExp(getIntArg(line, 1)); 
			break;

		case 'm': 
			spawnSparkles(); 
			break;

		case 'n': 
			spawnBats(); 
			break;

		case 'o': 
			spawnArrows(); 
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Stores a checkpoint at the current pack, script and hero tile, keeping a tile already set,
	 * and marks it with an inactive kind 4 actor.
	 */
	private void saveCheckpoint()
	{
		talkSceneSaved = heroName;
		talkSceneName = currentMapName;
		if(sceneTileX == -1)
			sceneTileX = hero.posX / tileWidth;
		if(sceneTileY == -1)
			sceneTileY = hero.posY / tileHeight;
		sceneCmd = 0;
		spawnSprite(4, 1, sceneTileX, sceneTileY, false).active = false;
	}

	/**
	 * 'l' gives 2, 'r' 4, 'u' 3, and any other first character 1; s must not be empty.
	 */
	public int parseDirection(String s)
	{
		char c = s.charAt(0);
		if(c == 'l')
			return 2;
		if(c == 'r')
			return 4;
		return c != 'u' ? 1 : 3;
	}

	/**
	 * Swaps 1 with 3 and 2 with 4; any other code gives 1.
	 */
	public int reverseDirection(int j)
	{
		switch(j)
		{
		default:
			return 1;

		case 1:
			return 3;

		case 2:
			return 4;

		case 3:
			return 1;

		case 4:
			return 2;
		}
	}

	/**
	 * Evaluates "name op number" where op is one of < = > !, tried in that order, so the first
	 * listed operator present decides. Example: "hp>3" compares variable hp with 3, and "!" tests
	 * not equal. Unknown variables read as 0.
	 */
	public final boolean evalCondition(String s)
	{
		String as[] = {
			"<", "=", ">", "!"
		};
		int i = 0;
		int k = 0;
		for(int j = 0; j < as.length; j++)
		{
			k = s.indexOf(as[j]);
			if(k >= 0)
			{
				i = j;
				break;
			}
		}

		int l = getVarValue(s.substring(0, k));
		int k1 = parseIntSafe(s.substring(k + 1, s.length()));
		if(k < 0)
			return false;
		switch(i)
		{
		case 0:
			return l < k1;

		case 1:
			return l == k1;

		case 2:
			return l > k1;

		case 3:
			return l != k1;

		default:
			return true;
		}
	}

	/**
	 * Case-insensitive search; -1 when absent.
	 */
	public final int findVarIndex(String s)
	{
		for(int i = 0; i < variables.size(); i++)
			if(((Variable)variables.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0)
				return i;

		return -1;
	}

	/**
	 * Case-insensitive value lookup; 0 when the variable or the list is missing.
	 */
	public final int getVarValue(String s)
	{
		if(variables != null)
		{
			for(int i = 0; i < variables.size(); i++)
			{
				Variable variable = (Variable)variables.elementAt(i);
				if(variable != null && variable.name.toLowerCase().compareTo(s.toLowerCase()) == 0)
				{
					return variable.value;
				}
			}
		}
		return 0;
	}

	/**
	 * Field i, counted from 1, of the comma list after the command character; "<3,left,5,7,false"
	 * with i = 2 gives "left". A missing field gives null.
	 */
	public final String getArg(String s, int i)
	{
		try
		{
			s = new String(s.substring(1, s.length()).trim());
			s = new StringBuffer().append(s).append(",").toString();
			return getField(s, i, ",");
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	/**
	 * True only for "true" in any case; a missing field or other text gives false.
	 */
	public final boolean getBoolArg(String s, int i)
	{
		try
		{
			return getArg(s, i).toLowerCase().compareTo("true") == 0;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	/**
	 * 0 when the field is missing or not a number.
	 */
	public final int getIntArg(String s, int i)
	{
		try
		{
			return parseIntSafe(getArg(s, i));
		}
		catch(Exception exception)
		{
			return 0;
		}
	}

	/**
	 * Runs one line per call while gameMode is 3; past the last line it sets gameMode to 5 and
	 * clears the script.
	 */
	public final synchronized void stepScript()
	{
		if(gameMode == 3)
			if(scriptLineIndex < scriptLines.size())
			{
				runScriptLine((String)scriptLines.elementAt(scriptLineIndex));
				scriptLineIndex++;
			} else
			{
				gameMode = 5;
				scriptLines.removeAllElements();
				totalScriptLines = 0;
			}
	}

	/**
	 * Draws a framed panel of l by i1 at (j, k). With flag true the fill is translucent in the
	 * panel colour, and the size is at least 8 by 16. With flag false the fill is solid 0xe0e0c0
	 * inside a 3-pixel margin. Edge pieces are tiled under clips, then the four corners are drawn
	 * on top.
	 */
	public static void drawPanel(Graphics graphics, int j, int k, int l, int i1, boolean flag)
	{
		if(!flag)
	    {
			graphics.setColor(0xe0e0c0);
			graphics.fillRect(j + 3, k + 3, l - 6, i1 - 6);
	    }
		if(flag)
		{
			if(l < 8)
				l = 8;
			if(i1 < 16)
				i1 = 16;
			colorValue = panelAlpha * 16777216 + panelRed * 65536 + panelGreen * 256 + panelBlue;
			fillColorRect(graphics, colorValue, j + 3, k + 3, l - 6, i1 - 6);
		}
		graphics.setClip(j - 3, k, l - 4, i1);
		for(int j1 = 0; j1 < l / borderTiles[1].getWidth() + 1; j1++)
		{
			drawImageIfPresent(graphics, borderTiles[1], j + borderTiles[1].getWidth() * j1 + 4, k);
			drawImageIfPresent(graphics, borderTiles[7], j + borderTiles[1].getWidth() * j1 + 4, (k + i1) - borderTiles[7].getHeight());
		}

		graphics.setClip(j, k + 3, l, i1 - 6);
		for(int k1 = 0; k1 < i1 / borderTiles[3].getHeight() + 1; k1++)
		{
			drawImageIfPresent(graphics, borderTiles[3], j, k + borderTiles[3].getHeight() * k1);
			drawImageIfPresent(graphics, borderTiles[5], (j + l) - borderTiles[5].getWidth(), k + borderTiles[5].getHeight() * k1);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawImageIfPresent(graphics, borderTiles[0], j, k);
		drawImageIfPresent(graphics, borderTiles[2], (j + l) - borderTiles[2].getWidth(), k);
		drawImageIfPresent(graphics, borderTiles[6], j, (k + i1) - borderTiles[6].getHeight());
		drawImageIfPresent(graphics, borderTiles[8], (j + l) - borderTiles[8].getWidth(), (k + i1) - borderTiles[8].getHeight());
	}

	/**
	 * Fills a rectangle with an ARGB colour through drawRGB, so the alpha byte takes effect.
	 */
	public static void fillColorRect(Graphics graphics, int j, int k, int l, int i1, int j1)
	{
		int ai[] = new int[i1 * j1];
		for(int k1 = 0; k1 < i1 * j1; k1++)
			ai[k1] = j;

		graphics.drawRGB(ai, 0, i1, k, l, i1, j1, true);
	}

	/**
	 * Field j, counted from 1, between separators s1; the last field runs to the end, and null
	 * means there are fewer fields. "a b c", 2, " " gives "b".
	 */
	public static String getField(String s, int j, String s1)
	{
		int k = indexOfNth(s, j, s1);
		if(k == -1)
			return null;
		else
			return new String(s.substring(k, indexOfField(s, j, s1)));
	}

	/**
	 * Start index of field j: 0 for the first, otherwise just past the (j-1)th separator; -1 when
	 * there are too few separators. j must be 1 or more.
	 */
	public static int indexOfNth(String s, int j, String s1)
	{
		if(j == 1)
			return 0;
		int k = 0;
		int i = 1;
		do
		{
			int l = s.indexOf(s1, k);
			i++;
			if(l != -1)
				k = l + s1.length();
			else
				return -1;
		} while(i != j);

		return k;
	}

	/**
	 * End index of field j: the position of the jth separator, or the string length when there is
	 * none.
	 */
	public static int indexOfField(String s, int j, String s1)
	{
		int k = 0;
		int i = 0;
		while(true) 
		{
			int l = s.indexOf(s1, i);
			k++;
			if(l == -1)
				return s.length();
			if(k == j)
				return l;
			i = l + s1.length();
		}
	}

	/**
	 * Integer value of s, or 0 for null or text that is not a number.
	 */
	public static int parseIntSafe(String s)
	{
		try
		{
			return Integer.valueOf(s);
		}
		catch(Exception exception)
		{
			return 0;
		}
	}

	/**
	 * Sends text s1 as an SMS to number s through the Wireless Messaging API; any failure to open,
	 * build or send gives false.
	 */
	public boolean sendSms(String s, String s1)
	{
		MessageConnection messageconnection = null;
		boolean flag = true;
		try
		{
			s = new StringBuffer().append("sms://").append(s).toString();
			messageconnection = (MessageConnection)Connector.open(s);
			TextMessage textmessage = (TextMessage)messageconnection.newMessage("text");
			textmessage.setAddress(s);
			textmessage.setPayloadText(s1);
			messageconnection.send(textmessage);
		}
		catch(Throwable throwable)
		{
			flag = false;
		}
		// success is only reported when the connection could also be closed
		if(messageconnection != null)
		{
			try
			{
				messageconnection.close();
				return flag;
			}
			catch(Exception exception)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Shows a form offering a paid revive or exit; commandAction handles the choice.
	 */
	public void showGameOver()
	{
		gameOverForm = new Form("游戏结束");
		gameOverForm.append("点击复活人物将在原地满血复活，资费2.0元。");
		confirmCommand = new Command("复活", 4, 1);
		exitCommand = new Command("退出", 2, 1);
		gameOverForm.addCommand(confirmCommand);
		gameOverForm.addCommand(exitCommand);
		gameOverForm.setCommandListener(this);
		GameMidlet.display.setCurrent(gameOverForm);
	}

	/**
	 * Sends the health purchase message and refills health only when it succeeds; the shop closes
	 * either way.
	 */
	public void payAndRevive()
	{
		if(sendSms(smsNumber, new StringBuffer().append(billingCode).append("GOODLUCKCOMEON!").toString()))
		{
			hero.health = hero.maxHealth;
			shopMenu = null;
			state = STATE_PLAY;
		} else
		{
			shopMenu = null;
			state = STATE_PLAY;
		}
	}

	/**
	 * Shows the paid next-level form, but only when mapPath differs from "/map1.png".
	 */
	public void showNextLevelDialog()
	{
		if(mapPath.compareTo("/map1.png") != 0)
		{
			nextLevelPending = true;
			gameOverForm = null;
			nextLevelForm = new Form("进入下一关！");
			nextLevelForm.append("恭喜您,您现在已经轻松过关,您想进入下一关吗？点击确定发送短信进入下一关，点击取消则退出游戏。短信发送成功收费2.0元。");
			confirmCommand = new Command("确定", 4, 1);
			exitCommand = new Command("取消", 2, 1);
			nextLevelForm.addCommand(confirmCommand);
			nextLevelForm.addCommand(exitCommand);
			nextLevelForm.setCommandListener(this);
			GameMidlet.display.setCurrent(nextLevelForm);
		}
	}

	/**
	 * Handles the game-over and next-level forms. On the game-over form, revive refills health
	 * when the message is sent and exits the application when sending fails, while exit saves and
	 * returns to the title. On the next-level form, a failed send or cancel exits.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if(displayable == gameOverForm)
			if(confirmCommand == command)
			{
				if(!sendSms(smsNumber, new StringBuffer().append(reviveBillingCode).append("GOODLUCKCOMEON!").toString()))
				{
					state = -1;
					if(sound != null)
						sound.stopAndRewind();
					GameMidlet.exitGame();
					return;
				}
				hero.health = hero.maxHealth;
				GameMidlet.display.setCurrent(this);
			} else
			{
				saveGame();
				resetLevel();
				GameMidlet.display.setCurrent(this);
			}
		if(displayable == nextLevelForm)
			if(command == confirmCommand)
			{
				if(sendSms(smsNumber, new StringBuffer().append(billingCode).append("GOODLUCK!").toString()))
				{
					nextLevelPending = false;
					GameMidlet.display.setCurrent(this);
				} else
				{
					GameMidlet.exitGame();
					GameMidlet.display.setCurrent(this);
				}
			} else
			if(command == exitCommand)
			{
				GameMidlet.exitGame();
				GameMidlet.display.setCurrent(this);
			}
	}

	/**
	 * Returns the first four bytes of resource s as text in the default encoding, or an empty
	 * string when it cannot be read.
	 */
	public String readResourceHeader(String s)
	{
		String s1 = "";
		InputStream inputstream = null;
		byte abyte0[] = new byte[4];
		try
		{
			inputstream = getClass().getResourceAsStream(s);
			inputstream.read(abyte0);
			inputstream.close();
			s1 = new String(abyte0);
		}
		catch(Exception exception)
		{
			System.out.println(new StringBuffer().append("readUTF Error.").append(exception.toString()).toString());
		}
		finally
		{
			abyte0 = null;
			inputstream = null;
		}
		return s1;
	}
}
