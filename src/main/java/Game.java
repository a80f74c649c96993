/*
 * Runs the whole game on one canvas: a background thread ticks every `interval` milliseconds, and
 * each tick runs at most one script line through runScript, updates the current `state`, then
 * repaints. paint draws whatever `state` selects, while keyPressed and UIEvent move between states
 * and set the held-key flags the tick reads. A line-based script (vCommand, point, scriptState)
 * loads packs and maps, spawns and removes NPCs, shows messages and ends scenes. Sprites live in
 * vSprite with the player role always added first, so index 0 is the role during play. Settings
 * persist in the record store "SG1" and the saved game in "S1". Paid actions (revive, next level,
 * buying HP) send a text message through the wireless messaging API and act on whether sending
 * succeeded.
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

public class Game extends XCanvas
  implements Runnable, CommandListener {

  /*------------------------------
        帮助按键 Help Key
  ------------------------------*/
  final static String TXT_FH = ":"; //分割线
  /**
   * Entry 0 is the story introduction, shown by item 0 of the game info menu. Entry 1 is the about
   * text, shown by item 2. UIEvent wraps each one with getStrings to gameWidth - 20 pixels. The
   * leading "\n\n" becomes blank lines at the top of the scrolling list, because getStrings emits
   * an empty line for each newline it meets.
   */
  final static String[] TXT_HELP = {"\n\n" +
                                    "      " + "战国无双-兵临城下\n\n" +
                                    "      " + "烽火连天，狼烟飘荡，动乱的战国时代，正是英杰辈出的时代。众多的招式、夺目的必杀技，让你感受的驰骋的乐趣，完善的道具、曲折的剧情，令你尽融其中。《战国无双-兵临城下》，再次回到广袤的战场，是否可以解救齐的灭国危难，尽在你的指掌之间。\n\n",
      "\n\n" +
      "      " + "战国无双-兵临城下\n\n" +
      "版本号：" + "1.0.0\n\n" +
      "公司全称\n" +
      " 星辰游戏工作室\n" +
      " 公司简称 " + "星辰\n\n" +
      " 业务负责人\n" +
      " 李明\n" +
      " 联系电话\n" +
      " 010-00000001\n" +
      "sales@mail.example\n\n" +
      " 客服联系人:王华\n" +
      "座机:010-0000002\n" +
      "手机:1300000000\n" +
      "E-MAIL:service@mail.example\n"
  };
  /*--------------------------------
         游戏操作说明Operation Helps
  --------------------------------*/
  final static String[] TXT_OPERATION = {
      "\n\n" +
      "      " + "战国无双-兵临城下\n\n" +
      "         " + "- 操作说明 -\n\n" +"单击5键：砍杀\n" +
      "3键：挑杀\n" +
      "双击5键：砍杀+扫杀\n" +
      "按住5键：聚气\n" +
      "#键：必杀技\n" +
      "0键：显示缩微地图\n" +
      "方向键：4方向行走\n" +
      "右软键：游戏菜单\n"
  };
  /**
   * Five hints cycled along the bottom edge during play while optionData[2] is 1. paint counts
   * iTuTime from 0 to 248 and shows TXT_TUTORIAL[iTuTime / 50], so each hint stays for 50 frames
   * and the index never passes 4.
   */
  final static String[] TXT_TUTORIAL = {
      "单击5键：普通砍杀",
      "3键：挑杀",
      "双击5键：扫杀",
      "按住5键：聚气",
      "单击#键：必杀技"
  };
  /*--------------------------------
      游戏主和二级菜单Menu Text
  --------------------------------*/
  final static String TXT_MONEYR = "金币";
  /**
   * Order matters: keyPressed in STATE_MENU switches on the highlighted index, so 0 opens the
   * start submenu, 1 the info menu, 2 the settings menu and 3 quits the application.
   */
  final static String[] TXT_MAINMENU = {
      "开始游戏", "帮助信息", "游戏设置", "退出游戏"
  };
  /**
   * UIEvent maps index 0 to startGame(false) and index 1 to startGame(true). Index 1 only loads
   * when optionData[3] is nonzero; otherwise a "no saved data" message is shown instead.
   */
  final static String[] TXT_STARTGAME = { //Start Game Menu text
      "新的游戏", //New Start Game
      "继续游戏" //Continue Game
  };
  final static String TXT_SY = "剩余点数:";
  /**
   * gameSetUpRefrash appends entry 0 to a settings label when that option byte is nonzero, and
   * entry 1 when it is 0.
   */
  final static String[] TXT_OPTION = { //On Off
      "开", "关"
  };
  final static String TXT_PRICE = "价格:";
  final static String TXT_GAMEMISSION = "当前任务:";

  /**
   * Indices handled by UIEvent for systemMenu: 0 resumes play, 1 shows the controls text, 2 opens
   * the in-game settings (STATE_GAMESETUPMENU1), and 3 saves and returns to the main menu.
   */
  final static String[] TXT_SYSTEMMENU = {
      "返回游戏", "操作说明", "游戏设置", "保存退出"
  };
  final static String[] TXT_GAMEINFO = {
      "游戏信息", //Game Help
      "操作说明", //Game Operation Help
      "游戏关于"
  };
  /**
   * One label per option byte: entry i describes optionData[i] for i = 0..2. gameSetUpRefrash
   * rewrites each menu item as label plus on/off, so the order here must match those indices.
   */
  final static String[] TXT_GAMESETUPMENU = {
      "音乐音效：", //Voice And Effect
      "透明效果：", "帮助提示："
  };
  /**
   * Lines of the HP purchase menu that the 9 key opens. In STATE_JIAXUEMENU any confirm key calls
   * buyXUE whichever line is highlighted, so the lines serve as a notice, not as separate choices.
   */
  final static String[] TXT_JIAXUE = {
      "点击加血", "发送短信", "增加血量", "每条2元"
  };
  final static String TXT_SAVEING = "正在保存数据..."; //Data is Saving.---
  final static String TXT_SKILLPOINT = "技能点:"; //Skill Point
  final static String TXT_BUYHIT = "金钱不足！"; //Not Enough Money
  final static String TXT_MONEY = "金钱:"; //Money
  final static String TXT_NOTFIGHT = "这边不行";
  final static String TXT_ARMFULL = "物品箱已满";
  final static String TXT_NOMAGICUSE = "魔法不足";
  final static String TXT_LEVELUP = "升级至:"; //Level Up
  final static String TXT_GETMONEY = "得到金钱:"; //Get Money
  final static String TXT_GET = "得到:"; //Get
  final static String TXT_LEVEL = "级";
  final static String TXT_DONTUSEARM = "等级未达到";
  /**
   * Hint drawn in yellow at (130, 0) on every play frame, just after the HP and MP gauges.
   */
  final static String TXT_TISHI = "按9键买血11";

  /**------------------------------------------------------------------------**
   *** 数据类型 Data type
   /**------------------------------------------------------------------------**/
  byte[] bronze = {
      7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
  byte[] crystal = {
      11, 14, 18, 19, 24, 29, 33};
  byte[] gold = {
      9, 12, 15, 20, 25, 30, 34};
  byte[] wine = {
      21, 31};

  public static int[] scoreSelect = new int[3];
  public static int scoreid;

  /**
   * 保存电话号码和分数
   */
  String[] phone = new String[5];
  String[] score = new String[5];
  /**------------------------------------------------------------------------**
   *** 技能参数 Number of Skill Parameter
   /**------------------------------------------------------------------------**/
  final static byte DATA_ID = 0;
  final static byte DATA_TYPE = 1;
  final static byte DATA_PRICE = 2;
  final static byte DATA_REQ = 3;
  final static byte DATA_HP = 4;
  final static byte DATA_MP = 5;
  final static byte DATA_ATTACK = 6;
  final static byte DATA_DEFEND = 7;
  final static byte DATA_ODDS = 8;
  final static byte DATA_SP = 9;

  final static byte SKILL_TYPE = 1;
  final static byte SKILL_MP = 5;
  final static byte SKILL_ODDS = 7;
  final static byte SKILL_LEVELMAX = 4;
  final static byte SKILL_BASE = 6;
  final static byte SKILL_TIME = 9;

  /*---------------
        状态
    ---------------*/
  byte oldState;
  /**
   * 暂停前的状态值
   */
  byte notifyState;

  /**
   * LOGO状态值
   */
  final static byte STATE_LOGO = 100;
  /**
   * MANU状态值
   */
  final static byte STATE_MAIN = 101;
  /**
   * HELP状态值
   */
  final static byte STATE_HELP = 102;
  /**
   * OPERATION状态值
   */
  final static byte STATE_OPERATION = 103;
  /**
   * MENU状态值
   */
  final static byte STATE_MENU = 104;

  /**
   * 游戏状态
   */
  final static byte STATE_SCENE = 99;

  /**
   * 正常状态值
   */
  final static byte STATE_NORMAL = 11;
  /**
   * 说话状态值
   */
  final static byte STATE_SAY = 12;
  /**
   * 加载状态值
   */
  final static byte STATE_LOAD = 13;
  /**
   * 显示消息状态值
   */
  final static byte STATE_MESSAGE = 14;
  /**
   * 系统菜单STATE
   */
  final static byte STATE_SYSTEMMENU = 18;

  /**
   * 显示消息的状态值HELPIMG_STATE
   */
  final static byte STATE_DRAWHELPIMG = 39;

  /**
   * 游戏信息菜单
   */
  final static byte STATE_GAMEINFOMENU = 41;

  /**
   * 显示消息的状态值OPTIONIMG_STATE
   */
  final static byte STATE_DRAWOPTIONIMG = 42;

  /**
   * 场景菜单STATE
   */
  final static byte STATE_SCENEMENU = 43;

  /**
   * 游戏设置
   */
  final static byte STATE_GAMESETUPMENU = 48;

  /**
    * 游戏设置
    */
  final static byte STATE_GAMESETUPMENU1 = 49;

  /**
   * 显示爆炸
   */
  final static byte STATE_SHOWBLAST = 50;

  /**
   * 开始游戏菜单
   */
  final static byte STATE_STARTGAME = 51;

  /**
   * 接到信息状态
   */
  final static byte STATE_NOTIFY = 52;

  /**
   * 加血菜单
   */
  final static byte STATE_JIAXUEMENU = 53;
  /**
   * 状态值
   */
  static byte formState;
  /**
   * 状态值
   */
  static byte state;

  /**
   * Held-key flags that keyPressed sets and the tick reads through roleMoveUpdate. Releasing any
   * key clears all of them at once. kLOCK is separate: script_loadStart sets it and
   * script_loadFinish clears it, and while it is true keyPressed drops every key.
   */
  public static boolean kUP,
    /**
     * DOWN
     */
    kDOWN,
    /**
     * LEFT
     */
    kLEFT,
    /**
     * RIGHT
     */
    kRIGHT,
    /**
     * LOCK
     */
    kLOCK,
    /**
     * STAR
     */
    kSTAR,
    /**
     * DIEZ
     */
    kDIEZ,
    /**
     * 5Down
     */
    k5Down;
  /**
   * 按住5键的时间
   */
  public int k5PressedTime = 0;

  /**
   * Destination number passed to sendSMS by buyXUE and by both paid forms in commandAction.
   */
  String gatewayID = "YOUR_SMS_GATEWAY";
  /**
   * Built once during construction by appending the first four bytes of the resource /sms.txt, as
   * read by ReadText. It prefixes the text of the revive message sent from the game over form.
   */
  public String smsResurgeID = "YOUR_RESURGE_SERVICE_ID" + ReadText("/sms.txt"); //标识代码
  /**
   * Same construction as smsResurgeID. It prefixes both the HP purchase message and the next-level
   * message.
   */
  public String smsBuyID = "YOUR_BUY_SERVICE_ID" + ReadText("/sms.txt"); //标识代码
  /**
   * Created by gameover. commandAction recognises it by identity to handle revive or quit.
   * isEnter_nextLevel drops it when it builds buyForm.
   */
  Form gameOverForm;
  Form f;
  Form form2;
  /**
   * Built by isEnter_nextLevel. commandAction checks it by identity to choose between paying to
   * continue and exiting.
   */
  Form buyForm;
  Form isSendScoreForm;
  /**
   * Recreated each time gameover or isEnter_nextLevel builds a form. commandAction compares
   * commands by identity, so these always refer to the most recently built form.
   */
  Command backCmd;
  Command okCmd;
  private boolean isPause = false;

  /**
   * Counts uses of the * refill. keyPressed allows a refill while the count is at most 5, so
   * starting from 0 there are six refills. The field is static, so it is shared across games
   * within one run.
   */
  public static int starUses = 0;

  /**
   * Facing codes stored in Sprite.currentDir, read by spriteCanMove and npcMove. Movement "way"
   * codes used by roleMove, mapMove and isRoleAtCenter are a separate numbering (1 up, 2 right, 3
   * down, 4 left); getKeyDir converts a way into one of these facing values. getDir maps the
   * script letters l, r and u to LEFT, RIGHT and UP, and anything else to DOWN.
   */
  final static byte UP = 3,
    /**
     * DOWN
     */
    DOWN = 1,
    /**
     * LEFT
     */
    LEFT = 2,
    /**
     * RIGHT
     */
    RIGHT = 4,
    /**
     * UP_LEFT
     */
    UP_LEFT = 5,
    /**
     * UP_RIGHT
     */
    UP_RIGHT = 6,
    /**
     * DOWN_LEFT
     */
    DOWN_LEFT = 7,
    /**
     * DOWN_RIGHT
     */
    DOWN_RIGHT = 8;

  /**
   * RED
   */
  final static int COLOR_RED = 0xff0000,
    /**
     * BROWN
     */
    COLOR_BROWN = 0xc55626,
    /**
     * WHITE
     */
    COLOR_WHITE = 0xffffff,
    /**
     * YELLOW
     */
    COLOR_YELLOW = 0xffff00,
    /**
     * GRAY
     */
    COLOR_GRAY = 0x727272,
    /**
     * BLACK
     */
    COLOR_BLACK = 0,
    /**
     * GRAY2
     */
    COLOR_GRAY2 = 0x222222,
    /**
     * BLUE
     */
    COLOR_BLUE = 0x0000ff;

  /**
   * 旋转90
   */
  public final static int UI_RATATE_90 = 90,
    /**
     * 旋转180
     */
    UI_RATATE_180 = 180,
    /**
     * 旋转270
     */
    UI_RATATE_270 = 270,
    /**
     * 水平翻转
     */
    UI_FLIP_HORIZONTAL = 8192,
    /**
     * 垂直翻转
     */
    UI_FLIP_VERTICAL = 16384;

  /**
   * Created once in the constructor and started immediately. It runs run(), whose loop never
   * returns.
   */
  private Thread thread; //Threads

  /**
   * 刷新时间
   */
  public static int interval;

  /**
   * sPack is the current scene pack: goto_main replaces it with the menu pack, startGame drops it,
   * and script_loadPack opens each new scene pack. cPack is opened once in the constructor and
   * kept. loadCommandList falls back to cPack when a script is not found in the pack it is given.
   */
  static Pack sPack,
      cPack, //co.pak
      soPack;
  /*************************************************
      图片
   *************************************************/
  String soundFile = " ";
  static Image logoImg,
    mainImg,
    arrowDownImg;
  /**
   * Nine-piece frame cut from /r.png into 8x8 tiles. drawImageRect uses indices 0, 2, 6 and 8 as
   * corners, 1 and 7 as the top and bottom edges, and 3 and 5 as the sides, so the sheet must
   * yield at least nine tiles.
   */
  static Image rectImg[],
    proImg,
    treeImg,
    maskImg;
  static Image[] rainImg;
  /**
   * A 3x3 block of the map's base tile, built by rebuildBaseMap. paint stamps it every third cell
   * to cover the floor in one draw per block, then draws only the non-base tiles one by one.
   */
  static Image bgTileImg;
  static Image ltImg;
  static Image glareImg;
  static Image powerLightImg; //气
  static Image fireImgAll;
  static Image plWordImgAll;
  /**
   * Caption frames for the special attack. paint picks plWordImg[role.mp / 50 - 1], so it shows
   * only for mp from 50 to 199, which selects index 0..2.
   */
  static Image plWordImg[];
  static Image blastImg[];
  /**
   * 石头
   */
  static Image stoneImgAll;
  /**
   * 石头图片数组
   */
  static Image stoneImg[];

  public static Image starImg;
  public static Image mpImgAll;
  public static Image mpImg[];
  public static Image hpImg;

  public static Image arrowAll;
  public static Image arrowImg[];
  public static Image fireImg[];
  public static Image eStarImg;
  public static Image eFireImg;

  /**
   * Four orientations of one image, made in goto_main: index 0 as loaded, then createImage results
   * for 270, 180 and 90 in that order.
   */
  public static Image eMoonImg[];

  static Image MainMenubgImg;

  public static Image alphaImg[] = new Image[3];
  static int maskBytes[][] = new int[3][1],
    srcsBytes[][] = new int[3][1];
  static int maskW[] = new int[3],
    maskH[] = new int[3];
  public static int blendMode[] = {
      2, 1, 3, 0, 1, 3, 1, 1, 0};

  /**
   * The Graphics object of the paint call in progress, saved at the start of paint so the minimap
   * and speech-bubble code draw through it.
   */
  Graphics bg;
  /**
   * 菜单状态值
   */
  int menuState,
    /**
     * infomenuState 菜单的状态值
     */
    infomenuState,
    /**
     * pointY s
     */
    pointY;

  String messageString;
  /**
   * 存储音乐开关的标记值。
   */
  public static byte[] optionData = new byte[4];
  /*************************************************
      色
   *************************************************/
  public static int A = 0x60,
    /**
     * R
     */
    R = 0x00,
    /**
     * G
     */
    G = 0x00,
    /**
     * B
     */
    B = 0x00,
    /**
     * ARGB
     */
    argb;

  /*************************************************
      粒子
   *************************************************/
  public ParticleGroup skypg;
  /**
   * 雪的
   */
  static boolean isSnow = false,
    /**
     * 雨的
     */
    isRain = false;

  /**
   * Static initialisers run in textual order, so fireX and fireY below are sized from this value
   * when the class loads. Changing it later does not resize them.
   */
  public static int MAXFIRENUM = 10;
  public static int MAXSTONENUM = 3;
  /**
   * Pixels that each falling stone drops per frame. paint only applies it in STATE_NORMAL, so
   * stones freeze while a menu is open.
   */
  public static int stoneStep = 6;
  public static int MAXARROWNUM = 20;
  /**
   * Per frame in STATE_NORMAL, each arrow moves this many pixels left and the same number down,
   * which gives a 45 degree diagonal.
   */
  public static int arrowStep = 4;
  /**
   * True while the fire effect is active. paint advances fireTime only in STATE_NORMAL and clears
   * the flag at 70 frames. checkFight adds damage to any sprite standing on a fire cell while it
   * is set.
   */
  static boolean bFired = false;
  static int fireX[] = new int[MAXFIRENUM];
  static int fireY[] = new int[MAXFIRENUM];

  static int fireTime = 0;

  /**
   * Stone volley active. paint ends it after 60 play frames, and checkFight adds 10 damage for
   * each stone a sprite stands under.
   */
  static boolean bStoneGeted = false;
  static int stoneX[] = new int[MAXSTONENUM];
  static int stoneY[] = new int[MAXSTONENUM];

  static int stoneTime = 0;

  /**
   * Arrow volley active for 100 play frames. arrowShow[j] turns false once arrow j hits a sprite
   * in checkFight, so each arrow deals damage once.
   */
  static boolean bArrowGeted = false;
  static int arrowX[] = new int[MAXARROWNUM];
  static int arrowY[] = new int[MAXARROWNUM];
  static boolean arrowShow[] = new boolean[MAXARROWNUM];
  static int arrowTime = 0;

  /**
   * Frame counter for the tutorial hints, wrapping from 248 back to 0.
   */
  int iTuTime = 0;
  /**
   * Set by the # key. paint slides the caption across the bottom edge and clears the flag after 50
   * play frames.
   */
  boolean bPlWordMove = false;
  int iShwTime = 0;

  /**
   * Counts the 8 frames of the blast drawn around the role. Each of the four blast images is shown
   * for two frames, at index iBlastTime / 2.
   */
  int iBlastTime = 0;
  boolean bShowBlast = false;

  /*************************************************
      地图
   *************************************************/
  String mapName;
  /**
   * Set when the # key swaps mapTiles to the darkened set. startGame clears it, and load puts the
   * normal tiles back.
   */
  boolean bMapAlpha = false;
  int iGcTimes = 0;
  /**
   * Map file bytes. Bytes 0..3 hold width, height, cellWidth and cellHeight. Then come width *
   * height * MAX_LAYER tile bytes, one group of MAX_LAYER per cell in row-major order. After that:
   * a trigger count, the trigger entries and a base block byte. Tile byte values: 0 on layer 0 or
   * a negative value on any layer makes the cell impassable, and the absolute value minus 1
   * indexes mapTiles.
   */
  byte[] mapData;
  /**
   * 精灵
   */
  public static byte[] sprData;
  /**
   * spr长度
   */
  public static byte sprDataLength = 44;

  /**
   * Points at either mapTilesBak (normal) or mapTilesAlpha (darkened). rebuildBaseMap has to run
   * after every switch because bgTileImg is copied from the current set.
   */
  Image[] mapTiles;
  Image[] mapTilesAlpha;
  Image[] mapTilesBak;

  /**
   * Sprite
   */
  static Sprite role;
  /**
   * 游戏中的精灵
   */
  static Vector vSprite = new Vector(),
    /**
     * 游戏中的粒子
     */
    vPar = new Vector();
  /**
   * LAYER最大值
   */
  byte MAX_LAYER = 2;

  /**
   * X坐标
   */
  int x,
    /**
     * Y坐标
     */
    y;

  /**
   * scriptFile[i] names the trigger script for map cell scriptFileOff[i]. Both arrays are filled
   * by load from the trigger table of the map.
   */
  String currentSceneScript,
    /**
     * 场景脚本
     */
    scriptFile[];
  /**
   * 场景脚本LINE
   */
  int scriptFileOff[],
    /**
     * 地图宽度
     */
    width,
    /**
     * 地图高度
     */
    height,
    /**
     * 单元宽度
     */
    cellWidth,
    /**
     * 单元高度
     */
    cellHeight,
    /**
     * 显示单元W
     */
    showCellW,
    /**
     * 显示单元H
     */
    showCellH;

  /**
   * Number of filled entries in the sprite image cache. loadSpriteTiles stores each new image at
   * this index and increments it; freeSpriteImages resets it to 0.
   */
  static byte spriteImageMax;
  static byte spriteMax = 20;
  static String spriteImageName[] = new String[spriteMax];
  static Image spriteImages[] = new Image[spriteMax];
  /**
   * 选择方向
   */
  byte way;

  /**
   * Side outputs of spriteCanMove. nextCellID holds the last foot cell it tested, and currentNpcID
   * the ID of the sprite involved in the last collision. attack, npcAI and script_delCurrentNpc
   * read them afterwards, so they are only meaningful right after a spriteCanMove call.
   */
  int currentNpcID,
    nextCellID;
  /**
   * 单元真正的状态值
   */
  boolean checkNextCell,
    /**
     * RoleHit 真正的状态值
     */
    checkRoleHit;

  /**
   * 地图ReadPoint
   */
  int mapReadPoint,
    /**
     * 加载时间
     */
    loadTimes,
    /**
     * 显示时间
     */
    showTimes;

  /**
   * keyStar 时间
   */
  int keyStarTimes;
  /**
   * Set by script_loadPack. script_call copies it into loadGamePackName, which save writes so a
   * loaded game can reopen the same pack.
   */
  String loadPackName = null;
  /**
   * 当前脚本单元Id
   */
  int currentScriptCellID;
  static String mapImageFile;
  /**
   * PrevCell 真正状态值
   */
  boolean prevCellIsScript;
  /**
   * loadGamePackName
   */
  String loadGamePackName,
    prevLoadPackName = new String(" ");
  /**
   * NPC的最大Id
   */
  int npcMax,
    old_rolelevel;
  /**
   * isLoad
   */
  boolean isLoad;
  /**
   * Load_X
   */
  int load_x,
    /**
     * Load_Y
     */
    load_y,
    /**
     * Load_Role_Mapx
     */
    load_role_mapx,
    /**
     * Load_Role_Mapy
     */
    load_role_mapy,
    /**
     * Load_Role_X
     */
    load_role_x,
    /**
     * Load_Role_Y
     */
    load_role_y;
  /**
   * Load_Role_Dir
   */
  byte load_role_dir;

  /**
   * GoodsMax数目
   */
  int openDealingMax;
  /**
   * Capacity of npcsFile and npcsOdds. script_addNpcs only records a new type while npcsMax + 1 <
   * NPCS_TYPE_MAX, so at most four types are stored.
   */
  int NPCS_TYPE_MAX = 5;
  /**
   * npcsFile
   */
  int npcsFile[] = new int[NPCS_TYPE_MAX],
    /**
     * npcsOdds
     */
    npcsOdds[] = new int[NPCS_TYPE_MAX],
    /**
     * npcsMax
     */
    npcsMax,
    /**
     * Role的JnID
     */
    roleJnID,
    /**
     * baseBlock的开始值
     */
    baseBlock;

  /**
   * Set true by script_loadStart and cleared by the script command 'f'. While true, attack()
   * always chops instead of starting a blocked NPC's script.
   */
  public static boolean isFightScene;
  /**
   * isDrawGameMenu
   */
  boolean isDrawGameMenu = true,
    isPlay = false;

  int countNum = 0;
  int bombImg_X;
  int bombImg_Y;
  /**
   * Return point of a transfer: the pack, scene script and cell saved by addTrans. save and
   * startLoad carry these values together with transNum.
   */
  String transPak = " ";
  /**
   * TransScript " "
   */
  String transScript = " ";
  int transX;
  int transY;
  /**
   * Transfer step read by the 'g' command and script_loadFinish: -1 means none, 0 means a return
   * point is marked, 1 means 'g' ran from 0 and becomes 2 on the next scene finish, 2 places the
   * marker NPC when scene "/1.s" finishes loading, and 3 means 'g' jumped back and the next scene
   * finish walks the role to transX, transY and then resets to -1.
   */
  int transNum = -1;

  String getArmString = "";

  int keyStar;

  /**
   * 显示缩微地图
   */
  boolean isShowSMap = false;

  int ROLE_TYPE = 2;

  final static int ARMMAX = 30;

  int nextExp;
  boolean isfirst = true;

  int roleLength;

  int currentHPArmID,
    currentMPArmID;

  /**
   * Combo tracking for the 5 and OK keys. Each accepted chop within 550 ms of the previous press
   * increments keyPresses, and an accepted chop after a longer gap resets it to 0. Once it reaches
   * 2, the next press sweeps instead. For example, accepted presses at 0, 300 and 600 ms give 0, 1
   * and 2, and a fourth quick press sweeps.
   */
  int keyPresses;
  long keyTimes;

  /**
   * 系统菜单
   */
  List systemMenu,
    /**
     * 显示信息的菜单
     */
    showMessageMenu,
    /**
     * 游戏信息菜单
     */
    gameInfoMenu,
    /**
     * 帮助信息菜单
     */
    helpList,
    /**
     * 操作信息菜单
     */
    operationList,
    /**
     * 主菜单
     */
    menuList,
    /**
     * 游戏设置菜单
     */
    gameSetUpMenu,
    /**
     * roleMenu
     */
    roleMenu,
    /**
     * 开始菜单
     */
    startGameMenu,
    /**
     * buyXue
     */
    buyXue;
  /**
   * 等待的脚本状态值
   */
  public final static byte SCRIPT_WAIT = 3;
  /**
   * 脚本Busy的状态值
   */
  public final static byte SCRIPT_BUSY = 4;
  /**
   * No script is running. roleMove and spriteCanMove only start trigger or NPC scripts in this
   * state, so an NPC script never starts while another one is running.
   */
  public final static byte SCRIPT_NULL = 5;

  /**
   * sayStrings String[]
   */
  static String[] sayStrings;
  /**
   * sayUserName的保存名称
   */
  String sayUserName;
  /**
   * sayTimes
   */
  int sayTimes,
    /**
     * 消息睡眠TIME
     */
    messageSleepTime,
    /**
     * 消息时间
     */
    messageTimes;

  /**
   * Wrapped lines of the message currently shown, produced by getStrings in script_showMessage and
   * showMessage.
   */
  static String[] messageStrings,
      sysMsgStrings;
  boolean loadFinish = true; //加载完成
  String loadString;
  String testString = " ";

  /**
   * 当前点数
   */
  private static int point;
  /**
   * 大小点数
   */
  public int pointSize; //脚本大小

  /**
   * 命令向量
   */
  private static Vector vCommand;
  /**
   * 变量向量
   */
  public static Vector vVariable;

  /**
   * SCRIPT_WAIT lets runScript execute the next line. SCRIPT_BUSY pauses the script until
   * something sets SCRIPT_WAIT again. SCRIPT_NULL means the script has ended and the command list
   * has been cleared.
   */
  public static int scriptState; //脚本STATE

  /**
   * Last file passed to loadCommandList. load copies it into currentSceneScript, which save stores
   * as the scene to call again after loading.
   */
  String currentScriptFile;

  public boolean isFirstBgImage = true;
  public int oldStartX, oldStartY; //屏幕


  /**
   * Construction order: read settings, open the common pack and logo pack, start sound, set
   * STATE_LOGO, then start the tick thread. Its first STATE_LOGO tick calls goto_main to load the
   * menu pack and show the title screen.
   */
  public Game() {
    System.out.println("===YOUR_SERVICE_ID====" + ReadText("/sms.txt"));

    // Called before any Pack object is created below.
    Pack.initPakInfo(); //开始读Pak文件

    //读档
    try {
      // Record 1 of "SG1" holds the four option bytes: sound, lighting effect, tutorial hints, and
      // at index 3 the save-exists flag. Later writes from setting() overwrite record 1 in place.
      RecordStore db = RecordStore.openRecordStore("SG1", true);
      if (db.getNumRecords() > 0) {
        optionData = db.getRecord(1);
      }
      else {
        // The chained assignment sets all four bytes to 1, then index 3 goes back to 0 because a
        // first run has no saved game yet. This default record makes record 1 exist for setting()
        // to overwrite.
        optionData[3] = optionData[2] = optionData[1] = optionData[0] = 1;
        optionData[3] = 0;
        db.addRecord(optionData, 0, optionData.length);
      }
      db.closeRecordStore();
    }
    catch (Exception e) {}

    // Opened once and never replaced. It serves the HUD images, rain, /start.s and any script
    // missing from the current scene pack.
    cPack = new Pack("/co.pak", true); //打开Pak文件

    sPack = new Pack("/ma.pak", true); //打开Pak文件

    logoImg = sPack.loadImage("/mo.png"); //打开图片流

    initSound(); //加载游戏声音

    // The first tick in STATE_LOGO calls goto_main. With interval at 80 ms the loop runs at most
    // about 12.5 ticks per second.
    state = STATE_LOGO; //记录当前游戏状态
    interval = 80; //刷新间隔时间
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }

    // Shared particle group used for the snow and rain that load chooses at random for each map.
    skypg = new ParticleGroup(50); //加载粒子
  }

  /**
   * Each of the four setters writes one option byte, applies its immediate effect, then calls
   * setting() to persist all four bytes at once.
   */
  public void setSound(boolean is) {
    if (is) {
      optionData[0] = 1;
      bgSound.startSound(true);
    }
    else {
      optionData[0] = 0;
      stopAllSound();
    }
    setting();
  }

  /**
   * optionData[1] also decides whether the # key swaps the map to darkened tiles during the blast.
   */
  public void setMagic(boolean is) {
    if (is) {
      optionData[1] = 1;
      isDrawLight = true;
    }
    else {
      optionData[1] = 0;
      isDrawLight = false;
    }
    setting();
  }

  /**
   * optionData[2] turns the bottom-edge tutorial hints on or off in paint.
   */
  public void setOption(boolean is) {
    if (is) {
      optionData[2] = 1;
    }
    else {
      optionData[2] = 0;
    }
    setting();
  }

  /**
   * Writes optionData[3], the same byte that save() sets to 1 and that the Continue item checks
   * before loading.
   */
  public void setVibra(boolean is) {
    if (is) {
      optionData[3] = 1;
    }
    else {
      optionData[3] = 0;
    }
    setting();
  }

  /**
   * Overwrites record 1 of "SG1"; the constructor creates that record on first run. Store errors
   * are swallowed, so a failed write leaves only the in-memory values changed.
   */
  private void setting() {
    //存档
    try {
      RecordStore db = RecordStore.openRecordStore("SG1", true);
      db.setRecord(1, optionData, 0, optionData.length);
      db.closeRecordStore();
    }
    catch (Exception e) {}
  }

  /**
   * Each record in "RLS" is one writeUTF string whose first space-separated field is a role name.
   * Every record whose name equals rolename is overwritten with Record; when none matches, nothing
   * is added. Records are read by IDs 1..n, which relies on the IDs being contiguous, as
   * delSelectRole keeps them.
   */
  public void addRecord(String Record, String rolename) {
    try {
      RecordStore db = RecordStore.openRecordStore("RLS", true);
      if (db.getNumRecords() > 0) {
        int dbnums = db.getNumRecords();
        String tempname[] = new String[dbnums];
        for (int i = 0; i < dbnums; i++) {
          byte[] getresult = db.getRecord(i + 1);
          ByteArrayInputStream bais = new ByteArrayInputStream(getresult);
          DataInputStream inputStream = new DataInputStream(bais);
          tempname[i] = inputStream.readUTF();
          inputStream.close();
          bais.close();
        }
        for (int i = 0; i < tempname.length; i++) {
          // getField with field 1 returns the text before the first space, or the whole string
          // when it has no space.
          if (getField(tempname[i], 1, " ").equals(rolename)) {
            //此处是修改原纪录
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            outputStream.writeUTF(Record);
            byte[] b = baos.toByteArray();
            db.setRecord(i + 1, b, 0, b.length);
            outputStream.close();
            baos.close();
          }
        }
      }
      db.closeRecordStore();
    }
    catch (Exception e) {}
  }

  /**
   * Stores Record as one writeUTF string: a new record when isSet is false, otherwise an overwrite
   * of record rid.
   */
  public void addRecord(String Record, boolean isSet, int rid) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream outputStream = new DataOutputStream(baos);
      RecordStore db = RecordStore.openRecordStore("RLS", true);
      outputStream.writeUTF(Record);
      byte[] b = baos.toByteArray();
      if (!isSet) {
        db.addRecord(b, 0, b.length);
      }
      else {
        db.setRecord(rid, b, 0, b.length);
      }
      db.closeRecordStore();
      outputStream.close();
      baos.close();
    }
    catch (Exception e) {}
  }

  /**
   * 删除选择的Role
   * @param rolename String
   */
  public void delSelectRole(String rolename) {
    // Deletes the role's own store "S" + rolename, then rebuilds "RLS" without that role's entries
    // by reading every record, deleting the store and adding the survivors back. An empty "RLS"
    // returns before anything is touched.
    int db_num = 0;
    try {
      RecordStore db = RecordStore.openRecordStore("RLS", true);
      if (db.getNumRecords() > 0) {
        db_num = db.getNumRecords();
        db.closeRecordStore();
        // MIDP refuses to delete a record store that is still open, so the store is closed on the
        // line above first.
        RecordStore.deleteRecordStore("S" + rolename);
      }
      else {
        db.closeRecordStore();
        return;
      }
    }
    catch (Exception e) {}
    // tempStr is sized db_num - 1, which matches exactly one record being removed.
    int i, j = 0;
    //首先删除在角色Select数据库里的纪录
    String tempStr[] = new String[db_num - 1];
    //读完后全部写回到新的数据库中
    try {
      RecordStore db = RecordStore.openRecordStore("RLS", true);
      for (i = 1; i <= db_num; i++) {
        byte[] getresult = db.getRecord(i);
        ByteArrayInputStream bais = new ByteArrayInputStream(getresult);
        DataInputStream inputStream = new DataInputStream(bais);
        String tempname = inputStream.readUTF();
        inputStream.close();
        bais.close();
        if (!getField(tempname, 1, " ").equals(rolename)) {
          tempStr[j] = tempname;
          j++;
        }
      }
      db.closeRecordStore();
      // Deleting and recreating the store renumbers the survivors from 1, which keeps the IDs
      // contiguous for the ID-based reads in addRecord.
      RecordStore.deleteRecordStore("RLS");
    }
    catch (Exception e) {}
    try {
      RecordStore db = RecordStore.openRecordStore("RLS", true);
      // Re-adds the kept strings in their original order, so their relative order survives the
      // rebuild.
      for (i = 0; i < db_num - 1; i++) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(baos);
        outputStream.writeUTF(tempStr[i]);
        byte[] b = baos.toByteArray();
        db.addRecord(b, 0, b.length);
        outputStream.close();
        baos.close();
        outputStream = null;
        baos = null;
      }
      db.closeRecordStore();
    }
    catch (Exception e) {}
  }

  /**
   * 删除数据库
   * @param recordName String
   */
  public void delRecordStore(String recordName) {
    // Opening with create = true makes sure the store exists, and closing it first is needed
    // because an open store cannot be deleted.
    try {
      RecordStore db = RecordStore.openRecordStore(recordName, true);
      db.closeRecordStore();
      RecordStore.deleteRecordStore(recordName);
    }
    catch (Exception eg) {}
  }

  /**
   * 转入主菜单
   */
  public void goto_main() {
    // Applies the sound setting, swaps the logo pack for the menu pack, loads the menu and HUD
    // images, and cuts the sprite sheets into frames. Called from the STATE_LOGO tick and from
    // exit(), so it has to work both on first start and after leaving a game.
    if (optionData[0] == 1) {
      bgSound.startSound(true);
    }
    else {
      bgSound.stopSound();
    }
    // Dropping the logo and the old pack before opening /oe.pak keeps both packs from being in
    // memory at the same time.
    logoImg = null;
    sPack = null;
    System.gc();

    sPack = new Pack("/oe.pak", true);

    ltImg = sPack.loadImage("/lt.png");
    glareImg = sPack.loadImage("/glare.png");
    powerLightImg = sPack.loadImage("/pl.png");

    mainImg = sPack.loadImage("/m.png");
    starImg = sPack.loadImage("/star.png");
    MainMenubgImg = sPack.loadImage("/mbg.png");
    arrowDownImg = sPack.loadImage("/ad.png");
    // Cut into 8x8 pieces for drawImageRect; see rectImg.
    rectImg = loadTiles(sPack.loadImage("/r.png"), 8, 8, -1);

    hpImg = cPack.loadImage("/hpB.png");

    mpImgAll = cPack.loadImage("/mpball.png");
    // 41x40 frames of the MP gauge. paint and the load screen use indices 0..3.
    mpImg = loadTiles(mpImgAll, 41, 40, -1);

    arrowAll = cPack.loadImage("/arrow.png");
    arrowImg = loadTiles(arrowAll, 16, 16, -1);
    fireImgAll = cPack.loadImage("/fire.png");
    fireImg = loadTiles(fireImgAll, 30, 45, -1);

    stoneImgAll = cPack.loadImage("/stone.png");
    stoneImg = loadTiles(stoneImgAll, 32, 28, -1);

    plWordImgAll = sPack.loadImage("/plwords.png");
    plWordImg = loadTiles(plWordImgAll, 65, 27, -1);

    eStarImg = sPack.loadImage("/estar.png");
    eFireImg = sPack.loadImage("/efire.png");
    eMoonImg = new Image[4];
    eMoonImg[0] = sPack.loadImage("/emoon.png");
    // createImage returns a new image, so index 0 keeps the original orientation.
    eMoonImg[1] = createImage(eMoonImg[0], UI_RATATE_270);
    eMoonImg[2] = createImage(eMoonImg[0], UI_RATATE_180);
    eMoonImg[3] = createImage(eMoonImg[0], UI_RATATE_90);

    // Only the cut frames stay referenced; the whole-sheet images are released before collection.
    mpImgAll = arrowAll = stoneImgAll = plWordImgAll = null;
    System.gc();
    menuState = 0;
    state = STATE_MAIN; //记录当前游戏状态
  }

  /**
   * 游戏运行
   */
  public void run() {
    // One iteration is one tick. Order: one script line, per-state updates, repaint, then waiting
    // until interval ms have passed since the tick began. A tick that runs longer than interval
    // starts the next one immediately, without catching up.
    for (;;) {
      long r = System.currentTimeMillis();

      // Running the script first means a command such as a map load or a state change takes effect
      // before this tick's movement and paint.
      runScript(); //运行脚本
      loadTimes++;
      showTimes++;
      countNum++;

      switch (state) {
        // messageTimes grows by interval each tick. A 2000 ms message at interval 80 hides after
        // 25 ticks, since 25 * 80 = 2000.
        case STATE_MESSAGE:
          messageTimes += interval;
          showMessageMenu.autoScroll();
          if (messageTimes >= messageSleepTime) {
            hideMessage();
          }
          break;
        case STATE_NORMAL:
          // k5PressedTime counts ticks with 5 held. From the tenth tick (about 800 ms at 80 ms per
          // tick) the role enters the charging action every tick until keyReleased resets the
          // count and stops the action.
          if (k5Down) {
            k5PressedTime++;
          }
          if (k5PressedTime >= 10) {
            role.action(Sprite.ACT_AMASS);
          }

          roleMoveUpdate(); //角色移动更新
          if (isSnow || isRain) {
            skypg.skymove();
          }

          /*******************************************
              粒子效果
           *******************************************/
          try {
            // A finished particle group is removed and its owner is released: the role gets
            // bGetLtfire back, any other owner gets bSpWeapon cleared. Live groups advance one
            // step.
            for (int i = 0; i < vPar.size(); i++) {
              ParticleGroup gp = (ParticleGroup) getElement(vPar, i);
              if (gp.isDead) {
                vPar.removeElementAt(i);
                System.gc();
                if (gp.own == role) {
                  role.bGetLtfire = true;
                }
                else {
                  gp.own.bSpWeapon = false;
                }
              }
              else {
                gp.move();
              }
            }

            /*******************************************
                设定Npc
             *******************************************/
            Sprite spr = null;

            // Starts at 1 because index 0 of vSprite is the role, which roleMoveUpdate already
            // updated. Living NPCs run their AI and then the death check; dead ones only animate.
            for (int i = 1; i < vSprite.size(); i++) {

              spr = (Sprite) getElement(vSprite, i);
              spr.update();

              if (spr.actID != Sprite.ACT_DEAD) {
                npcAI(spr); //精灵移动
                checkRoleDead(); //检测角色死亡
              }
              else {
                // A dead NPC takes the role's facing once, guarded by bDeadDirSeted, so later
                // ticks do not turn it again.
                if (!spr.bDeadDirSeted) {
                  spr.setKeyDir(role.currentDir); //设置方向
                  spr.bDeadDirSeted = true;
                }
              }
            }
          }
          catch (Exception e) {}

          break;
        case STATE_SCENEMENU: //Scene菜单状态
        case STATE_SHOWBLAST:

          repaint();
          break;

        // goto_main switches state to STATE_MAIN, so this branch runs only once.
        case STATE_LOGO:
          /*******************************************
              Logo
           *******************************************/
          goto_main();
          repaint();
          break;
        // The help and controls screens scroll on their own while infomenuState is 0 or 2.
        case STATE_HELP:
          /*******************************************
              帮助
           *******************************************/
          if (infomenuState == 2 || infomenuState == 0) {
            helpList.autoScroll();
          }

          repaint();
          break;
        case STATE_OPERATION:
          /*******************************************
              操作说明
           *******************************************/
          if (infomenuState == 2 || infomenuState == 0) {
            operationList.autoScroll();
          }
          repaint();
          break;
      }

      // -1 is the state set just before the application exits; it stops all painting.
      if (state != -1) {
        screenRepaint();
      }

      // Busy-wait with yield, not sleep, until the frame time has passed.
      while (System.currentTimeMillis() - r < interval) {
        Thread.yield();
      }
    }
  }

  /**
   * Sums per-character widths from the given font instead of measuring the whole string, the same
   * way getStrings measures.
   */
  public static int stringWidth(String s, Font f) {
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      w += f.charWidth(s.charAt(i));
    }
    return w;
  }

  /**
   * 画图片
   */
  public static void drawImage(Graphics g, Image i, int x, int y) {
    // Null-tolerant: a missing image is skipped, so callers can pass frames that have not been
    // loaded yet.
    if (i != null) {
      g.drawImage(i, x, y, Graphics.LEFT | Graphics.TOP);
    }

  }

  /**
   * 水平翻转后画图
   * @param g Graphics 
   * @param i Image 
   */
  public static void drawHorizontalImage(Graphics g, Image i, int dx, int dy) {
    // Mirrors the image left to right in a pixel copy and draws the result at (dx, dy). It builds
    // a new image on every call. Each row swaps column c with column width-1-c for c below half
    // the width rounded up, so every pixel is visited, and any pixel equal to -1 (opaque white)
    // becomes 0 (fully transparent) as it is swapped.
    int imgWidth = i.getWidth();
    int imgHeight = i.getHeight();
    int w = 0;
    int ten = 0;
    int imgTemp[] = new int[imgWidth * imgHeight];
    int row = 0;
    int col = 0;
    //得到目标图片的rgb颜色信息
    i.getRGB(imgTemp, 0, imgWidth, 0, 0, imgWidth, imgHeight);
    //各个点交换，注意这里w=imgWidth/2;imgWidth是奇数的情况
    w = imgWidth / 2;
    // For odd widths the middle column swaps with itself, which still turns a white pixel there
    // transparent. Width 7 gives w = 4.
    if (imgWidth % 2 == 1) {
      w++;
    }
    // ten is the largest multiple of 10 not above w. For width 25, w = 13 and ten = 10, so columns
    // 0..9 go through the unrolled loop and 10..12 through the tail loop.
    ten = w / 10 * 10;
    for (row = 0; row < imgHeight; row++) {
      //不要每次列循环都乘一次
      int frow = row * imgWidth;
      //每轮交换10个点
      for (col = 0; col < ten; ) {

        // The same swap is unrolled ten times; the col >= ten checks stop partway only when ten is
        // 0.
        int itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
        if (col >= ten) {
          break;
        }

        itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
        col++;
      }
      //这部分的注释参看上面
      for (col = ten; col < w; col++) {

        // Handles the last w - ten column pairs, fewer than ten, with the same swap.
        int itemp = imgTemp[frow + col];
        if (itemp == -1) {
          itemp = 0;
        }
        if (imgTemp[frow + (imgWidth - col - 1)] == -1) {
          imgTemp[frow + (imgWidth - col - 1)] = 0;
        }

        imgTemp[frow + col] = imgTemp[frow + (imgWidth - col - 1)];
        imgTemp[frow + (imgWidth - col - 1)] = itemp;
      }
    }

    //画图
    drawImage(g, Image.createRGBImage(imgTemp, imgWidth,
                                    imgHeight, true), dx, dy);

  }

  /**
   * type为UI_RATATE_90,UI_RATATE_180,UI_RATATE_270,
   * UI_FLIP_HORIZONTAL,UI_FLIP_VERTICAL中的一种
   * @param i Image 目标图片
   * @param type int 图像变换类型
   * @return Image
   */
  public static Image createImage(Image i, int type) {

    // Returns a new image transformed through an ARGB pixel copy; alpha is kept. A type value not
    // listed in the switch returns the input unchanged.
    int imgWidth = i.getWidth();
    int imgHeight = i.getHeight();

    //备份图像数据
    int imgTemp[] = new int[imgWidth * imgHeight];
    int temp[] = new int[imgWidth * imgHeight];

    int row, col;
    switch (type) {
      // Pixel (row, col) goes to row W-1-col, column row of an H-wide image, so the top-right
      // corner lands top-left: a counterclockwise quarter turn. For a 2x1 image with pixels A and
      // B, the result is one column with B above A.
      case UI_RATATE_90:
        //得到目标图片的rgb数据
        i.getRGB(imgTemp, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        for (row = 0; row < imgHeight; row++) {
          for (col = 0; col < imgWidth; col++) {
            temp[ (imgWidth - 1 - col) * imgHeight + row] =
                imgTemp[row * imgWidth + col];
          }
        }
        //新建一个旋转过的图像
        i = Image.createRGBImage(temp, imgHeight, imgWidth, true);
        break;

      // Reversing the whole pixel array turns the image upside down and left to right at once,
      // which is a half turn.
      case UI_RATATE_180:
        //得到目标图片的rgb数据
        i.getRGB(imgTemp, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        for (int k = 0; k < imgWidth * imgHeight; k++) {
          temp[ (imgWidth * imgHeight) - k - 1] = imgTemp[k];
        }
        //新建一个旋转过的图像
        i = Image.createRGBImage(temp, imgWidth, imgHeight, true);
        break;

      // Pixel (row, col) goes to row col, column H-1-row, so the top-left corner lands top-right:
      // a clockwise quarter turn, the opposite of UI_RATATE_90.
      case UI_RATATE_270:
        //得到目标图片的rgb数据
        i.getRGB(imgTemp, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        for (row = 0; row < imgHeight; row++) {
          for (col = 0; col < imgWidth; col++) {
            temp[col * imgHeight + (imgHeight - 1 - row)] =
                imgTemp[row * imgWidth + col];
          }
        }
        //新建一个旋转过的图像
        i = Image.createRGBImage(temp, imgHeight, imgWidth, true);
        break;

      // Swaps columns in place across the vertical centre line; for odd widths the middle column
      // stays put.
      case UI_FLIP_HORIZONTAL:
        //得到目标图片的rgb数据
        i.getRGB(imgTemp, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        //水平方向翻转
        for (row = 0; row < imgHeight; row++) {
          for (col = 0; col < imgWidth / 2; col++) {

            int itemp = imgTemp[row * imgWidth + col];
            imgTemp[row * imgWidth + col] =
                imgTemp[row * imgWidth + (imgWidth - col - 1)];
            imgTemp[row * imgWidth + (imgWidth - col - 1)] = itemp;

          }
        }
        //新建一个翻转过的图像
        i = Image.createRGBImage(imgTemp, imgWidth, imgHeight, true);
        break;

      // Swaps rows in place across the horizontal centre line.
      case UI_FLIP_VERTICAL:
        //得到目标图片的rgb颜色信息
        i.getRGB(imgTemp, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        //垂直方向翻转
        for (col = 0; col < imgWidth; col++) {
          for (row = 0; row < imgHeight / 2; row++) {

            int itemp = imgTemp[row * imgWidth + col];
            imgTemp[row * imgWidth + col] =
                imgTemp[ (imgHeight - 1 - row) * imgWidth + col];
            imgTemp[ (imgHeight - 1 - row) * imgWidth + col] = itemp;
          }
        }
        //新建一个翻转过的图像
        i = Image.createRGBImage(imgTemp, imgWidth, imgHeight, true);
        break;
    }//switch
    // i now refers to the new image, or to the original one when type matched no case.
    return i;
  }

  /**
   * 画图
   * @param g Graphics
   * @param i Image 目标图片
   * @param x int X坐标
   * @param y int Y坐标
   * @param type int type为UI_RATATE_90,UI_RATATE_180,UI_RATATE_270,UI_FLIP_HORIZONTAL,UI_FLIP_VERTICAL中的一种
   */
  public static void drawImage(Graphics g, Image i, int x, int y, int type) {
    // Builds a transformed copy on every call before drawing it.
    i = createImage(i, type);
    g.drawImage(i, x, y, Graphics.LEFT | Graphics.TOP);
  }

  public static void drawImage(Graphics g, Image image, int dx, int dy,
                               int fx, int fy,
                               int fwidth, int fheight) {
    // Draws only the fwidth x fheight region of image that starts at (fx, fy), placed at (dx, dy).
    // The HUD uses this to fill gauges from the bottom. For example, fx 0, fy 20, height 15 at dy
    // 135 shows source rows 20..34 at screen rows 135..149. The clip is then reset to the full
    // game area.
    g.setClip(dx, dy, fwidth, fheight);
    g.drawImage(image, dx - fx, dy - fy, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, gameWidth, gameHeight);
  }

  /**
   * Four copies offset by one pixel in bgColor, then the text in frontColor on top, which gives
   * text with a one-pixel outline.
   */
  public static void drawRimString(Graphics g, String s, int x, int y,
                                   int bgColor, int frontColor) {
    g.setColor(bgColor);
    g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);

    g.setColor(frontColor);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 加载图片
   * @param img Image Backgroud图片
   * @param tileWidth int Cell宽度
   * @param tileHeight int Cell高度
   * @param id int 透明色
   * @return Image[] 整图
   */
  public static Image[] loadTiles(Image img, int tileWidth, int tileHeight,
                                  int id) {
    // Same cutting without darkening. id is passed on but not read by the five-argument version.
    return loadTiles(img, tileWidth, tileHeight, id, false);
  }

  /**
   * 裁减图
   * @param img Image
   * @param dx int
   * @param dy int
   * @param tileWidth int
   * @param tileHeight int
   * @return Image
   */
  public static Image loadImageTiles(Image img, int dx, int dy, int tileWidth,
                                     int tileHeight) {
    // Crops the tileWidth x tileHeight region at (dx, dy) by drawing the source at the negated
    // offset onto a blank mutable image, then makes pixels equal to Img_TransValue transparent. A
    // new mutable MIDP image starts all white, so any area outside the source stays white.
    Image aim = Image.createImage(tileWidth, tileHeight);
    dx *= -1;
    dy *= -1;

    // The negated offsets put source pixel (dx, dy) at (0, 0) of aim.
    aim.getGraphics().drawImage(img, dx, dy, Graphics.LEFT | Graphics.TOP);
    img = null;
    System.gc();

    int d[] = new int[tileWidth * tileHeight];
    aim.getRGB(d, 0, tileWidth, 0, 0, tileWidth, tileHeight);
    aim = null;
    System.gc();
    // Unrolled by ten: the body advances ai nine times and the loop header once, so each pass
    // covers ten pixels up to d.length / 10 * 10.
    for (int ai = 0; ai < d.length / 10 * 10; ai++) {
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
      ai++;
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
    }
    // Finishes the last d.length % 10 pixels.
    for (int ai = d.length / 10 * 10; ai < d.length; ai++) {
      if (d[ai] == Img_TransValue) {
        d[ai] = 0;
      }
    }
    return Image.createRGBImage(d, tileWidth, tileHeight, true);
  }

  /**
   * 加载图片
   * @param img Image Bakcgroud图片
   * @param tileWidth int Cell宽度
   * @param tileHeight int Cell高度
   * @param id int 透明色
   * @param isAlpha boolean 是否变暗
   * @return Image[] 切好的图块
   */
  public static Image[] loadTiles(Image img, int tileWidth, int tileHeight,
                                  int id, boolean isAlpha) {

    // Cuts a sheet into row-major tiles. For each tile it clears the reused scratch image to
    // white, draws the whole sheet shifted so the wanted tile sits at (0, 0), reads its pixels,
    // makes Img_TransValue pixels transparent, and when isAlpha is set darkens the rest with
    // picAlpha. Partial tiles at the right and bottom edges are ignored because iw and ih round
    // down.
    int offset = 0;
    int iw = img.getWidth() / tileWidth;
    int ih = img.getHeight() / tileHeight;
    Image[] aimage = new Image[iw * ih];
    int d[] = new int[tileWidth * tileHeight];

    Image tempImg = Image.createImage(tileWidth, tileHeight);

    for (int i = 0; i < iw * ih; i++) {
      // offset drops by tileWidth per tile. Java integer division and % keep the sign of the
      // dividend, so with a 32-wide sheet of 16x16 tiles the shifts come out as (0, 0), (-16, 0),
      // (0, -16) and (-16, -16) for tiles 0..3: -16 / 32 is 0, and -32 / 32 is -1, giving one row
      // up.
      int j2 = offset % img.getWidth();
      int k2 = (offset / img.getWidth()) * tileHeight;

      Graphics gg = tempImg.getGraphics();
      // The scratch image is reused, so without this white fill the transparent parts of the sheet
      // would keep showing the previous tile's pixels.
      gg.setColor(0xffffff);
      gg.fillRect(0, 0, tempImg.getWidth(), tempImg.getHeight());

      gg.drawImage(img, j2, k2, Graphics.LEFT | Graphics.TOP);
      tempImg.getRGB(d, 0, tileWidth, 0, 0, tileWidth, tileHeight);

      // picAlpha scales each channel by alpha / 255, so 120 keeps about 47 percent of the
      // brightness.
      int alpha = 120;
      int ai = 0;
      // Unrolled by ten, like loadImageTiles; the loop below handles the leftover pixels.
      for (int n = 0; n < d.length / 10; n++) {
        ai = 10 * n;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
        if (d[ai] == Img_TransValue) {
          d[ai] = 0;
        }
        else if (isAlpha) {
          d[ai] = picAlpha(d[ai], alpha);
        }
        ai++;
      }
      for (int ai1 = d.length / 10 * 10; ai1 < d.length; ai1++) {
        if (d[ai1] == Img_TransValue) {
          d[ai1] = 0;
        }
        else if (isAlpha) {
          d[ai1] = picAlpha(d[ai1], alpha);
        }
      }
      aimage[i] = Image.createRGBImage(d, tileWidth, tileHeight, true);

      // The next tile's shift is taken from this new offset at the top of the loop.
      offset = offset - tileWidth;

    }
    img = null;
    System.gc();
    return aimage;
  }

  /**
   * Darkens a colour toward black by alpha / 255 per channel and forces full opacity. For example,
   * 0xFF8040 with alpha 120 becomes 0xFF783C1E: red 120, green 60, blue 30.
   */
  public static int picAlpha(int d, int alpha) {
    int b, g, r;
    // The cast applies before & 0xff, so the sign-extended byte is masked back to an unsigned
    // 0..255 channel.
    r = (byte) (d >> 16) & 0xff;
    g = (byte) (d >> 8) & 0xff;
    b = (byte) d & 0xff;
    // The 0 * (255 - alpha) term is a blend toward black, so it adds nothing.
    r = (r * alpha + 0 * (255 - alpha)) / 255;
    g = (g * alpha + 0 * (255 - alpha)) / 255;
    b = (b * alpha + 0 * (255 - alpha)) / 255;
    return (0xff000000) | (r << 16) | (g << 8) | (b);
  }

  /**
   * 按宽度和换行符把字符串分成多行
   * @param s String Source字符串
   * @param drawWidth int 画出的宽度
   * @return String[] 分行后的字符串
   */
  public static String[] getStrings(String s, int drawWidth) {
    // Splits text into display lines at newlines and wherever the running pixel width reaches
    // drawWidth.
    int begin = 0,
        end = 0,
        lineWidth = 0;
    Vector vS = new Vector();
    // The added newline makes the loop emit the last segment. Text that already ends in a newline
    // therefore yields one extra empty line, and each "\n\n" in the help texts yields a blank
    // line.
    s = s + '\n';
    for (int i = 0; i < s.length(); i++) {
      if (deviceID == DEVICE_SEK700) {
        lineWidth += smallFont.charWidth(s.charAt(i));
      }
      else {
        lineWidth += bigFont.charWidth(s.charAt(i));
      }

      // The character that reaches the width begins the next line. Measuring uses the small font
      // on DEVICE_SEK700 and the big font otherwise.
      if ( (lineWidth >= drawWidth) || (s.charAt(i) == '\n')) {
        end = i;
        vS.addElement( (new String(s.substring(begin, end))));
        // After a width break, begin stays on the character that reached the limit, so it opens
        // the next line. After a newline, begin skips the newline itself.
        begin = i;
        if (s.charAt(i) == '\n') {
          begin++;
        }
        lineWidth = 0;
      }
    }
    String[] strs = new String[vS.size()];
    for (int i = 0; i < vS.size(); i++) {
      strs[i] = (String) vS.elementAt(i);
    }
    return strs;
  }

  /**
   * 开始游戏
   * @param isLoad boolean 是否加载
   */
  public void startGame(boolean isLoad) {
    // Sets up a new or loaded game. It resets effect state, reads sprite data and blast frames
    // from the menu pack still in sPack, and loads the script variables. It then drops that pack,
    // shows the load screen, creates the role and runs the variable script to the end on the
    // calling thread. Finally it either queues commands that rebuild the saved scene, or loads
    // /start.s from the common pack.
    if (bgSound != null) {
      bgSound.stopSound();
    }
    bFired = false;
    fireTime = 0;

    bStoneGeted = false;
    stoneTime = 0;
    bArrowGeted = false;
    arrowTime = 0;

    iTuTime = 0;
    bPlWordMove = false;
    iShwTime = 0;
    iBlastTime = 0;
    bShowBlast = false;
    bMapAlpha = false;

    // Read before sPack is dropped a few lines below, since /x.spr comes from the menu pack.
    sprData = sPack.getBytes("/x.spr");

    blastImg = new Image[4];
    blastImg[0] = sPack.loadImage("/blt1.png");
    blastImg[1] = sPack.loadImage("/blt2.png");
    blastImg[2] = sPack.loadImage("/blt3.png");
    blastImg[3] = sPack.loadImage("/blt4.png");

    // initScript loads /var.s from sPack, so it must run before sPack is set to null.
    initScript(); //属性值

    // From here until a script 'M' command opens a scene pack, sPack is null.
    sPack = null;
    System.gc();

    rainImg = loadTiles(cPack.loadImage("/rain.png"), 7, 14, -1);

    // Enters STATE_LOAD and sets kLOCK, so keys are ignored until script_loadFinish.
    script_loadStart("");

    //加载Role
    role = new Sprite(0, 0, false);
    role.type = Sprite.ROLE;
    y = 0;
    x = 0;
    transNum = -1;
    transY = -1;
    transX = -1;
    // The load screen is painted once before the variable script runs on this thread.
    state = STATE_LOAD; //状态
    screenRepaint();
    // Runs /var.s to its end here, so vVariable holds every declared variable before startLoad
    // assigns saved values to it by position.
    gameStartScript(); //开始执行脚本
    if (isLoad) {
      try {
        RecordStore db = RecordStore.openRecordStore("S1", true);
        if (db.getNumRecords() > 0) {
          // Stops runScript from executing anything while the command list is cleared and
          // refilled. startLoad queues its commands, and SCRIPT_WAIT is set afterwards so the tick
          // thread starts running them.
          scriptState = SCRIPT_NULL;
          vCommand.removeAllElements();
          prevLoadPackName = " ";
          script_loadStart("");
          screenRepaint();
          byte[] b = db.getRecord(1);
          startLoad(b);
          db.closeRecordStore();
        }
        else {
          // No saved record: the script is left waiting on an empty command list, which runScript
          // turns into SCRIPT_NULL on the next tick.
          scriptState = SCRIPT_WAIT;
          db.closeRecordStore();
          return;
        }
      }
      catch (Exception e) {}
      System.gc();
      scriptState = SCRIPT_WAIT;
      return;
    }
    else {
      // A new game starts from /start.s. cPack serves it because sPack is null at this point.
      loadCommandList(cPack, "/start.s");
      scriptState = SCRIPT_WAIT;
    }
  }

  public void startLoad(byte b[]) {
    try {
      // Reads fields in exactly the order save() writes them. Any change to one method has to be
      // made to the other too, or every following field shifts.
      ByteArrayInputStream bais = new ByteArrayInputStream(b);
      DataInputStream in = new DataInputStream(bais);
      // Saved variable values are assigned by position, so the variable list must have been
      // rebuilt by /var.s in the same order before this runs.
      int vMax = in.readShort();
      for (int i = 0; i < vMax; i++) {
        ScriptVariable sv = (ScriptVariable) vVariable.elementAt(i);
        sv.value = in.readInt();
      }
      x = in.readShort();
      y = in.readShort();
      role.level = in.readShort();
      role.exp = in.readInt();
      role.money = in.readInt();
      nextExp = in.readInt();
      role.hp = in.readInt();
      role.maxHp = in.readInt();
      role.mp = in.readInt();
      role.maxMp = in.readInt();
      role.attack = in.readInt();
      role.defend = in.readInt();

      role.mapx = in.readShort();
      role.mapy = in.readShort();
      role.x = in.readShort();
      role.y = in.readShort();
      role.currentDir = in.readByte();
      role.sp = in.readInt();
      role.maxSp = in.readInt();
      role.havePoints = in.readShort();
      role.skillPoints = in.readShort();
      role.str = in.readShort();
      role.dex = in.readShort();
      role.vim = in.readShort();
      role.pow = in.readShort();

      role.odds = in.readByte();

      // Strings are stored as a one-byte length followed by that many raw bytes.
      transNum = in.readByte();
      int nameLength = in.readByte();
      byte nameBytes[] = new byte[nameLength];
      in.read(nameBytes);
      loadGamePackName = new String(nameBytes);
      nameLength = in.readByte();
      nameBytes = new byte[nameLength];
      in.read(nameBytes);

      String sceneScript = new String(nameBytes);

      // Position and facing are copied into load_* because load() later resets the scroll and
      // role.init() resets the role. script_loadFinish puts these values back once the map has
      // loaded.
      load_x = x;
      load_y = y;
      load_role_mapx = role.mapx;
      load_role_mapy = role.mapy;
      load_role_x = role.x;
      load_role_y = role.y;
      load_role_dir = role.currentDir;
      isLoad = true;

      transX = in.readShort();
      transY = in.readShort();

      // save() writes transNum twice, and this second read replaces the first, which keeps the
      // stream aligned.
      transNum = in.readByte();
      nameLength = in.readByte();
      nameBytes = new byte[nameLength];
      in.read(nameBytes);
      transPak = new String(nameBytes);
      nameLength = in.readByte();
      nameBytes = new byte[nameLength];
      in.read(nameBytes);
      transScript = new String(nameBytes);

      //载入存档时的资源包和场景脚本
      point = 0;
      // point goes back to 0 and two commands are queued: 'M' reopens the saved pack, and '6'
      // calls the saved scene script, which reloads the map and ends in script_loadFinish.
      addCommand("M" + loadGamePackName);
      addCommand("6" + sceneScript);
      in.close();
      bais.close();
      in = null;
      bais = null;
    }
    catch (Exception e) {}
  }

  /**
   * 加载Info文件
   * @param iniFile String 文件流名称
   * @param rmax int 项目个数
   * @param names String[] 项目名称set
   * @param notes String[] 项目注释set
   */
  private void loadIniInfo(String iniFile, int rmax, String[] names,
                           String[] notes) {
    // Splits comma-terminated text into alternating name and note entries. "a,x,b,y," gives
    // names[0] = "a", notes[0] = "x", names[1] = "b", notes[1] = "y". Text after the last comma is
    // dropped, and rmax is not consulted, so the arrays must be large enough.
    String ainfo = sPack.loadString(iniFile);
    int getx = 0,
        endx = 0;
    for (int i = 0; i < ainfo.length(); i++) {
      if (ainfo.charAt(i) == ',') {
        // Even commas end a name and odd commas end a note; getx / 2 is the entry index for both.
        if (getx % 2 == 0) {
          names[getx / 2] = new String(ainfo.substring(endx, i));
        }
        else {
          notes[getx / 2] = new String(ainfo.substring(endx, i));
        }
        getx++;
        endx = i + 1;
      }
    }
  }

  /**
   * 存档
   */
  public void save() {
    // A role saved at zero or negative HP first gets 200 HP, capped at maxHp by addHp, so a loaded
    // game does not start dead.
    if (role.hp <= 0) {
      addHp(200);
    }
    // Marks that a save exists, which enables the Continue item, and persists the flag
    // immediately.
    optionData[3] = 1;
    setting();
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      // Record layout, read back by startLoad in the same order: variable count and values,
      // scroll, role stats, role position and facing, role attributes, the transfer step, the pack
      // name, the scene script, and the transfer cell, step, pack and script.
      out.writeShort(vVariable.size());
      ScriptVariable sv = null;
      for (int i = 0; i < vVariable.size(); i++) {
        sv = (ScriptVariable) vVariable.elementAt(i);
        out.writeInt(sv.value);
      }

      out.writeShort(x);
      out.writeShort(y);
      out.writeShort(role.level);
      out.writeInt(role.exp);
      out.writeInt(role.money);

      out.writeInt(nextExp);
      out.writeInt(role.hp);
      out.writeInt(role.maxHp);
      out.writeInt(role.mp);
      out.writeInt(role.maxMp);
      out.writeInt(role.attack);
      out.writeInt(role.defend);

      out.writeShort(role.mapx);
      out.writeShort(role.mapy);
      out.writeShort(role.x);
      out.writeShort(role.y);
      out.writeByte(role.currentDir);
      out.writeInt(role.sp);
      out.writeInt(role.maxSp);
      out.writeShort(role.havePoints);
      out.writeShort(role.skillPoints);
      out.writeShort(role.str);
      out.writeShort(role.dex);
      out.writeShort(role.vim);
      out.writeShort(role.pow);

      out.writeByte(role.odds);

      out.writeByte(transNum);
      // Each name is written as a one-byte length followed by its bytes.
      out.writeByte(loadGamePackName.length());
      out.write(loadGamePackName.getBytes());

      out.writeByte(currentSceneScript.length());
      out.write(currentSceneScript.getBytes());

      out.writeShort(transX);
      out.writeShort(transY);

      out.writeByte(transNum);
      out.writeByte(transPak.length());
      out.write(transPak.getBytes());

      out.writeByte(transScript.length());
      out.write(transScript.getBytes());

      RecordStore db = RecordStore.openRecordStore("S1", true);
      // Keeps one saved game: record 1 is overwritten when it exists, otherwise it is added to the
      // empty store as record 1.
      if (db.getNumRecords() > 0) {
        db.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      }
      else {
        db.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      }
      out.close();
      baos.close();
      db.closeRecordStore();
    }
    catch (Exception e) {}
  }

  /**
   * 释放精灵
   */
  public static void freeSpriteImages() {
    // Clears every sprite including the role; load() adds the role back as index 0 right after
    // calling this. The cache arrays are replaced by new empty ones of size spriteMax.
    vSprite.removeAllElements();
    spriteImageName = null;
    spriteImages = null;
    System.gc();
    spriteImageName = new String[spriteMax];
    spriteImages = new Image[spriteMax];
    spriteImageMax = 0;
  }

  /**
   * Returns null for an out-of-range index instead of throwing, so getNpc(-1) yields null.
   */
  public Object getElement(Vector v, int id) {
    if (id >= 0 && id < v.size()) {
      return v.elementAt(id);
    }
    else {
      return null;
    }
  }

  /**
   * 加载精灵图片流
   * @param pk Pack
   * @param fileName String 文件流名称
   * @param bImgTrans boolean 透明ALPHA值是否实例变换
   * @return Image 文件流
   */
  public static Image loadSpriteTiles(Pack pk, String fileName,
                                      boolean bImgTrans) {
    // Caches sprite images by file name. A request with bImgTrans skips the lookup and always
    // loads a fresh copy into a new slot; a plain request reuses any cached entry with the same
    // name.
    int foundData = -1;

    for (int i = 0; i < spriteImageMax; i++) {
      if (fileName.compareTo(spriteImageName[i]) == 0 && !bImgTrans) {
        foundData = i;
        break;
      }
    }

    // New images go into the next free slot, and spriteImageMax counts the filled slots.
    if (foundData == -1) {
      spriteImageName[spriteImageMax] = fileName;
      spriteImages[spriteImageMax] = pk.loadImage(fileName, bImgTrans);
      spriteImageMax++;
      return spriteImages[spriteImageMax - 1];
    }
    else {
      return spriteImages[foundData];
    }
  }

  /**
   * 判断数据库是否存在
   * @param dbName String 数据库名称
   * @return boolean
   */
  private boolean checkHaveDB(String dbName) {
    try {
      // Opens with create = true, so checking a missing store creates it empty, and the method
      // then returns false.
      RecordStore db = RecordStore.openRecordStore(dbName, true);
      if (db.getNumRecords() <= 0) {
        return false;
      }
      else {
        return true;
      }
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * toInt returns 0 for text that does not parse.
   */
  public int strToInt(String v) {
    return toInt(v);
  }

  public String intToStr(int i) {
    return String.valueOf(i);
  }

  public void levelUp() {
    // Each level adds 50 to maxMp, capped at 150, so 120 becomes 150 rather than 170. HP is
    // refilled and the game is saved right away.
    role.maxMp += 50;
    if (role.maxMp >= 150) {
      role.maxMp = 150;
    }
    role.hp = role.maxHp;
    save();
  }

  public void script_loadPack(String pak_name) {
    // Order: enter the load screen, release the old tiles, sprites and pack, then open the new
    // pack. This keeps two packs from being in memory at the same time.
    state = STATE_LOAD;
    loadPackName = pak_name;
    freeMapTiles();
    freeSpriteImages();
    sPack = null;
    System.gc();
    prevLoadPackName = pak_name;
    sPack = new Pack(pak_name, true);
  }

  public final int getStartX() {
    // x is the map scroll offset, zero or negative, so the first visible column is |x| /
    // cellWidth. x = -40 with 16-pixel cells gives column 2.
    if (cellWidth <= 0) {
      return 0;
    }
    return Math.abs(x) / cellWidth;
  }

  public final int getStartY() {
    if (cellHeight <= 0) {
      return 0;
    }
    return Math.abs(y) / cellHeight;
  }

  public final int getShowCellW() {
    // When the map's right edge sits exactly on the screen edge, showCellW columns are enough.
    // Otherwise cells can be cut at both sides, so one more column is drawn.
    if (width * cellWidth + x == gameWidth) {
      return showCellW;
    }
    else {
      return showCellW + 1;
    }
  }

  public final int getShowCellH() {
    if (height * cellHeight + y == gameHeight) {
      return showCellH;
    }
    else {
      return showCellH + 1;
    }
  }

  public final byte getFrameNumber(int dx, int dy, int layer) {
    // Row-major cell index: cell (dx, dy) is width * dy + dx.
    return getFrameNumber(width * dy + dx, layer);
  }

  /**
   * 获取FrameNumber
   * @param frame_Number
   * @param layer
   * @return
   */
  public final byte getFrameNumber(int frame_Number, int layer) {
    // Tile byte for a layer sits at 4 + cell * MAX_LAYER + layer, after the four header bytes.
    // With width 20, cell (3, 2) is cell 43, and its layer 0 byte is at 90. abs() removes the
    // negative sign that isCellPass uses to mark a blocked cell.
    return (byte) Math.abs(mapData[ (frame_Number * MAX_LAYER) + layer + 4]);
  }

  /**
   * 读取BYTE
   * @return byte 
   */
  public byte readByte() {
    // Sequential cursor through mapData used while load parses the file. It returns signed bytes.
    byte b = mapData[mapReadPoint];
    mapReadPoint++;
    return b;
  }

  public void readBytes(byte out[]) {
    for (int i = 0; i < out.length; i++) {
      out[i] = mapData[mapReadPoint];
      mapReadPoint++;
    }
  }

  /**
   * 加载地图
   * @param mapFile String 地图流文件
   * @param imageFile String 图片流文件
   * @return boolean
   */
  public boolean load(String mapFile, String imageFile) {
    // Loads a map from the current pack. It resets scroll and weather, puts the role back as
    // sprite 0, reads the header and the trigger table, cuts both tile sets, works out the visible
    // cell counts and rebuilds the floor block, then lets the script continue.
    mapName = imageFile;
    if (mapName.compareTo("/map1.png") == 0) {
      scriptState = SCRIPT_BUSY;
    }
    // Shows the paid next-level form for every map except "/map1.png".
    isEnter_nextLevel();
    y = 0;
    x = 0;

    isFirstBgImage = true; //在这用来为实现背景的显示
    currentSceneScript = currentScriptFile; //设置场景脚本

    // Two separate draws. Java % keeps the sign, so nextInt() % 4 ranges from -3 to 3: snow has
    // about a 1/4 chance, rain about 3/4 * 1/8 = 3/32, and otherwise the weather is clear.
    if ( (XCanvas.rnd.nextInt() % 4) == 0) {
      isSnow = true;
      isRain = false;
    }
    else if ( (XCanvas.rnd.nextInt() % 4) == 1) {
      isSnow = false;
      isRain = true;
    }
    else {
      isSnow = false;
      isRain = false;
    }
    scriptFile = null;
    freeSpriteImages();
    npcMax = 0;
    // The role is added first, and other code relies on index 0 of vSprite being the role.
    vSprite.addElement(role);
    role.init();
    old_rolelevel = role.level;

    mapReadPoint = 0;
    /**
     * 地图流
     */
    mapData = sPack.getBytes(mapFile);

    // Header bytes are read as signed values.
    width = readByte(); //地图宽度
    height = readByte(); //地图高度
    cellWidth = readByte(); //Cell宽度
    cellHeight = readByte(); //Cell高度
    // Skips the tile block; getFrameNumber and isCellPass read tiles straight from mapData at
    // fixed offsets.
    mapReadPoint += (width * height * MAX_LAYER); //跳到Trigger的开始处

    /**
     * Trigger个数
     */
    int num = readByte();
    // Each trigger entry is a two-byte cell number, high byte first, then a one-byte name length
    // and the name bytes.
    scriptFile = new String[num];
    scriptFileOff = new int[num];
    int si = 0;
    for (int i = 0; i < num; i++) {
      byte a = readByte();
      byte b = readByte();
      // & binds tighter than |, so this is (a << 8) | (b & 0xFF). Bytes 1 and 44 give cell 300.
      int fn = a << 8 | b & 0xFF;
      int ln = readByte();
      scriptFileOff[si] = fn;
      String sptname = new String(mapData, mapReadPoint, ln);
      mapReadPoint += ln;
      scriptFile[si] = sptname;
      si++;
    }
    // One-based tile number of the floor tile. rebuildBaseMap draws mapTiles[baseBlock - 1], and
    // lightFire and script_addNpcs only place things on cells with this tile.
    baseBlock = readByte(); //baseBlock的位置值
    loadMapTiles(imageFile); //地图Cell

    // New maps always start with the normal tiles, even after the # key showed the darkened ones.
    mapTiles = mapTilesBak;

    mapImageFile = imageFile;

    // Visible cells rounded up: a 176-pixel screen with 16-pixel cells gives 11, while 180 pixels
    // gives 11 plus one more, 12.
    showCellW = gameWidth / cellWidth; //横向显示
    showCellH = gameHeight / cellHeight; //竖向显示
    if (showCellW * cellWidth != gameWidth) {
      showCellW++;
    }
    if (showCellH * cellHeight != gameHeight) {
      showCellH++;
    }
    rebuildBaseMap();

    scriptState = SCRIPT_WAIT;
    return true;
  }

  public void rebuildBaseMap() {
    // Has to run again whenever mapTiles changes, because bgTileImg is a copy of the current base
    // tile.
    bgTileImg = Image.createImage(3 * cellWidth, 3 * cellHeight);
    Graphics g = bgTileImg.getGraphics();
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        // drawImage here is the null-tolerant static helper, drawing into the off-screen block.
        drawImage(g, mapTiles[baseBlock - 1], i * cellWidth, j * cellHeight);
      }
    }
  }

  public void freeMapTiles() {

    // Dropping all particle groups also clears the role's hold on its effect, the same way a
    // finished group returns bGetLtfire in the tick.
    vPar.removeAllElements();
    if (!role.bGetLtfire) {
      role.bGetLtfire = true;
    }
    mapTiles = null;
    System.gc();
  }

  /**
   * 加载地图Cell图片
   * @param imageFile String 图片流文件
   */
  public void loadMapTiles(String imageFile) {
    freeMapTiles();
    mapTilesBak = null;
    mapTilesAlpha = null;
    // Both tile sets come from one decoded sheet: the darkened set first, then the normal one.
    Image img = sPack.loadImage(imageFile);

    mapTilesAlpha = loadTiles(img, cellWidth, cellHeight, -1, true);
    mapTilesBak = loadTiles(img, cellWidth, cellHeight, -1, false);
    img = null;
    System.gc();
  }

  /**
   * 是否有脚本
   * @param id int 单元Id
   * @return int 脚本序号，没有时为-1
   */
  public int isHaveScript(int id) {
    // Returns the first trigger whose cell matches; a null name counts as no trigger.
    for (int i = 0; i < scriptFileOff.length; i++) {
      if (id == scriptFileOff[i]) {
        if (scriptFile[i] != null) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * 是否确认键
   * @param keyCode int 
   * @return boolean
   */
  public static boolean isKeyOK(int keyCode) {
    if (keyCode == KEY_LEFTPAD || keyCode == KEY_NUM5 || keyCode == KEY_OK) {
      return true;
    }

    return false;
  }

  /**
   * 状态判断
   */
  private void attack() {
    // Acts only when the role is idle (role.state 0). If the role is blocked by an NPC outside a
    // fight scene, that NPC's script runs instead of a chop. spriteCanMove is evaluated first, and
    // it sets currentNpcID, checkNextCell and nextCellID, which the rest of the condition reads.
    if (role.state == 0) {
      //判断角色是否碰撞精灵
      if (spriteCanMove(role) || isFightScene || checkNextCell ||
          getNpc(currentNpcID) == null || nextCellID < 0 ||
          nextCellID >= (width * height)) {

      }
      else {
        // The return skips the chop, so talking to an NPC never also swings at it.
        if (getNpc(currentNpcID).scriptFile != null) {
          loadCommandList(sPack, getNpc(currentNpcID).scriptFile);
        }
        scriptState = SCRIPT_WAIT;
        return;
      }
      role.action(Sprite.ACT_CHOP);
    }
  }

  /**
   * 按键
   * @param keyCode int 按键状态
   */
  public void keyPressed(int keyCode) {
    // kLOCK is set during scene loads, so every key is ignored until script_loadFinish.
    if (kLOCK) {
      return;
    }
    if (keyCode == KEY_BACK) {
      return;
    }
    switch (state) {
      case STATE_NORMAL:
        switch (keyCode) {
          case KEY_RIGHTPAD:
            // Menus get a copy of the constant labels, following the same pattern as the settings
            // menu, whose items gameSetUpRefrash overwrites in place.
            String[] system_menu = new String[TXT_SYSTEMMENU.length];
            for (int i = 0; i < TXT_SYSTEMMENU.length; i++) {
              system_menu[i] = TXT_SYSTEMMENU[i];
            }
            systemMenu = new List(null, system_menu, 22, 100,
                                  TXT_SYSTEMMENU.length, 1,
                                  55 + menuList_OffX);
            System.out.println("======" + menuList_OffX);
            systemMenu.setHCenter();
            systemMenu.setFocus();
            systemMenu.show(true);
            System.out.println("TMD");
            state = STATE_SYSTEMMENU;
            break;

          // See keyPresses for how quick presses turn into a sweep. k5Down starts the charge
          // counter that the tick reads.
          case KEY_OK:
          case KEY_NUM5:
            k5Down = true;
            /*******************************************
                 三击
             *******************************************/
            if (keyPresses == 2) {
              // The role's current action is stopped first so the sweep starts at once.
              keyPresses = 0;
              role.stopAction();
              role.action(Sprite.ACT_SWEEP);
            }
            else {
              boolean isOK = role.action(Sprite.ACT_CHOP);
              if (isOK) {
                /*******************************************
                    双击
                 *******************************************/
                if (System.currentTimeMillis() - keyTimes < 550) {
                  keyPresses++;
                }
                else {
                  keyPresses = 0;
                }
              }
            }
            // Every press updates the time, so the 550 ms window is measured from the previous
            // press, whether or not that press was accepted.
            keyTimes = System.currentTimeMillis();
            break;
          case KEY_RIGHT:
            kRIGHT = true;
            break;
          case KEY_LEFT:
            kLEFT = true;
            break;
          case KEY_DOWN:
            kDOWN = true;
            break;
          case KEY_UP:
            kUP = true;
            break;
          // The special attack needs the role to be walking and to have at least 50 MP. It starts
          // the 8-frame blast, and paint then puts the role into ACT_POWER. With the lighting
          // option on, the map also switches to darkened tiles.
          case KEY_DIEZ: //#键 必杀技
            if (role.actID == Sprite.ACT_WALK) {
              if ( (role.mp / 50) >= 1) {
                bPlWordMove = true;
                bShowBlast = true;
                state = STATE_SHOWBLAST;
                if (optionData[1] == 1) {
                  mapTiles = mapTilesAlpha;
                  rebuildBaseMap();
                  bMapAlpha = true;
                }
              }
            }

            kDIEZ = true;
            break;
          // Adds 50 MP, capped at maxMp, and fully restores HP. starUses limits how often this
          // works.
          case KEY_STAR: //*键 加气加血
            if (starUses <= 5) {
              role.mp += 50;
              role.hp = role.maxHp;

              if (role.mp > role.maxMp) {
                role.mp = role.maxMp;
              }
              starUses++;
            }
            break;
          case KEY_NUM0: //0缩微地图 Shrink map
            isShowSMap = !isShowSMap;
            break;
          case KEY_NUM2: //上方向 on top
            kUP = true;
            break;
          case KEY_NUM3: //3键 挑杀
            role.action(Sprite.ACT_RAISE);
            break;
          case KEY_NUM4: //左方向 on turn left
            kLEFT = true;
            break;
          case KEY_NUM6: //右方向 on turn right
            kRIGHT = true;
            break;
          case KEY_NUM8: //下方向
            kDOWN = true;
            break;
          // Opens the paid HP menu; its confirm keys are handled in STATE_JIAXUEMENU.
          case KEY_NUM9: //9键 买血菜单
            String[] system_jiaxue = new String[TXT_JIAXUE.length];
            for (int i = 0; i < TXT_JIAXUE.length; i++) {
              system_jiaxue[i] = TXT_JIAXUE[i];
            }
            buyXue = new List(null, system_jiaxue, 10, 100,
                              TXT_JIAXUE.length, 1, 70);
            buyXue.setHCenter();
            buyXue.setFocus();
            buyXue.show(true);
            state = STATE_JIAXUEMENU;
            break;
        }
        break;
      // Any key closes the dialogue and lets the script continue.
      case STATE_SAY:
        scriptState = SCRIPT_WAIT;
        state = STATE_NORMAL;
        break;
      case STATE_SYSTEMMENU: //系统菜单
        // The right soft key closes the menu and returns to play.
        systemMenu.keyPressed(keyCode);
        System.out.println("AMD");

        if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
          systemMenu = null;
          state = STATE_NORMAL;
        }
        break;
      case STATE_DRAWOPTIONIMG:
        if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
          state = STATE_NORMAL;
        }
        break;
      case STATE_MENU: //菜单
        // The List handles navigation first, so menuState is the index highlighted after this key.
        menuList.keyPressed(keyCode);
        menuState = menuList.getIndex();
        switch (keyCode) {
          case KEY_LEFTPAD:
          case KEY_OK:
          case KEY_NUM5:
            /*******************************************
                主菜单点击
             *******************************************/
            switch (menuState) {
              case 0: //New And Old Choose
                startGameMenu = new List(null, TXT_STARTGAME, 22, 100,
                                         TXT_STARTGAME.length, 1,
                                         53 + menuList_OffX);
                startGameMenu.setVCenter();
                startGameMenu.setFocus();
                startGameMenu.show(true);
                state = STATE_STARTGAME;
                break;
              case 1: //游戏信息菜单
                int infolength = TXT_GAMEINFO.length;
                String[] gameInfo = new String[infolength];
                for (int i = 0; i < infolength; i++) {
                  gameInfo[i] = TXT_GAMEINFO[i];
                }
                gameInfoMenu = new List(null, gameInfo, 22, 100, infolength,
                                        1, 53 + menuList_OffX);
                gameInfoMenu.setVCenter();
                gameInfoMenu.setFocus();
                gameInfoMenu.show(true);
                state = STATE_GAMEINFOMENU;
                break;

              case 2: //游戏设置
                int menulengh = TXT_GAMESETUPMENU.length;
                String[] gamesetup = new String[menulengh];
                for (int i = 0; i < menulengh; i++) {
                  gamesetup[i] = TXT_GAMESETUPMENU[i];
                }
                gameSetUpMenu = new List(null, gamesetup, 22, 100, menulengh,
                                         1,
                                         100 + SetUpMenu_OffX);
                gameSetUpRefrash();
                gameSetUpMenu.setVCenter();
                gameSetUpMenu.setFocus();
                gameSetUpMenu.show(true);
                state = STATE_GAMESETUPMENU;
                break;

              case 3:
                // -1 stops painting in run() before the application exits.
                state = -1;
                if (bgSound != null) {
                  bgSound.stopSound();
                }
                X.exit();
                return;
            }
            repaint();
            serviceRepaints();

            break;

          case KEY_RIGHTPAD:
          case KEY_BACK:
            state = STATE_MAIN;
            break;
        }
        break;
      case STATE_MAIN: //状态

        /*******************************************
            系统主菜单
         *******************************************/
        String[] menuListMenu = new String[TXT_MAINMENU.length];
        for (int i = 0; i < TXT_MAINMENU.length; i++) {
          menuListMenu[i] = TXT_MAINMENU[i];
        }
        // The first key on the title screen only builds the main menu. The next key in STATE_MENU
        // selects from it.
        menuList = new List(null, menuListMenu, 23, 101, TXT_MAINMENU.length,
                            1, 60);
        menuList.itemHeight = 30;
        menuList.labelStyle = List.LABEL_CENTER;

        // menuList stays set until a game starts. UIEvent uses this to tell whether the settings
        // menu was opened from the main menu or from within a game.
        state = STATE_MENU;
        repaint();
        break;
      case STATE_GAMEINFOMENU:
        gameInfoMenu.keyPressed(keyCode);
        if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
          gameInfoMenu = null;
          System.gc();
          state = STATE_MENU;
        }
        break;

      case STATE_HELP:
        if (infomenuState == 2 || infomenuState == 0) {
          helpList.keyPressed(keyCode);
          if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
            helpList = null;
            // The help and about screens always return to the info menu.
            state = STATE_GAMEINFOMENU;
          }
        }
        repaint();
        serviceRepaints();
        break;
      case STATE_OPERATION:

        if (infomenuState == 2 || infomenuState == 0) {
          operationList.keyPressed(keyCode);
          if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {

            operationList = null;
            // UIEvent stored oldState, the menu that opened the controls text: either the info
            // menu or the in-game system menu.
            state = oldState;
          }
        }
        repaint();
        serviceRepaints();
        break;
      case STATE_GAMESETUPMENU:
        gameSetUpMenu.keyPressed(keyCode);
        if ( (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) && gameSetUpMenu != null) {
          gameSetUpMenu = null;
          System.gc();
          state = STATE_MENU;
          menuList.setFocus();
        }
        break;
      // In-game settings: the back key returns to the system menu and not the main menu.
      case STATE_GAMESETUPMENU1:
        gameSetUpMenu.keyPressed(keyCode);
        if ( (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) && gameSetUpMenu != null) {
          gameSetUpMenu = null;
          System.gc();
          state = STATE_SYSTEMMENU;
          systemMenu.setFocus();
        }
        break;
      case STATE_STARTGAME:
        startGameMenu.keyPressed(keyCode);
        if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
          startGameMenu = null;
          System.gc();
          state = STATE_MENU;
        }
        break;
      case STATE_NOTIFY:
        // Only the right soft key leaves the pause screen; showMyNotify restores the state saved
        // when the game lost focus.
        if (keyCode == KEY_RIGHTPAD) {
          showMyNotify();
        }
        break;
      case STATE_JIAXUEMENU:
        buyXue.keyPressed(keyCode);
        // Any confirm key sends the purchase message.
        if (keyCode == KEY_OK || keyCode == KEY_LEFTPAD || keyCode == KEY_NUM5) {
          buyXUE();
        }
        else if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
          buyXue = null;
          state = STATE_NORMAL;
        }
        break;
    }
  }

  protected void keyReleased(int keyCode) {
    // Releasing a key ends charging, and the flags below cover every key, so releasing one key
    // while holding another also stops that movement.
    if (role != null) {
      if (role.actID == Sprite.ACT_AMASS) {
        role.stopAction();
      }
    }
    // All flags and the charge counter are cleared whichever key was released.
    kDIEZ = false;
    kRIGHT = false;
    kLEFT = false;
    kDOWN = false;
    kUP = false;
    kSTAR = false;
    k5Down = false;
    k5PressedTime = 0;
    switch (keyCode) {
      case KEY_RIGHT:
      case KEY_NUM6:
        kRIGHT = false;
        break;
      case KEY_LEFT:
      case KEY_NUM4:
        kLEFT = false;
        break;
      case KEY_DOWN:
      case KEY_NUM8:
        kDOWN = false;
        break;
      case KEY_UP:
      case KEY_NUM2:
        kUP = false;
        break;
      case KEY_DIEZ:
        kDIEZ = false;
        break;
      case KEY_STAR:
        kSTAR = false;
        break;
      case KEY_NUM1:
        kUP = false;
        kLEFT = false;
        break;
      case KEY_NUM3:
        kUP = false;
        kRIGHT = false;
        break;
      case KEY_NUM7:
        kDOWN = false;
        kLEFT = false;
        break;
      case KEY_NUM9:
        kDOWN = false;
        kRIGHT = false;
        break;
    }
  }

  private int getNumber(int srcNum, int base, int odds) {
    // Varies srcNum by a random percentage: base plus a value from -(odds-1) to odds-1. With
    // srcNum 200, base 100 and odds 10 the result lies between 182 and 218; for example 200 * 91 /
    // 100 = 182.
    return Math.abs(srcNum * (base + XCanvas.rnd.nextInt() % odds) / 100);
  }

  /**
   * 检查死
   */
  public void checkRoleDead() {
    // Strictly below zero: HP of exactly 0 does not end the game.
    if (role.hp < 0) {
      gameover();
    }
  }

  /**
   * 菜单事件
   * @param Obj Object
   * @param EventId int
   * @param Value int
   */
  public void UIEvent(Object Obj, int EventId, int Value) {
    // Menu results arrive with Obj as the List that produced them and Value as the chosen index.
    if (Obj == startGameMenu) {
      switch (Value) {
        case 0: //开始游戏
          if (menuList != null) {
            menuList = null;
          }
          if (startGameMenu != null) {
            startGameMenu = null;
          }
          mainImg = null;
          MainMenubgImg = null;
          System.gc();
          startGame(false); //开始游戏

          break;

        case 1: //继续游戏
          // optionData[3] is the save-exists flag set by save().
          if (optionData[3] == 0) { //没继续信息
            showMessage("没有保存数据！", 2000, false);

          }
          else { //有继续信息

            if (menuList != null) {
              menuList = null;
            }
            if (startGameMenu != null) {
              startGameMenu = null;
            }
            mainImg = null;
            MainMenubgImg = null;
            System.gc();

            startGame(true); //进入游戏

          }

          break;

      }
    }

    else if (Obj == gameSetUpMenu) {
      switch (Value) {
        /*******************************************
            游戏声音音乐
         *******************************************/
        case 0:
          if (optionData[0] == 1) {
            setSound(false);
          }
          else {
            setSound(true);
          }
          gameSetUpRefrash();
          // menuList is non-null only before a game starts, so it tells whether settings were
          // opened from the main menu (STATE_GAMESETUPMENU) or from within a game
          // (STATE_GAMESETUPMENU1).
          if (menuList != null) {
            state = STATE_GAMESETUPMENU;
          }
          else {
            state = STATE_GAMESETUPMENU1;
          }
          break;
        case 1: //透明效果
          if (optionData[1] == 1) {
            setMagic(false);
          }
          else {
            setMagic(true);
          }
          gameSetUpRefrash();
          if (menuList != null) {
            state = STATE_GAMESETUPMENU;
          }
          else {
            state = STATE_GAMESETUPMENU1;
          }
          break;
        case 2: //帮助提示
          if (optionData[2] == 1) {
            setOption(false);
          }
          else {
            setOption(true);
          }
          gameSetUpRefrash();
          if (menuList != null) {
            state = STATE_GAMESETUPMENU;
          }
          else {
            state = STATE_GAMESETUPMENU1;
          }
          break;
      }
    }
    else if (Obj == systemMenu) {
      switch (Value) {
        case 0: //Game Go
          systemMenu = null;
          state = STATE_NORMAL;
          break;
        case 1:
          String[] sOperation = getStrings(TXT_OPERATION[0],
              (gameWidth - 20));
          operationList = new List(null, sOperation, -2, 5, 8, 1,
                                   gameWidth);
          operationList.enabled = false;
          operationList.fontColor = 0xffffff;
          operationList.isDrawBorder = false;
          operationList.isAutoScroll = true;
          oldState = STATE_SYSTEMMENU;
          state = STATE_OPERATION;
          break;
        case 2:
          int menulengh = TXT_GAMESETUPMENU.length;
          String[] gamesetup = new String[menulengh];
          for (int i = 0; i < menulengh; i++) {
            gamesetup[i] = TXT_GAMESETUPMENU[i];
          }
          gameSetUpMenu = new List(null, gamesetup, 22, 12, menulengh,
                                   1, 100 + SetUpMenu_OffX);
          gameSetUpRefrash();
          gameSetUpMenu.setHCenter();
          gameSetUpMenu.setFocus();
          gameSetUpMenu.show(true);
          state = STATE_GAMESETUPMENU1;

          break;
        case 3: //保存退出
          // The "saving" message is shown and the screen repainted before save() blocks, so the
          // text is visible during the save. The role is reset to walking and the caption stopped
          // before the state is written, then exit() returns to the main menu.
          script_showMessage(TXT_SAVEING, 3000, false);
          screenRepaint(); //刷新屏幕

          role.actTimes = 9999;
          role.actionID = role.actID = Sprite.ACT_WALK;
          bPlWordMove = false;

          // save() also sets optionData[3], so Continue becomes available from the main menu.
          save();
          exit();
          break;

      }

    }
    else if (Obj == gameInfoMenu) {
      switch (Value) {
        case 0:
          // Wrapped 20 pixels narrower than the screen and shown in a non-interactive, borderless,
          // auto-scrolling white list.
          String[] sHelp = getStrings(TXT_HELP[0], (gameWidth - 20));
          helpList = new List(null, sHelp, -2, 5, 8, 1, gameWidth);
          helpList.enabled = false;
          helpList.fontColor = 0xffffff;
          helpList.isDrawBorder = false;
          helpList.isAutoScroll = true;

          state = STATE_HELP;
          break;
        case 1:
          String[] sOperation = getStrings(TXT_OPERATION[0],
              (gameWidth - 20));
          operationList = new List(null, sOperation, -2, 5, 8, 1,
                                   gameWidth);
          operationList.enabled = false;
          operationList.fontColor = 0xffffff;
          operationList.isDrawBorder = false;
          operationList.isAutoScroll = true;

          oldState = STATE_GAMEINFOMENU;
          state = STATE_OPERATION;
          break;
        case 2:
          String[] Helpabout = getStrings(TXT_HELP[1], (gameWidth - 20));
          helpList = new List(null, Helpabout, -2, 5, 8, 1,
                              gameWidth);
          helpList.enabled = false;
          helpList.fontColor = 0xffffff;
          helpList.isDrawBorder = false;
          helpList.isAutoScroll = true;
          state = STATE_HELP;
          break;
      }

    }
  }

  /**
   * 加HP
   * @param hp int 增加的HP
   */
  public void addHp(int hp) {
    // Capped at maxHp. A negative argument lowers HP without a floor.
    role.hp += hp;
    if (role.hp > role.maxHp) {
      role.hp = role.maxHp;
    }
  }

  /**
   * 加SP
   * @param sp int 增加的SP
   */
  public void addSp(int sp) {
    role.sp += sp;
    if (role.sp > role.maxSp) {
      role.sp = role.maxSp;
    }
  }

  /**
   * Capped at maxMp like addHp. addAk and addDf below have no cap.
   */
  public void addMp(int mp) {
    role.mp += mp;
    if (role.mp >= role.maxMp) {
      role.mp = role.maxMp;
    }
  }

  public void addAk(int ak) {
    role.attack += ak;
  }

  public void addDf(int df) {
    role.defend += df;
  }

  public void lightFire() {
    // Places MAXFIRENUM fires on random visible cells. Each chosen cell and the one below it must
    // be passable floor tiles with no sprite on them. Draws repeat until a cell qualifies, and
    // fires are not checked against each other, so two fires can share a cell.
    bFired = true;
    fireTime = 0;
    int dy = 0;
    int dx = 0;
    // Map column and row of the top-left corner of the view; x and y are zero or negative.
    int sx = -x / cellWidth;
    int sy = -y / cellHeight;
    boolean isOK = false;
    for (int i = 0; i < MAXFIRENUM; i++) {
      while (!isOK) {
        dx = Math.abs(XCanvas.rnd.nextInt() % (gameWidth / cellWidth));
        dy = Math.abs(XCanvas.rnd.nextInt() % (gameHeight / cellHeight));
        // Two cells high because the fire image is 45 pixels tall. checkFight treats a sprite on
        // the fire's row or the row above it as burned.
        if (getFrameNumber(sx + dx, sy + dy, 0) == baseBlock &&
            getFrameNumber(sx + dx, sy + dy + 1, 0) == baseBlock &&
            isCellPass( (sy + dy) * width + sx + dx) &&
            isCellPass( (sy + dy + 1) * width + sx + dx) &&
            !findNpcPos(sx + dx, sy + dy)) {

          isOK = true;
        }
      }
      fireX[i] = sx + dx;
      fireY[i] = sy + dy;
      isOK = false;
    }
  }

  public void getStone() {
    // Three stones spread across the view in map coordinates. A 240-pixel screen puts them 10, 90
    // and 170 pixels from the view's left edge. They start 16 to 54 pixels above the view top,
    // since nextInt() % 20 ranges from -19 to 19.
    bStoneGeted = true;
    stoneTime = 0;
    for (int i = 0; i < MAXSTONENUM; i++) {

      // Coordinates are stored in map space, because paint adds the scroll offset back.
      stoneX[i] = -x + 10 + i * gameWidth / 3;
      stoneY[i] = -y - 35 + XCanvas.rnd.nextInt() % 20;
    }
  }

  public void getArrow() {
    // Twenty arrows in four diagonal rows of five. Arrow 0 starts 40 pixels left of the view's
    // right edge and 60 above its top, and each following arrow in a row sits about 20 pixels
    // right and 20 below the previous one, give or take 9. Each new row starts about 20 right and
    // 25 above the previous row's start.
    bArrowGeted = true;
    arrowTime = 0;

    int ds = 20;

    arrowX[0] = -x + gameWidth - ds * 2;
    arrowY[0] = -y - ds * 3;
    arrowShow[0] = true;

    for (int i = 1; i < MAXARROWNUM; i++) {
      arrowShow[i] = true;
      // Indices 5, 10 and 15 start a new row relative to arrow i - 5, the first of the previous
      // row.
      if (i % 5 == 0) {
        arrowX[i] = arrowX[i - 5] + 20 + XCanvas.rnd.nextInt() % 10;
        arrowY[i] = arrowY[i - 5] - 25;
      }
      else {
        arrowX[i] = arrowX[i - 1] + ds + XCanvas.rnd.nextInt() % 10;
        arrowY[i] = arrowY[i - 1] + ds + XCanvas.rnd.nextInt() % 10;
      }
    }
  }

  /**
   * 刷新屏幕
   */
  public void screenRepaint() {
    // serviceRepaints makes paint finish before this returns, so the new frame is on screen before
    // the caller continues.
    repaint();
    serviceRepaints();
  }

  /**
   * 刷新屏幕
   * @param rx int
   * @param ry int
   * @param rw int
   * @param rh int
   */
  public void screenRepaint(int rx, int ry, int rw, int rh) {
    repaint(rx, ry, rw, rh);
    serviceRepaints();
  }

  /**
   * 角色移动更新
   */
  public void roleMoveUpdate() {

    // One direction per tick, in the order down, up, right, left; the numbers are way codes (1 up,
    // 2 right, 3 down, 4 left). Holding * with no direction only counts ticks.
    if (kDOWN) {

      roleMove(3);
    }
    else if (kUP) {

      roleMove(1);
    }
    else if (kRIGHT) {

      roleMove(2);
    }
    else if (kLEFT) {

      roleMove(4);
    }
    else if (kSTAR) {
      keyStarTimes++;
      keyStar++;
    }

    role.update(); //刷新精灵
  }

  /**
   * 精灵AI
   * @param spr Sprite 精灵
   * @return boolean 是否攻击了角色
   */
  public boolean npcAI(Sprite spr) {
    // Runs one NPC for one tick and returns true only when it struck the role in melee. Melee
    // types face and attack a nearby role and otherwise wander. resourceID 3 is an archer: it
    // backs away when adjacent, shoots when within three cells, and wanders otherwise.
    spr.update();

    // An inactive sprite (for example a marker placed with active = false) still animates via
    // update but never moves or attacks.
    if (!spr.active) {
      return false;
    }

    // Cell of the sprite's top-left corner; the archer uses it to avoid backing off the map edge.
    int pasX = spr.mapx / cellWidth;
    int pasY = spr.mapy / cellHeight;
    int dx = Math.abs(spr.mapx - role.mapx);
    int dy = Math.abs(spr.mapy - role.mapy);
    int a1 = dx / cellWidth;
    int a2 = dy / cellHeight;
    int oldDir;
    oldDir = spr.currentDir;

    /*******************************************
        升级变化
     *******************************************/
    int tp = role.level - old_rolelevel;
    // The role's levels gained since this map loaded (old_rolelevel is set in load) scale a
    // flagged sprite once: up to 3 levels +2 percent, up to 5 +5 percent, more than that +10
    // percent. HP 100 after 4 levels becomes 105.
    if (spr.isUplevel && tp > 0) {
      if (tp <= 3) {
        spr.hp = 102 * spr.hp / 100;
        spr.attack = 102 * spr.attack / 100;
        spr.defend = 102 * spr.defend / 100;

      }
      else if (tp <= 5) {

        spr.hp = 105 * spr.hp / 100;
        spr.attack = 105 * spr.attack / 100;
        spr.defend = 105 * spr.defend / 100;
      }
      else {
        spr.hp = 110 * spr.hp / 100;
        spr.attack = 110 * spr.attack / 100;
        spr.defend = 110 * spr.defend / 100;
      }
      spr.isUplevel = false;
    }

    // resType 0 sprites toggle their animation step between 0 and 1 every tick.
    if (spr.resType == 0) {

      spr.currentStep++;

      if (spr.currentStep >= 2) {
        spr.currentStep = 0;
      }

    }

    // Melee types turn toward a role one or two cells away horizontally, or vertically when not
    // horizontally close. resourceIDs 4, 5 and 15 swing when nextInt() % 3 == 1, about a 1 in 6
    // chance since negative remainders never match.
    if (spr.resType != 0 && spr.resourceID != 3) {
      /*******************************************
          朝向角色
       *******************************************/
      if (a1 <= 2 && a1 > 0) {
        if (spr.mapx > role.mapx) {
          spr.setDir(LEFT);
        }
        else if (spr.mapx < role.mapx) {
          spr.setDir(RIGHT);
        }
        if (XCanvas.rnd.nextInt() % 3 == 1 &&
            (spr.resourceID == 15 || spr.resourceID == 4 ||
             spr.resourceID == 5)) {
          spr.action(Sprite.ACT_CHOP);
        }
      }
      else if (a2 <= 2 && a2 > 0) {
        if (spr.mapy > role.mapy) {
          spr.setDir(UP);
        }
        else if (spr.mapy < role.mapy) {
          spr.setDir(DOWN);
        }
        if (XCanvas.rnd.nextInt() % 3 == 1 &&
            (spr.resourceID == 15 || spr.resourceID == 4 ||
             spr.resourceID == 5)) {
          spr.action(Sprite.ACT_CHOP);
        }
      }

      // When blocked by the map, or by a sprite without an attack collision, the sprite turns to a
      // random direction and moves only if the new way is open.
      if (!spriteCanMove(spr)) { //不能前进
        if (checkNextCell || !checkRoleHit) { //碰到地图或没碰到角色
          changeWay(spr, 1);
          if (spriteCanMove(spr)) { //改变方向后可以移动
            npcMove(spr);
          }
        }
        else {

          // checkRoleHit means this sprite bumped the role. resourceIDs 4, 5 and 15 deal 8 + maxMp
          // / 50 about 95 percent of the time; the others deal 2 + maxMp / 50. With maxMp 150,
          // that is 11 or 5. Damage is skipped while the role is in ACT_POWER.
          if (currentNpcID > 0) {

            if ( (spr.resourceID == 4 || spr.resourceID == 5 ||
                  spr.resourceID == 15)) {
              spr.action(Sprite.ACT_CHOP);
              // nextInt() % 10 runs from -9 to 9, and only 9 fails, which happens for about 1 in
              // 20 values.
              if (XCanvas.rnd.nextInt() % 10 <= 8 && role.actID != Sprite.ACT_POWER) {
                role.bAtked = true;
                role.iDecHp = 8;
                role.hp -= (8 + role.maxMp / 50);
              }
            }
            else {
              // nextInt() % 3 >= 1 holds for about a third of values. The animation only plays
              // when the sprite has any attack, but the damage below applies regardless.
              if ( (XCanvas.rnd.nextInt() % 3) >= 1 && spr.attack > 0) {
                spr.action(Sprite.ACT_CHOP);
              }
              if (role.actID != Sprite.ACT_POWER) {
                role.bAtked = true;
                role.iDecHp = 2;
                role.hp -= (2 + role.maxMp / 50);
              }
            }
            return true;

          }
          else {
            // Restores the facing from before this tick's turn toward the role, then picks a new
            // random way.
            spr.currentDir = (byte) oldDir;
            changeWay(spr, 1);
          }

          return false;
        }

      }
      else {

        npcMove(spr);
      }

      /*******************************************
          精灵移动
       *******************************************/

      if (spr.active) {
        // A 1 in 30 chance per tick of a random new facing, so wandering NPCs change course now
        // and then.
        changeWay(spr, 30); //随意改变方向

      }
    }
    else if (spr.resourceID == 3) {
      /*******************************************
          离角色很近时躲开
       *******************************************/
      if (a1 <= 1 && a2 <= 1) {
        // Backs away along the axis with the larger distance. At the map edge it turns to the
        // perpendicular axis, choosing the side of the map centre it is on.
        if (dx >= dy) {
          if (spr.mapx > role.mapx) {
            if (pasX < width - 1) {
              spr.setDir(RIGHT);
            }
            else if (pasY > height / 2) {
              spr.setDir(UP);
            }
            else if (pasY < height / 2) {
              spr.setDir(DOWN);
            }
          }
          else if (spr.mapx < role.mapx) {
            if (pasX > 0) {
              spr.setDir(LEFT);
            }

            else if (pasY > height / 2) {
              spr.setDir(UP);
            }
            else if (pasY < height / 2) {
              spr.setDir(DOWN);
            }
          }
        }
        else {

          if (spr.mapy > role.mapy) {
            if (pasY < height - 2) {
              spr.setDir(DOWN);
            }
            else if (pasX > width / 2) {
              spr.setDir(LEFT);
            }
            else if (pasX < width / 2) {
              spr.setDir(RIGHT);
            }
          }
          else if (spr.mapy < role.mapy) {
            if (pasY > 0) {
              spr.setDir(UP);
            }

            else if (pasX > width / 2) {
              spr.setDir(LEFT);
            }
            else if (pasX < width / 2) {
              spr.setDir(RIGHT);
            }
          }

        }

        // Backing away uses the same blocked-path handling as the melee branch.
        if (!spriteCanMove(spr)) { //不能前进
          if (checkNextCell || !checkRoleHit) { //碰到地图或没碰到角色

            changeWay(spr, 1);
            if (spriteCanMove(spr)) { //改变方向后可以移动
              npcMove(spr);
            }
          }
        }
        else {
          npcMove(spr);
        }
      }

      /*******************************************
          在射程内时放箭
       *******************************************/
      else if (a1 <= 3 && a2 <= 3) {
        // Within three cells both ways, the archer faces the role along the dominant axis.
        if (dx >= dy) {
          if (spr.mapx > role.mapx) {
            spr.setDir(LEFT);
          }
          else if (spr.mapx < role.mapx) {
            spr.setDir(RIGHT);
          }
        }
        else {
          if (spr.mapy > role.mapy) {
            spr.setDir(UP);
          }
          else if (spr.mapy < role.mapy) {
            spr.setDir(DOWN);
          }
        }

        // Only one arrow is in flight per archer. It starts at the archer's position, and bShoot
        // stays true until the arrow hits or leaves the view.
        if (!spr.bShoot) {
          spr.action(Sprite.ACT_CHOP);
          spr.bShoot = true;
          spr.arrowX = spr.mapx;
          spr.arrowY = spr.mapy;
          // A straight direction is used when one distance is at least three times the other, a
          // diagonal otherwise. dx 48 and dy 10 gives LEFT or RIGHT; dx 30 and dy 20 gives a
          // diagonal.
          if (spr.mapy > role.mapy && dy >= 3 * dx) {
            spr.arrowDir = UP;
          }

          if (spr.mapx > role.mapx && dx >= 3 * dy) {
            spr.arrowDir = LEFT;
          }
          if (spr.mapy < role.mapy && dy >= 3 * dx) {
            spr.arrowDir = DOWN;
          }
          if (spr.mapx < role.mapx && dx >= 3 * dy) {
            spr.arrowDir = RIGHT;
          }
          if (spr.mapx > role.mapx && spr.mapy < role.mapy && dx < 3 * dy &&
              dy < 3 * dx) {
            spr.arrowDir = DOWN_LEFT;
          }

          if (spr.mapx < role.mapx && spr.mapy < role.mapy && dx < 3 * dy &&
              dy < 3 * dx) {
            spr.arrowDir = DOWN_RIGHT;
          }

          if (spr.mapx > role.mapx && spr.mapy > role.mapy && dx < 3 * dy &&
              dy < 3 * dx) {
            spr.arrowDir = UP_LEFT;
          }

          if (spr.mapx < role.mapx && spr.mapy > role.mapy && dx < 3 * dy &&
              dy < 3 * dx) {
            spr.arrowDir = UP_RIGHT;
          }
        }
      }

      // The arrow ends when it shares the role's cell or leaves the visible area. Only the first
      // case deals damage.
      if ( (spr.arrowX / cellWidth) == (role.mapx / cellWidth) &&
          (spr.arrowY / cellHeight) == (role.mapy / cellHeight) ||
          spr.arrowX < -x || spr.arrowX > -x + gameWidth ||
          spr.arrowY < -y || spr.arrowY > -y + gameHeight) {
        spr.bShoot = false;
        // The arrow deals 2 + maxMp / 50 unless the role is in ACT_POWER.
        if ( (spr.arrowX / cellWidth) == (role.mapx / cellWidth) &&
            (spr.arrowY / cellHeight) == (role.mapy / cellHeight) && role.hp >= 0) { //箭射中角色
          if (role.actID != Sprite.ACT_POWER) {
            role.bAtked = true;
            role.iDecHp = 2;
            role.hp -= (2 + role.maxMp / 50);
          }
        }
      }
      // Beyond three cells on either axis, and when not mid-swing, the archer wanders like a melee
      // NPC.
      if (spr.actID != Sprite.ACT_CHOP && (a1 > 3 || a2 > 3)) {
        if (!spriteCanMove(spr)) { //不能前进
          if (checkNextCell || !checkRoleHit) { //碰到地图或没碰到角色
            changeWay(spr, 1);
            if (spriteCanMove(spr)) { //改变方向后可以移动
              npcMove(spr);
            }
          }
        }
        else { //可以前进
          npcMove(spr);
        }
        if (spr.active) {
          changeWay(spr, 30); //随意改变方向
        }
      }
    }
    return false;

  }

  /**
   * 隐藏消息
   */
  private void hideMessage() {
    // Ends a message. The script resumes unless the message came from the start menu, since that
    // one belongs to no script.
    messageTimes = 0;
    showMessageMenu = null;
    // Only the "no saved data" message from the Continue item is shown while in STATE_STARTGAME.
    if (oldState != STATE_STARTGAME) {
      scriptState = SCRIPT_WAIT;
    }

    // If oldState is the message state itself, it falls back to normal play instead of showing an
    // empty message screen again.
    if (state == oldState) {
      state = STATE_NORMAL;
    }
    else {
      state = oldState;
    }
    screenRepaint();
  }

  /**
   * 画界面
   * @param g Graphics
   */
  public void paint(Graphics g) {
    // The font choice matches the one getStrings measures with, so wrapped lines fit the width.
    if (deviceID == DEVICE_SEK700) {
      g.setFont(smallFont);
    }
    else {
      g.setFont(bigFont);
    }
    // Saved for the minimap and speech-bubble code.
    bg = g;
    switch (state) {
      // Load screen: a percentage and an MP orb that fills as point moves toward pointSize.
      case STATE_LOAD:
        /*******************************************
            加载
         *******************************************/
        g.setColor(COLOR_BLACK);
        g.fillRect(0, 0, gameWidth, gameHeight);
        g.setColor(COLOR_WHITE);

        String loadstr = "加载中...";
        int loadx = (gameWidth - stringWidth(loadstr, smallFont)) / 2;

        g.drawString(loadstr, loadx - 10, gameHeight / 2 - 20,
                     Graphics.LEFT | Graphics.TOP);

        // pointSize is 0 while no script is loaded, and returning here avoids dividing by it.
        if (pointSize <= 0) {
          return;
        }
        // point is the next script line and pointSize the index of the first message or
        // load-finished command. Point 6 of 12 shows 50 percent.
        int percent = 100 * point / pointSize;
        if (percent >= 100) {
          percent = 100;
        }
        g.drawString(percent + "%", loadx + 45 + menuList_OffX - 10,
                     gameHeight / 2 - 20, Graphics.LEFT | Graphics.TOP);

        drawImage(g, mpImg[3], (gameWidth - 41) / 2, 115);
        // Fill height out of 30 pixels: point 6 of 12 gives 15, drawn as the bottom 15 rows of the
        // full orb frame over the empty one.
        int pi = point * 30 / pointSize;
        if (pi > 30) {
          pi = 30;
        }
        if (pointSize > 5) {
          drawImage(g, mpImg[2], (gameWidth - 41) / 2, 150 - pi, 0, 35 - pi, 41,
                    pi);
        }

        // Requests another frame at once, so the load screen keeps redrawing while the script
        // runs.
        repaint();
        break;

      // All in-game states share one scene drawing, with menus and overlays added on top.
      case STATE_NORMAL: //正常状态
      case STATE_DRAWOPTIONIMG: //显示OPTION帮助
      case STATE_SHOWBLAST:
      case STATE_SYSTEMMENU:
      case STATE_GAMESETUPMENU1:
      case STATE_SCENEMENU:
      case STATE_JIAXUEMENU:

        g.setColor(COLOR_BLACK);
        g.fillRect(0, 0, gameWidth, gameHeight);

        try {
          // The floor is drawn in 3x3 blocks first, then only layer 0 tiles that are neither empty
          // nor the floor tile. Only layer 0 is drawn.
          if (cellWidth != 0 && cellHeight != 0 && state != STATE_LOAD) {
            /*******************************************
                画地图，这里只画了一层
             *******************************************/
            for (int i = getStartY(); i < getStartY() + getShowCellH(); i += 3) {
              for (int j = getStartX(); j < getStartX() + getShowCellW();
                   j += 3) {
                drawImage(g, bgTileImg, j * cellWidth + x, i * cellHeight + y);
              }
            }
            // The bounds check is needed because getShowCellW and getShowCellH can reach one cell
            // past the map edge.
            for (int i = getStartY(); i < getStartY() + getShowCellH(); i++) {
              for (int j = getStartX(); j < getStartX() + getShowCellW(); j++) {
                if (i < height && j < width && i >= 0 && j >= 0) {
                  if (getFrameNumber(j, i, 0) != 0 &&
                      getFrameNumber(j, i, 0) != baseBlock) {
                    drawImage(g, mapTiles[getFrameNumber(j, i, 0) - 1],
                              j * cellWidth + x, i * cellHeight + y);
                  }
                }
              }
            }
            /*******************************************
                画火
             *******************************************/
            if (bFired) {
              // The two fire frames alternate by fireTime % 2. Counters advance only in
              // STATE_NORMAL, so effects pause behind menus.
              for (int i = 0; i < MAXFIRENUM; i++) {
                drawImage(g, fireImg[ (fireTime % 2)], fireX[i] * cellWidth + x,
                          fireY[i] * cellHeight + y);
              }
              // Every timed effect below advances only in normal play, so opening a menu freezes
              // it on screen.
              if (state == STATE_NORMAL) {
                fireTime++;
              }
              if (fireTime >= 70) {
                bFired = false;
                fireTime = 0;
              }
            }

            /*******************************************
                角色和精灵渲染
             *******************************************/
            Sprite spr;

            // Sorts sprites by their bottom edge (mapy + height) with a selection sort that draws
            // each sprite as soon as its slot is fixed, so sprites lower on the map are drawn
            // later and overlap those above. Bottoms of 50, 30 and 40 for sprites 0, 1 and 2 draw
            // 1, then 2, then 0.
            int vsplen = vSprite.size(); //向量中精灵的总数
            int sp_y_data[] = new int[vsplen]; //精灵Y坐标存储
            int spdata[] = new int[vsplen]; //精灵编号存储

            boolean loadSpData = true; //存取精灵Y坐标标识
            int iTemp; //移出Y值

            //存第一个数据
            spr = (Sprite) vSprite.elementAt(0);
            // The first sprite's key is loaded before the loop. The others load during the first
            // inner pass, after which loadSpData turns false.
            sp_y_data[0] = spr.mapy + spr.height;
            spdata[0] = 0;

            // The last index needs no search, only drawing.
            for (int i = 0; i <= vsplen - 1; i++) {

              if (i < vsplen - 1) {
                //获得当前精灵最下方Y坐标和编号
                iTemp = sp_y_data[i];
                int iSpTemp = spdata[i];
                int iPos = i;

                //第二个精灵开始找比当前精灵底线更靠前的数据
                for (int j = i + 1; j < vsplen; j++) {
                  //取所有精灵Y坐标
                  if (loadSpData) {
                    // Keys are read once per frame; later passes reuse the cached array.
                    spr = (Sprite) vSprite.elementAt(j);
                    sp_y_data[j] = spr.mapy + spr.height;
                    spdata[j] = j;
                  }

                  //找到比当前精灵底线更靠前的
                  if (sp_y_data[j] < iTemp) {
                    iTemp = sp_y_data[j];
                    iSpTemp = spdata[j];
                    iPos = j;

                  }
                }

                // From here on the arrays hold every key, so later passes only compare.
                loadSpData = false;

                // Swaps the smallest remaining key into slot i, together with its sprite index.
                sp_y_data[iPos] = sp_y_data[i]; //对调排序
                sp_y_data[i] = iTemp;
                spdata[iPos] = spdata[i]; //对调精灵编号
                spdata[i] = iSpTemp;
              }

              //画精灵
              spr = (Sprite) vSprite.elementAt(spdata[i]);

              // Hidden sprites and those outside the view are skipped but still sorted.
              if (spr.show) {

                if (isSpriteAtScreen(spr)) {
                  spr.draw(g, x, y);
                }
              }

            }

            /*******************************************
                画爆炸
             *******************************************/

            if (bShowBlast) {

              // Eight frames, each of the four blast images shown twice, centred on the middle of
              // the role's feet. When it ends, normal play resumes with the role in ACT_POWER.
              if (iBlastTime < 8) {
                // iBlastTime from 0 to 7 gives image indices 0, 0, 1, 1, 2, 2, 3, 3.
                int iBltID = iBlastTime / 2;
                g.drawImage(blastImg[iBltID],
                            role.mapx + role.footX + x +
                            role.footWidth / 2 - blastImg[iBltID].getWidth() / 2 -
                            1,
                            role.mapy + role.footY + y -
                            blastImg[iBltID].getHeight() / 2 - 8, Graphics.LEFT | Graphics.TOP);
                iBlastTime++;
              }
              else {
                iBlastTime = 0;
                bShowBlast = false;
                state = STATE_NORMAL;
                role.action(Sprite.ACT_POWER);
              }
            }

            // Stones cycle three frames by stoneTime % 3 and fall stoneStep pixels per play frame
            // for 60 frames.
            if (bStoneGeted) {
              if (state == STATE_NORMAL) {
                stoneTime++;
              }
              for (int i = 0; i < MAXSTONENUM; i++) {
                drawImage(g, stoneImg[ (stoneTime % 3)], stoneX[i] + x,
                          stoneY[i] + y);
                if (state == STATE_NORMAL) {
                  stoneY[i] += stoneStep;
                }
              }
              if (stoneTime >= 60) {
                bStoneGeted = false;
                stoneTime = 0;
              }
            }

            if (bArrowGeted) {
              if (state == STATE_NORMAL) {
                arrowTime++;
              }
              // Every arrow uses frame 6 of arrowImg; arrows cleared by a hit stop drawing but
              // keep moving.
              for (int i = 0; i < MAXARROWNUM; i++) {
                if (arrowShow[i]) {
                  drawImage(g, arrowImg[6], arrowX[i] + x, arrowY[i] + y);
                }

                if (state == STATE_NORMAL) {

                  arrowX[i] -= arrowStep;
                  arrowY[i] += arrowStep;
                }
              }

              if (arrowTime >= 100) {
                bArrowGeted = false;
                arrowTime = 0;
              }
            }

            // Minimap: 2x2 pixels per cell, floor cells as black dots, trigger cells as yellow
            // squares and the role as a red square, shifted by fixed offsets from the centred
            // position.
            if (isShowSMap) {
              System.out.println("map$=------------map++map");
              // Centres a map drawn at two pixels per cell; for example a 60x40 map on a 240x320
              // screen starts at (60, 120) before the +40 and -70 shifts.
              int mtx = (gameWidth - width * 2) / 2;
              int mty = (gameHeight - height * 2) / 2;
              for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                  if (getFrameNumber(j, i, 0) == baseBlock) {
                    bg.setColor(0);
                    bg.fillRect(j * 2 + mtx + 40, i * 2 + mty - 70, 1, 1);
                  }
                  if (isHaveScript(i * width + j) != -1) {
                    bg.setColor(0xffff00);
                    bg.fillRect(j * 2 + mtx + 40, i * 2 + mty - 70, 2, 2);
                  }
                }
              }

              // The role marker divides by 16 rather than by cellWidth, so it lines up with the
              // cell dots only for 16-pixel cells.
              bg.setColor(0xff0000);
              bg.fillRect(role.mapx / 16 * 2 + mtx + 40,
                          role.mapy / 16 * 2 + mty - 70, 3, 3);
              bg.setColor(0);
              bg.drawRect(role.mapx / 16 * 2 + mtx + 40,
                          role.mapy / 16 * 2 + mty - 70, 3, 3);
            }
            // Speech bubbles are drawn after every sprite so none of them is covered.
            for (int i = 0; i < vSprite.size(); i++) {
              ( (Sprite) getElement(vSprite, i)).drawSay(bg);
            }
          }

          //Particle
          for (int i = 0; i < vPar.size(); i++) {
            ( (ParticleGroup) getElement(vPar, i)).paint(g, x, y);
          }
          // Snow and rain use the same particle group with mode 1 or 2.
          if (isSnow) {
            skypg.skydraw(g, 1);
          }
          if (isRain) {
            skypg.skydraw(g, 2);
          }

          // HP bar: the frame image first, then black covering the missing part of a 38-pixel bar.
          drawImage(g, hpImg, 43, 12);

          g.setColor(0);
          // HP 50 of 100 gives hpL = 19, so black covers the right 19 pixels.
          int hpL = role.hp * 38 / role.maxHp;
          g.fillRect(47 + hpL, 20, 38 - hpL, 6);

          // The MP orb shows 50 MP per level: iImg full levels plus a remainder filled up to 30
          // pixels. MP 75 gives iImg 1 and a 15-pixel fill, drawing frame 2 as the base and the
          // bottom 15 rows of frame 1 over it.
          int iImg = role.mp / 50;
          int jImg = role.mp % 50;

          // Also clamps the role's MP to 150 on every frame, which matches levelUp's maxMp cap.
          if (role.mp >= 150) {
            role.mp = 150;
            iImg = 2;
            jImg = 50;
          }

          // jImg 25 gives 25 * 30 / 50 = 15 pixels.
          int yImg = jImg * 30 / 50;
          drawImage(g, mpImg[3 - iImg], 5, 2);
          drawImage(g, mpImg[3 - iImg - 1], 5, 37 - yImg, 0, 35 - yImg, 41,
                    yImg);
          g.setFont(smallFont);

          g.setColor(0xffff00);
          g.drawString(TXT_TISHI, 130, 0, Graphics.LEFT | Graphics.TOP);

          /*******************************************
              系统菜单
           *******************************************/
          if (systemMenu != null) { //系统菜单显示
            systemMenu.draw(g);
          }
          if (buyXue != null) {
            buyXue.draw(g);
          }
          /*******************************************
              游戏设置菜单
           *******************************************/
          if (gameSetUpMenu != null) {
            gameSetUpMenu.draw(g);
          }

          // Each hint shows for 50 frames, about 4 seconds at 80 ms per tick.
          if (optionData[2] == 1) {
            iTuTime++;
            iTuTime = iTuTime >= 249 ? 0 : iTuTime;
            g.setFont(smallFont);

            drawRimString(g, TXT_TUTORIAL[iTuTime / 50], 10,
                          gameHeight - 20 + TuItemOffY, 0, COLOR_YELLOW);
            g.setFont(bigFont);
          }
          // Holds the caption at x = 5 for six frames, then slides it right 5 pixels per frame
          // until frame 50.
          if (bPlWordMove && (role.mp / 50) - 1 >= 0 && (role.mp / 50) - 1 <= 2) {

            // iShwTime 10 draws at x = 25.
            if (iShwTime > 5) {
              g.drawImage(plWordImg[role.mp / 50 - 1], (iShwTime - 5) * 5,
                          gameHeight - 50, Graphics.LEFT | Graphics.TOP);
            }
            else {
              g.drawImage(plWordImg[role.mp / 50 - 1], 5,
                          gameHeight - 50, Graphics.LEFT | Graphics.TOP);
            }
            if (state == STATE_NORMAL) {
              iShwTime++;
            }
            if (iShwTime >= 50) {
              iShwTime = 0;

              bPlWordMove = false;
            }
          }

        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;

      /*******************************************
          显示信息
       *******************************************/
      case STATE_MESSAGE:
        if (showMessageMenu != null) {
          showMessageMenu.draw(g);
        }
        break;

      /*******************************************
          菜单大部分
       *******************************************/
      case STATE_MENU: //菜单状态
      // Main-menu screens: the title image first, then whichever menus exist, drawn in order so
      // later menus appear on top.
      case STATE_GAMEINFOMENU: //游戏信息菜单
      case STATE_GAMESETUPMENU: //游戏设置菜单
      case STATE_STARTGAME: //开始游戏菜单
        g.drawImage(mainImg, 0, 0,
                    Graphics.LEFT | Graphics.TOP);

        if (state == STATE_MENU) {

          menuList.draw(g);
        }
        if (startGameMenu != null) {
          startGameMenu.draw(g);
        }

        if (gameInfoMenu != null) {
          gameInfoMenu.draw(g);
        }
        if (gameSetUpMenu != null) {
          gameSetUpMenu.draw(g);
        }
        if (roleMenu != null) {
          roleMenu.draw(g);
        }
        // Keeps repainting so the menus animate.
        repaint();
        break;
        /*******************************************
            主菜单
         *******************************************/
      case STATE_MAIN:
        g.drawImage(mainImg, 0, 0,
                    Graphics.LEFT | Graphics.TOP);

        // pointY cycles 1, 2, 3, 0, moving the arrow and blinking the prompt.
        if (pointY++ >= 3) {
          pointY = 0;
        }
        if (arrowDownImg != null) {
          g.drawImage(arrowDownImg, gameWidth -
                      10, gameHeight - 9 + pointY -
                      9,
                      Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xffffff);
        g.setFont(smallFont);

        String tempstr = "按任意键开始！";
        // The prompt is drawn on three frames out of four, which makes it blink.
        if (pointY >= 1) {
          g.drawString(tempstr, (gameWidth - stringWidth(tempstr, smallFont)) / 2,
                       gameHeight - 50,
                       Graphics.LEFT | Graphics.TOP);
        }
        break;
      case STATE_HELP:
        if (infomenuState == 0 || infomenuState == 2) {
          /*******************************************
              游戏信息
           *******************************************/
          g.setColor(0);
          g.fillRect(0, 0, gameWidth, gameHeight);
          helpList.draw(g);
        }
        repaint();
        break;
      case STATE_OPERATION:
        if (infomenuState == 0 || infomenuState == 2) {
          /*******************************************
              游戏操作信息
           *******************************************/
          g.setColor(0);
          g.fillRect(0, 0, gameWidth, gameHeight);
          operationList.draw(g);
        }
        repaint();
        break;
        /*******************************************
            游戏暂停提示
         *******************************************/
      case STATE_NOTIFY:
        // Pause screen shown after the game loses focus on one device type; see hideNotify.
        g.setColor(0);
        g.fillRect(0, 0, gameWidth, gameHeight);
        String[] ps = getStrings(
            "游戏暂停按右软键返回\n\n\n如果您在打电话，请在\n挂断电话后返回游戏！\n",
            gameWidth);
        g.setFont(smallFont);
        for (int i = 0; i < ps.length; i++) {
          drawRimString(g, ps[i],
                        (gameWidth - stringWidth(ps[i], smallFont)) / 2,
                        80 + i * 15, COLOR_YELLOW, COLOR_BLACK);
        }

        break;
    }
    g.setColor(0);
  }

  /**
   * Tints a colour: adds per-channel amounts chosen by mode (0 to 4), clamps each channel at 255,
   * then blends the tint with the original by alpha / 255. Mode 2 on 0x102030 at alpha 255 gives
   * 0xFF152580. A mode outside 0..4 leaves the tint black, so alpha then darkens the colour.
   */
  public static int getBlendingColor(int color, int mode, int alpha) {
    // The byte cast followed by & 0xFF extracts an unsigned 0..255 channel.
    int r = (byte) (color >> 16) & 0xFF;
    int g = (byte) (color >> 8) & 0xFF;
    int b = (byte) color & 0xFF;
    int nb, ng, nr;
    nb = ng = nr = 0;
    alpha &= 0xff;
    // Each mode adds fixed amounts per channel: 0 and 1 mostly green, 2 and 3 mostly blue, 4
    // mostly red.
    switch (mode) {
      case 0:
        nr = r + 5;
        ng = g + 100;
        nb = b + 10;
        break;
      case 1:
        nr = r + 5;
        ng = g + 80;
        nb = b + 5;
        break;
      case 2:
        nr = r + 5;
        ng = g + 5;
        nb = b + 80;
        break;
      case 3:
        nr = r + 30;
        ng = g + 10;
        nb = b + 140;
        break;
      case 4:
        nr = r + 80;
        ng = g + 10;
        nb = b + 5;
        break;
    }
    // Clamping before blending keeps a channel from spilling into the next one when they are
    // packed.
    if (nr > 255) {
      nr = 255;
    }
    if (ng > 255) {
      ng = 255;
    }
    if (nb > 255) {
      nb = 255;
    }
    // Alpha 0 returns the original colour and 255 the full tint; alpha 128 on blue 48 tinted to
    // 128 gives (128 * 128 + 48 * 127) / 255 = 88.
    nr = (nr * alpha + r * (255 - alpha)) / 255;
    ng = (ng * alpha + g * (255 - alpha)) / 255;
    nb = (nb * alpha + b * (255 - alpha)) / 255;
    return (0xff << 24) | (nr << 16) | (ng << 8) | nb;
  }

  /**
   * 角色移动
   * @param way int 移动方向
   */
  public void roleMove(int way) {
    // Moves the role one step in way (1 up, 2 right, 3 down, 4 left): turn, check for a trigger
    // under the feet, then walk or animate in place. Ways above 4 step through role.ways one at a
    // time.
    role.setKeyDir(way);

    //脚本处理部分
    int cellid = getCellID(role.mapx + role.footX + role.footWidth / 2,
                           role.mapy + role.footY + role.footHeight / 2);
    // The trigger is looked up at the centre of the role's feet, before this step moves it.
    int s_id = isHaveScript(cellid); //Trigger
    if (s_id != -1) {
      // A trigger script starts only when entering a new cell with no script running, so standing
      // on a trigger does not start it again on every tick.
      if (currentScriptCellID != cellid) {
        if (scriptState == SCRIPT_NULL) {
          loadCommandList(sPack, "/" + scriptFile[s_id]);
          scriptState = SCRIPT_WAIT;

        }
      }
    }
    currentScriptCellID = cellid;

    // Movement only happens when the role is idle and the game is in normal play; blocked movement
    // still animates the walk.
    if (way <= 4) {
      role.oldWay = way;

      if (role.state == 0 && state == STATE_NORMAL) {
        //判断精灵是否碰撞精灵

        if (spriteCanMove(role)) { //精灵移动
          roleMoveWay(way);
        }
        else {
          // Advances the walk frame on even drawTime and wraps it 0, 1, 0.
          if (role.actID == Sprite.ACT_WALK) {
            if (role.drawTime % 2 == 0) {
              role.currentStep++;
            }
            if (role.currentStep >= 2) {
              role.currentStep = 0;
            }
          }
        }
      }
    }
    else {
      // Tries each component way in turn, then restores the facing of the combined direction.
      role.oldWay = way;

      for (int i = 0; i < role.ways.length; i++) { //角色的移动
        role.setKeyDir(role.ways[i]);
        if (role.state == 0 && spriteCanMove(role)) { //判断精灵是否碰撞精灵

          roleMoveWay(role.ways[i]); //地图移动
        }
      }
      role.setDir(role.oldWay);
    }
  }

  /**
   * 偏移转向
   * @param way int WAY值
   */
  public void roleOffMove(int way) {
    // When the last move was blocked by the map, nudges the role sideways by 4 pixels toward the
    // centre of the cell ahead, if that cell is passable.
    if (!checkNextCell) {
      return;
    }
    int cx1 = role.mapx + role.footX;
    int cy1 = role.mapy + role.footY;
    int cx2 = cx1 + role.footWidth / 2;
    int cy2 = cy1 + role.footHeight / 2;
    int cx3 = cx1 + role.footWidth;
    int cy3 = cy1 + role.footHeight;
    int cell_y, cell_x, off;
    // The 4-pixel nudge is temporary; the role's step size is restored at the end.
    int oldss = role.stepSize;
    role.stepSize = 4;
    switch (way) {
      // Moving up: compares the role's x with the left edge of the column under the foot centre,
      // then steps right (way 2) when left of it and left (way 4) otherwise.
      case 1:
        if (isCellPass(getCellID(cx2, cy1 - role.stepSize))) {
          cell_x = cx2 / cellWidth * cellWidth;
          off = role.mapx - cell_x;
          if (off < 0) {
            roleMoveWay(2);
          }
          else {
            roleMoveWay(4);
          }
        }
        break;
      case 2:
        if (isCellPass(getCellID(cx3 + role.stepSize, cy2))) {
          // Uses the row above the one holding the foot centre as the reference for the vertical
          // nudge.
          cell_y = (cy2 / cellHeight - 1) * cellHeight;
          off = role.mapy - cell_y;
          if (off < 0) {
            roleMoveWay(3);
          }

          else {
            roleMoveWay(1);
          }
        }
        break;
      case 3:
        if (isCellPass(getCellID(cx2, cy3 + role.stepSize))) {
          cell_x = cx2 / cellWidth * cellWidth;
          off = role.mapx - cell_x;
          if (off < 0) {
            roleMoveWay(2);
          }

          else {
            roleMoveWay(4);
          }
        }
        break;
      case 4:
        if (isCellPass(getCellID(cx1 - role.stepSize, cy2))) {
          cell_y = (cy2 / cellHeight - 1) * cellHeight;
          off = role.mapy - cell_y;
          if (off < 0) {
            roleMoveWay(3);
          }

          else {
            roleMoveWay(1);
          }
        }
        break;
    }
    // Restores the step size saved before the nudge.
    role.stepSize = oldss;
  }

  /**
   * 是否能移动
   * @param spr Sprite 精灵指向
   * @return boolean 
   */
  public boolean spriteCanMove(Sprite spr) {
    // Tests one step ahead in the sprite's facing. The sprite box must stay inside the map, nine
    // foot points (corners, edge midpoints and centre) must be on passable cells, and no nearby
    // sprite may overlap the moved feet. As side effects it sets nextCellID, checkNextCell,
    // checkRoleHit and currentNpcID, and it can start an NPC script when the role and an NPC
    // touch.
    nextCellID = -1;
    checkNextCell = false;
    checkRoleHit = false;
    int cellid = 0;
    int footX = spr.mapx + spr.footX;
    int footY = spr.mapy + spr.footY;
    int mapX = spr.mapx;
    int mapY = spr.mapy;
    int ss = spr.stepSize;
    // Diagonal movement halves the vertical step only; horizontal steps use the full stepSize.
    if (spr.oldWay > 4) {
      ss /= 2;
    }
    // A facing outside the four listed codes tests the current position unchanged.
    switch (spr.currentDir) {
      case DOWN:
        footY += ss;
        mapY += ss;
        break;
      case LEFT:
        footX -= spr.stepSize;
        mapX -= spr.stepSize;
        break;
      case UP:
        footY -= ss;
        mapY -= ss;
        break;
      case RIGHT:
        footX += spr.stepSize;
        mapX += spr.stepSize;
        break;
    }
    // The whole sprite box must stay strictly inside the map in pixels.
    if ( (mapX >= 0 && mapY >= 0)
        && (mapX + spr.width < width * cellWidth &&
            mapY + spr.height < height * cellHeight)) {

    }
    else {
      // For the role (ID 0), leaving the map clears the current NPC.
      if (spr.ID == 0) {
        currentNpcID = -1;
      }
      return false;
    }
    //判断NPC的移动
    cellid = getCellID(footX + spr.footWidth / 2, footY);
    // Each failing point records its cell in nextCellID and sets checkNextCell, which marks a map
    // block and not a sprite block.
    nextCellID = cellid;
    if (!isCellPass(cellid)) {
      checkNextCell = true;

      return false;
    }
    cellid = getCellID(footX + spr.footWidth / 2, footY + spr.footHeight);
    nextCellID = cellid;
    //是否通过CellID
    if (!isCellPass(cellid)) {
      checkNextCell = true;

      return false;
    }
    cellid = getCellID(footX, footY + spr.footHeight / 2);
    nextCellID = cellid;
    if (!isCellPass(cellid)) {
      checkNextCell = true;

      return false;
    }
    cellid = getCellID(footX + spr.footWidth, footY + spr.footHeight / 2);
    nextCellID = cellid;
    if (!isCellPass(cellid)) {
      checkNextCell = true;

      return false;
    }

    cellid = getCellID(footX, footY);
    nextCellID = cellid;
    if (!isCellPass(cellid)) {
      checkNextCell = true;

      return false;
    }
    cellid = getCellID(footX + spr.footWidth, footY);
    nextCellID = cellid;
    if (!isCellPass(cellid)) {
      checkNextCell = true;

      return false;
    }
    cellid = getCellID(footX + spr.footWidth, footY + spr.footHeight);
    nextCellID = cellid;

    if (!isCellPass(cellid)) {
      checkNextCell = true;
      return false;
    }

    cellid = getCellID(footX, footY + spr.footHeight);
    nextCellID = cellid;

    if (!isCellPass(cellid)) {
      checkNextCell = true;
      return false;
    }

    cellid = getCellID(footX + spr.footWidth / 2, footY + spr.footHeight / 2);
    nextCellID = cellid;
    if (!isCellPass(cellid)) {
      checkNextCell = true;
      return false;
    }

    // Sprite collisions are tested only after the map checks have passed.
    boolean notCollision = true;
    try {
      // Includes the sprite itself in the loop, but the ID check skips it.
      for (int i = 0; i < vSprite.size(); i++) {
        Sprite sp1 = (Sprite) getElement(vSprite, i);
        // Only sprites within two cells on both axes are tested, which limits the collision calls
        // per move.
        int w1 = Math.abs(sp1.mapx - spr.mapx) / cellWidth; //横向单元之差
        int h1 = Math.abs(sp1.mapy - spr.mapy) / cellHeight; //竖向单元之差

        //相距不到两格时才可能撞到精灵
        if (sp1.ID != spr.ID && (w1 < 2 && h1 < 2)) {

          // Five points of the moved feet (four corners and the centre) are tested against the
          // other sprite.
          if (sp1.collision(footX, footY)) {
            notCollision = false;
          }
          else if (sp1.collision(footX + spr.footWidth, footY)) {
            notCollision = false;
          }
          else if (sp1.collision(footX, footY + spr.footHeight)) {
            notCollision = false;
          }
          else if (sp1.collision(footX + spr.footWidth,
                                 footY + spr.footHeight)) {
            notCollision = false;
          }
          else if (sp1.collision(footX + spr.footWidth / 2,
                                 footY + spr.footHeight / 2)) {
            notCollision = false;
          }
          // Any overlap blocks the move; the blocks below decide whether it also starts a script.
          if (!notCollision) {
            /*******************************************
                精灵碰到角色时触发
             *******************************************/
            if (spr.type != Sprite.ROLE && i == 0) {

              // An NPC walking into the role starts its own script when it triggers on contact, is
              // alive and no script is running; checkRoleHit then tells npcAI to attack.
              if (spr.isAuto && spr.hp > 0 && scriptState == SCRIPT_NULL) {
                checkRoleHit = true;

                currentNpcID = spr.ID;
                if (role.hp > 0) {

                  loadCommandList(sPack, spr.scriptFile);
                }
                scriptState = SCRIPT_WAIT;
              }
            }

            /*******************************************
                角色碰到精灵时触发
             *******************************************/

            if (spr.type == Sprite.ROLE) {
              // The role walking into an NPC makes it the current NPC. A contact-triggered NPC
              // turns to face the role and its script starts.
              currentNpcID = ( (Sprite) getElement(vSprite, i)).ID;
              if (getNpc(currentNpcID) != null) {

                if (scriptState == SCRIPT_NULL &&
                    getNpc(currentNpcID).isAuto) {
                  getNpc(currentNpcID).setKeyDir(role.currentDir);
                  if (role.hp > 0) {
                    loadCommandList(sPack, getNpc(currentNpcID).scriptFile);
                  }
                  scriptState = SCRIPT_WAIT;
                  return false;
                }
              }

            }

            // Blocked by a sprite with no script started.
            return false;
          }
        }
      }
    }
    catch (Exception e) {}
    // Reached when nothing blocked the step; an exception during the sprite scan also ends here
    // and allows the move.
    return true;
  }

  /**
   * Rewrites the first three menu items as label plus on or off from optionData[0..2].
   * gameSetUpMenu must exist with at least three items.
   */
  public void gameSetUpRefrash() {
    String open_s = TXT_OPTION[0];
    if (optionData[0] == 0) {
      open_s = TXT_OPTION[1];
    }
    gameSetUpMenu.items[0] = TXT_GAMESETUPMENU[0] + open_s;

    open_s = TXT_OPTION[0];
    if (optionData[1] == 0) {
      open_s = TXT_OPTION[1];
    }
    gameSetUpMenu.items[1] = TXT_GAMESETUPMENU[1] + open_s;

    open_s = TXT_OPTION[0];
    if (optionData[2] == 0) {
      open_s = TXT_OPTION[1];
    }
    gameSetUpMenu.items[2] = TXT_GAMESETUPMENU[2] + open_s;
  }

  /**
   * With a 1 in n chance, picks one of the four facings at random; n = 1 always turns. Dead
   * sprites never turn.
   */
  public void changeWay(Sprite spr, int n) {
    if (spr.actID == Sprite.ACT_DEAD) {
      return;
    }
    int rndWay = 0;
    // For n = 30, about one call in 30 passes; otherwise rndWay stays 0 and no case matches.
    if (XCanvas.rnd.nextInt() % n == 0) {
      rndWay = Math.abs(XCanvas.rnd.nextInt() % 4) + 1;
    }
    switch (rndWay) {

      case 1:
        spr.setDir(DOWN);
        break;
      case 2:
        spr.setDir(LEFT);
        break;
      case 3:
        spr.setDir(UP);

        break;
      case 4:
        spr.setDir(RIGHT);
        break;
    }
  }

  /**
   * 精灵移动
   * @param spr Sprite 指向精灵
   */
  public void npcMove(Sprite spr) {
    // Moves a visible, active sprite one stepSize in its facing, with no collision check; callers
    // check spriteCanMove first.
    if (spr.active && spr.show) {
      //精灵移动时，需要改变其currentStep的值
      if (spr.drawTime % 2 == 0) {
        // The walk frame advances on even drawTime values and wraps 0, 1, 0.
        spr.currentStep++;
      }

      // Facing codes here are DOWN, LEFT, UP and RIGHT, not way numbers.
      switch (spr.currentDir) {
        case DOWN:
          spr.mapy += spr.stepSize;
          break;
        case LEFT:
          spr.mapx -= spr.stepSize;
          break;
        case UP:
          spr.mapy -= spr.stepSize;
          break;
        case RIGHT:
          spr.mapx += spr.stepSize;
          break;
      }
      if (spr.currentStep >= 2) {
        spr.currentStep = 0;
      }

    }

  }

  /**
   * 单元是否可以通过
   * @param cellid int 单元Id
   */
  public boolean isCellPass(int cellid) {
    // A cell is blocked when its layer 0 byte is 0 or any of its layer bytes is negative. An index
    // outside mapData is caught and also counts as blocked. With two layers, cell 10 reads bytes
    // 24 and 25.
    try {
      if (mapData[ (cellid * MAX_LAYER) + 4] == 0) {
        return false;
      }

      // The negative marker makes a cell impassable whatever tile it shows.
      for (int i = 0; i < MAX_LAYER; i++) {
        if (mapData[ (cellid * MAX_LAYER) + i + 4] < 0) {
          return false;
        }
      }
      return true;
    }
    catch (Exception e) {
      return false;
    }

  }

  /**
   * GetCellID
   * @param mx int X坐标
   * @param my int Y坐标
   * @return int 
   */
  public int getCellID(int mx, int my) {
    // Integer division maps pixel coordinates to a row-major cell. (35, 20) with 16-pixel cells on
    // a 30-wide map is cell 32. No bounds check is made.
    return (my / cellHeight * width + mx / cellWidth);
  }

  /**
   * 精灵是否在屏幕内
   * @param spr Sprite 指向精灵
   * @return boolean
   */
  public boolean isSpriteAtScreen(Sprite spr) {
    // Overlap test between the sprite's box and the view rectangle that starts at (|x|, |y|).
    if (spr.mapx + spr.width > Math.abs(x) &&
        spr.mapy + spr.height > Math.abs(y) &&
        spr.mapx < Math.abs(x) + gameWidth &&
        spr.mapy < Math.abs(y) + gameHeight) {
      return true;
    }
    return false;
  }

  /**
   * 角色是否在屏幕中心
   * @param way int 移动方向
   * @return boolean
   */
  public boolean isRoleAtCenter(int way) {
    // Decides between scrolling the map and moving the role on screen. For each way it is true
    // once the role's centre has reached the screen centre in that direction; unknown ways return
    // true.
    int roleCenterX = role.x + role.width / 2;
    int roleCenterY = role.y + role.height / 2;
    int appCenterX = gameWidth / 2;
    int appCenterY = gameHeight / 2;
    // Way 2 is right: the map only scrolls once the role's centre is at or past the screen centre.
    if (way == 2) {
      if (roleCenterX < appCenterX) {
        return false;
      }
      else {
        return true;
      }
    }
    else if (way == 4) {
      if (roleCenterX > appCenterX) {
        return false;
      }
      else {
        return true;
      }
    }
    else if (way == 3) {
      if (roleCenterY < appCenterY) {
        return false;
      }
      else {
        return true;
      }
    }
    else if (way == 1) {
      if (roleCenterY > appCenterY) {
        return false;
      }
      else {
        return true;
      }
    }
    return true;
  }

  /**
   * 获得精灵
   * @param id int 精灵Id
   * @return Sprite 精灵指向
   */
  public Sprite getNpc(int id) {
    // Looks a sprite up by ID, not by index; an unknown ID gives -1, which getElement turns into
    // null.
    try {
      id = getNpcVectorID(id);
      return (Sprite) getElement(vSprite, id);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * 获得精灵向量IDX
   * @param id int 精灵ID
   * @return int 向量指向
   */
  public int getNpcVectorID(int id) {
    // Linear scan; IDs come from npcMax in script_addNpc, and the role has ID 0.
    try {
      Sprite spr = null;
      for (int i = 0; i < vSprite.size(); i++) {
        spr = (Sprite) getElement(vSprite, i);
        if (spr.ID == id) {
          return i;
        }
      }
      return -1;
    }
    catch (Exception e) {
      return -1;
    }
  }

  /**
   * 判定地图是否移动
   * @param way int 移动方向指向
   * @param step int 现在STEP值
   * @return boolean
   */
  public boolean mapMove(int way, int step) {
    // Scrolls the map one step against the direction of travel when the map still extends beyond
    // the screen that way, and reports whether it did. Vertical scrolls use a halved step for
    // diagonals; horizontal scrolls use the full step.
    int ss = step;
    if (role.oldWay > 4) {
      ss = step / 2;
    }
    switch (way) {
      case 1:
        if (y < 0) {
          y += ss;
          return true;
        }
        break;
      case 2:
        // This is x > gameWidth - width * cellWidth: a 640-pixel map on a 240-pixel screen scrolls
        // right while x > -400.
        if ( (x - step) > gameWidth - width * cellWidth - step) {
          x -= step;
          return true;
        }
        break;
      case 3:
        // The same test vertically, against the map's bottom edge.
        if ( (y - ss) > gameHeight - height * cellHeight - ss) {
          y -= ss;
          return true;
        }
        break;
      case 4:
        if (x < 0) {
          x += step;
          return true;
        }
        break;
      // Unknown ways count as moved without changing the scroll.
      default:
        return true;
    }
    return false;
  }

  /**
   * Scrolls the map when the role is centred and the map can still scroll; otherwise moves the
   * role on screen within the full game area.
   */
  private void roleMoveWay(int way) {
    if (isRoleAtCenter(way)) {
      if (mapMove(way, role.stepSize)) {
        role.move(way); //地图移动
      }
      else {
        role.screenMove(way, 0, 0, gameWidth, gameHeight); //地图不动,人动
      }

    }
    else {
      role.screenMove(way, 0, 0, gameWidth, gameHeight); //地图不动,人动
    }
  }

  public void script_moveTo(int cellx, int celly) {

    // SCRIPT_BUSY holds the script while the role is walked into place.
    scriptState = SCRIPT_BUSY;
    y = 0; //地图移动的Y值
    x = 0; //地图移动的X值
    // Starts from the map's top-left with scroll 0, then replays whole-cell steps so scrolling
    // follows the role the same way walking would.
    role.init();
    role.oldWay = 1;
    int oldss = role.stepSize;
    // Steps one full cell at a time: cellx steps right, then celly steps down.
    role.stepSize = cellWidth;
    for (int i = 0; i < (cellx * cellWidth); i += role.stepSize) {
      roleMoveWay(2);
    }
    // Vertical steps use the cell height.
    role.stepSize = cellHeight;
    for (int i = 0; i < (celly * cellHeight); i += role.stepSize) {
      roleMoveWay(3);
    }
    role.stepSize = oldss;
    // The script continues on the next tick.
    scriptState = SCRIPT_WAIT;
  }

  public void script_showMessage(String txt, int mSleepTime, boolean isAuto) {
    // Shows a script message for mSleepTime milliseconds and pauses the script (SCRIPT_BUSY) until
    // hideMessage resumes it. isAuto adds a leading blank line and turns on auto-scroll.
    messageSleepTime = mSleepTime;
    if (isAuto) {
      txt = "\n" + txt;
    }
    // Wrapped 40 pixels narrower than the screen.
    messageStrings = getStrings(txt, (gameWidth - 40));

    int items = messageStrings.length;
    // At most four rows are visible at once; longer text needs auto-scroll to show the rest.
    if (items >= 5) {
      items = 4;
    }

    // Centred vertically assuming 17 pixels per line: 3 lines on a 208-pixel screen start at y =
    // 78.
    showMessageMenu = new List(null, messageStrings, 8,
                               (gameHeight - messageStrings.length * 17) / 2,
                               items, 1, gameWidth - 26);
    showMessageMenu.enabled = false;
    showMessageMenu.isAutoScroll = isAuto;
    showMessageMenu.show(true);
    showMessageMenu.setHCenter();
    // oldState lets hideMessage return to whatever was showing.
    oldState = state;
    state = STATE_MESSAGE;
    scriptState = SCRIPT_BUSY;
  }

  public void showMessage(String txt, int mSleepTime, boolean isAuto) {
    // Same as script_showMessage but leaves scriptState alone, for messages not tied to a script.
    messageSleepTime = mSleepTime;
    if (isAuto) {
      txt = "\n" + txt;
    }
    messageStrings = getStrings(txt, (gameWidth - 40));

    int items = messageStrings.length;
    if (items >= 5) {
      items = 4;
    }

    showMessageMenu = new List(null, messageStrings, 8,
                               (gameHeight - messageStrings.length * 17) / 2,
                               items, 1, gameWidth - 26);
    showMessageMenu.enabled = false;
    showMessageMenu.isAutoScroll = isAuto;
    showMessageMenu.show(true);
    showMessageMenu.setHCenter();
    // oldState records the menu to return to after the message.
    oldState = state;
    state = STATE_MESSAGE;
  }

  public void exit() {
    // Releases the scene: particles, tiles, sprites, map data and menus. prevLoadPackName is reset
    // so the next pack loads fresh.
    vPar.removeAllElements();
    prevLoadPackName = " ";
    mapImageFile = null;
    mapTiles = null;
    scriptFile = null;
    freeSpriteImages();
    mapData = null;
    systemMenu = null;
    rainImg = null;
    buyXue = null;
    System.gc();
    oldStartX = oldStartY = 0;
    // Reopens the menu pack and returns to the title screen.
    goto_main();
  }

  public void checkFight() {
    // Damage dealt this tick: chop 5, raise 8, sweep 10, leap chop 15, plus 10 while the role is
    // in ACT_POWER. Each living NPC is tested for melee contact and for standing in fire, stones
    // or arrows, and each hit adds to its damage. A sweep in ACT_POWER plus one arrow deals 25.
    int hp = 0;

    switch (role.actionID) {
      case Sprite.ACT_CHOP:
        hp = 5;
        break;
      case Sprite.ACT_RAISE:
        hp = 8;
        break;
      case Sprite.ACT_SWEEP:
        hp = 10;
        break;
      case Sprite.ACT_LEAPCHOP:
        hp = 15;

        break;
    }

    // Power adds 10 to whatever the current action deals.
    if (role.actID == Sprite.ACT_POWER) {
      hp += 10;
    }
    // The damage resets to this base for each sprite, so one sprite's extra hits do not carry over
    // to the next.
    int baseHp = hp;
    try {
      // Starts at 1 to skip the role.
      for (int i = 1; i < vSprite.size(); i++) {
        Sprite spr = (Sprite) getElement(vSprite, i);
        hp = baseHp;
        if (spr.actID != Sprite.ACT_DEAD) {
          spr.bAtked = false;
          if (role.actID != Sprite.ACT_WALK) {
            // Melee only counts while the role is swinging and not charging, and only against
            // sprites with resType other than 0 or resourceID 12. The role's five attack points
            // are tested against the sprite.
            if (role.actID != Sprite.ACT_AMASS && (spr.resType != 0 || spr.resourceID == 12)) {
              for (int k = 0; k <= 4; k++) {
                int tempx = role.cx[k];
                int tempy = role.cy[k];

                if (spr.collisionAll(tempx, tempy)) {
                  spr.bAtked = true;
                }
              }
              if (spr.bAtked) {
                // resourceID 12 takes the hit without being knocked back. Other sprites are pushed
                // 4 pixels in the role's facing when spriteCanMove allows.
                if (spr.resourceID != 12) {
                  //被击退
                  switch (role.currentDir) {
                    case DOWN:
                      if (spriteCanMove(spr)) {
                        spr.mapy += 4;
                      }
                      break;
                    case LEFT:
                      if (spriteCanMove(spr)) {
                        spr.mapx -= 4;
                      }
                      break;
                    case UP:
                      if (spriteCanMove(spr)) {
                        spr.mapy -= 4;
                      }
                      break;
                    case RIGHT:
                      if (spriteCanMove(spr)) {
                        spr.mapx += 4;
                      }
                      break;
                  }
                }
              }
            }

          }
          // Fire hurts whether or not the role is attacking: 5 per fire in the sprite's column, on
          // the fire's row or the row above it.
          if (bFired) {
            for (int j = 0; j < MAXFIRENUM; j++) {
              if (spr.mapx / cellWidth == fireX[j] &&
                  spr.mapy / cellHeight <= fireY[j] &&
                  spr.mapy / cellHeight >= ( (fireY[j] - 1))) {
                spr.bAtked = true;
                hp += 5;
              }
            }
          }

          // Stones hit sprites in the stone's column or the one to its right, on the same row,
          // adding 10 each.
          if (bStoneGeted) {
            for (int j = 0; j < MAXSTONENUM; j++) {
              if (spr.mapx / cellWidth >= (stoneX[j] / cellWidth) &&
                  spr.mapx / cellWidth <= (stoneX[j] / cellWidth + 1)
                  && spr.mapy / cellHeight == stoneY[j] / cellHeight) {
                spr.bAtked = true;
                hp += 10;
              }
            }
          }

          // Each arrow hits once: it adds 5 and is then hidden.
          if (bArrowGeted) {
            for (int j = 0; j < MAXARROWNUM; j++) {
              if (arrowShow[j] && spr.mapx / cellWidth == arrowX[j] / cellWidth &&
                  spr.mapy / cellHeight == arrowY[j] / cellHeight) {
                spr.bAtked = true;
                hp += 5;
                arrowShow[j] = false;
              }
            }

          }
          // The total is subtracted in one step and kept in iDecHp; reaching 0 or below starts the
          // death action.
          if (spr.bAtked) { //被击中
            spr.iDecHp = hp;
            spr.hp -= hp;
            if (spr.hp <= 0) {
              spr.action(Sprite.ACT_DEAD);
            }
          }
        }
      }
    }
    catch (Exception e) {}
  }

  /**
   * GameOver
   */
  public void gameover() {
    // Shows a form with a paid revive and a quit command; commandAction handles both by identity.
    gameOverForm = new Form("游戏结束");
    gameOverForm.append("点击复活人物将在原地满血复活，资费2.0元。");
    okCmd = new Command("复活", Command.OK, 1);
    backCmd = new Command("退出", Command.BACK, 1);
    gameOverForm.addCommand(okCmd);
    gameOverForm.addCommand(backCmd);
    gameOverForm.setCommandListener(this);
    X.display.setCurrent(gameOverForm);
  }

  public void script_addNpcs(int id, int odds, boolean bImgTrans) {
    // Remembers up to four NPC types with their counts, then spawns odds sprites of this type on
    // random free floor cells.
    if ( (npcsMax + 1) < NPCS_TYPE_MAX) {
      npcsFile[npcsMax] = id;
      npcsOdds[npcsMax] = odds;
      npcsMax++;
    }
    int dy = 0;
    int dx = 0;
    boolean isOK = false;
    // Each sprite is placed by redrawing random cells until one fits.
    for (int i = 0; i < odds; i++) {
      while (!isOK) {
        // Rows run from 1 to height - 3 so the cell below always exists: |nextInt() % (height -
        // 3)| + 1.
        dx = (Math.abs(XCanvas.rnd.nextInt() % width));
        dy = (Math.abs(XCanvas.rnd.nextInt() % (height - 3))) + 1;
        if (getFrameNumber(dx, dy, 0) == baseBlock &&
            getFrameNumber(dx, dy + 1, 0) == baseBlock &&
            isCellPass(dy * width + dx) &&
            isCellPass( (dy + 1) * width + dx) && (!findNpcPos(dx, dy))) {
          isOK = true;
        }
      }
      script_addNpc(id, Math.abs(XCanvas.rnd.nextInt() % 4) + 1, dx, dy,
                    bImgTrans);
      isOK = false;
    }
  }

  /**
   * True when any sprite's top-left cell is (dx, dy) or the cell below it, which keeps
   * two-cell-high placements apart.
   */
  private boolean findNpcPos(int dx, int dy) {
    try {
      for (int i = 0; i < vSprite.size(); i++) {
        Sprite spr = (Sprite) getElement(vSprite, i);
        if (spr.mapx / cellWidth == dx && spr.mapy / cellHeight == dy) {
          return true;
        }
        if (spr.mapx / cellWidth == dx && spr.mapy / cellHeight == dy + 1) {
          return true;
        }
      }
      return false;
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public Sprite script_addNpc(int id, int dir, int cellx, int celly,
                              boolean bImgTrans) {
    // npcMax only grows within a map, so each new sprite gets a unique ID; load resets it to 0.
    npcMax++;
    scriptState = SCRIPT_BUSY;
    // On one device model, sprites never get a transformed image.
    if (deviceID == DEVICE_SEK700) {
      bImgTrans = false;
    }
    Sprite npc = new Sprite(id, npcMax, bImgTrans);

    npc.setDir(dir);
    System.out.println(cellx + "__" + celly);
    // Cell coordinates become the sprite's top-left position in pixels.
    npc.mapx = cellx * cellWidth;
    npc.mapy = celly * cellHeight;
    /*******************************************
        放不下时挪到旁边
     *******************************************/
    if (npc.hp == 30000 && npc.attack == 0) {
      // For sprites created with hp 30000 and attack 0, a blocked start position is moved next to
      // the current NPC (or next to its own spot when there is none), trying below, above, right
      // and left by its foot size.
      if (!spriteCanMove(npc)) {
        int nid = currentNpcID;
        Sprite nspr = getNpc(nid);
        if (nspr != null) {
          npc.mapy = nspr.mapy + npc.footHeight;
          if (!spriteCanMove(npc)) {
            npc.mapy = nspr.mapy - npc.footHeight;
          }
          if (!spriteCanMove(npc)) {
            npc.mapx = nspr.mapx + npc.footWidth;
            npc.mapy = nspr.mapy;
          }
          if (!spriteCanMove(npc)) {
            npc.mapx = nspr.mapx - npc.footWidth;
            npc.mapy = nspr.mapy;
          }
        }
        else {
          int nmapx = npc.mapx;
          int nmapy = npc.mapy;
          npc.mapy = nmapy + npc.footHeight;
          if (!spriteCanMove(npc)) {
            npc.mapy = nmapy - npc.footHeight;
          }
          if (!spriteCanMove(npc)) {
            npc.mapx = nmapx + npc.footWidth;
            npc.mapy = nmapy;
          }
          if (!spriteCanMove(npc)) {
            npc.mapx = nmapx - npc.footWidth;
            npc.mapy = nmapy;
          }
        }
      }
    }
    else {
      // Any other non-role sprite whose box covers the role's loaded position is moved one cell
      // down, up, right or left, taking the first that spriteCanMove accepts.
      if (npc.type != Sprite.ROLE) {
        if (
            npc.collision(load_role_mapx + role.footX,
                          load_role_mapy + role.footY) ||
            npc.collision(load_role_mapx + role.footX,
                          load_role_mapy + role.footY + role.footHeight) ||
            npc.collision(load_role_mapx + role.footX + role.footWidth,
                          load_role_mapy + role.footY + role.footHeight) ||
            npc.collision(load_role_mapx + role.footX + role.footWidth,
                          load_role_mapy + role.footY)) { //与角色位置重叠

          // The tries run in sequence: each next one applies only if the previous spot is still
          // blocked.
          npc.mapy += cellHeight;
          if (!spriteCanMove(npc)) {

            npc.mapy -= cellHeight * 2;

          }
          if (!spriteCanMove(npc)) {

            npc.mapx += cellWidth;
            npc.mapy = role.mapy;
          }
          if (!spriteCanMove(npc)) {
            npc.mapx -= cellWidth * 2;
            npc.mapy = role.mapy;
          }
        }

      }

    }
    // Added at the end of vSprite, so the role stays at index 0.
    vSprite.addElement(npc);

    scriptState = SCRIPT_WAIT;
    System.out.println(npc.actID + "_" + npc.resType);

    return npc;
  }

  public void script_delNpc(int id) {
    // Clears the current NPC first, since the sprite it names may be the one removed.
    currentNpcID = -1;
    try {
      // An unknown ID gives index -1; the removal then throws and is caught.
      vSprite.removeElementAt(getNpcVectorID(id));

    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  public void script_delCurrentNpc() {
    script_delNpc(currentNpcID);
  }

  public void script_loadStart(String ls) {
    // Enters the load screen, blocks keys and marks the scene as a fight scene until a script says
    // otherwise.
    loadString = ls;
    loadTimes = 0;
    state = STATE_LOAD;
    kLOCK = true;
    isFightScene = true;
    loadFinish = false;
  }

  public void script_loadFinish() {
    // Restores the saved position once, after load() has reset scroll and role.
    if (isLoad) {
      isLoad = false;
      x = load_x;
      y = load_y;
      role.mapx = load_role_mapx;
      role.mapy = load_role_mapy;
      role.x = load_role_x;
      role.y = load_role_y;
      role.currentDir = load_role_dir;
    }
    // Coming back to the scene that holds the return point places the marker again.
    if (transNum == 0 && currentSceneScript.compareTo(transScript) == 0) {
      addTrans();
    }
    // Step 1 becomes 2 on the first scene finish after the jump to /start.s.
    if (transNum == 1) {
      transNum = 2;
    }

    // At step 2 the hidden marker NPC appears one cell to the role's left in scene "/1.s".
    if (transNum == 2 && currentSceneScript.compareTo("/1.s") == 0) {

      script_addNpc(4, 1, (role.mapx / cellWidth) - 1, (role.mapy / cellHeight),
                    false).active = false;
    }

    // Step 3 walks the role to the saved cell and ends the transfer.
    if (transNum == 3) {
      script_moveTo(transX, transY);
      transNum = -1;
      transX = -1;
      transY = -1;
    }

    // HP is clamped to 0 so a loaded scene does not trigger the below-zero death check.
    if (role.hp < 0) {
      role.hp = 0;
    }
    role.stopAction();
    role.iLeapOffy = 0;

    //清理攻击物品
    iBlastTime = 0;
    // Timed effects do not carry over into a new scene.
    bShowBlast = false;
    bStoneGeted = false;
    stoneTime = 0;
    bArrowGeted = false;
    arrowTime = 0;
    bFired = false;
    fireTime = 0;

    // Every finished scene load saves the game.
    save();

    // Normal play and key input resume only here, at the end of a load.
    state = STATE_NORMAL;
    loadFinish = true;
    kLOCK = false;
  }

  public void initScript() {
    // Both lists start empty; /var.s then declares the variables through '7' commands.
    vVariable = new Vector();
    vCommand = new Vector();
    // Loaded from sPack, which still holds the menu pack at this point.
    loadCommandList(sPack, "/var.s");
    scriptState = SCRIPT_WAIT;
  }

  public void gameStartScript() {
    // Runs lines on the calling thread until the script ends; runScript is synchronized with the
    // tick thread's calls.
    while (scriptState != SCRIPT_NULL) {
      runScript();
    }
  }

  /**
   * 添加命令
   * @param command String 操作指令
   */
  private void addCommand(String command) {
    // Appends to the running script. startLoad uses it after resetting point to 0.
    vCommand.addElement(command);
  }

  /**
   * 加载脚本命令List
   * @param pk Pack
   * @param FileName String 脚本文件名称
   * @return boolean
   */
  boolean loadCommandList(Pack pk, String FileName) {
    // Replaces the running script with the lines of FileName. pointSize is set to the index of the
    // first '4' or 'I' command (message or load finished) for the load progress bar, or to the
    // line count when there is none. Lines such as "H", "M/a.pak", "3/m.map,/m.png", "4hi,1000"
    // give pointSize 3.
    pointSize = 0;
    if (FileName == null) {
      return false;
    }
    // Files missing from the given pack are read from the common pack.
    if (pk.getIndex(FileName) < 0) {

      pk = cPack;
    }
    scriptState = SCRIPT_BUSY;

    currentScriptFile = FileName;
    // The added '\r' makes the loop emit the last line.
    String commandStr = pk.loadString(FileName) + '\r';

    int end = 0, begin = 0;
    point = 0;

    // The old script is discarded; loading a trigger or NPC script ends whatever was queued.
    vCommand.removeAllElements();

    for (int i = 0; i < commandStr.length(); i++) {

      // Lines end at '\r'. Since begin is set to i and not i + 1, each later line starts with
      // '\r', and trim removes it together with any '\n' of CRLF endings.
      if (commandStr.charAt(i) == '\r') {
        end = i;
        String line = (new String(commandStr.substring(begin, end).trim()));

        // Blank lines are skipped, so line indices count only real commands.
        begin = i;
        if (line.trim().length() > 0) {

          // Only the first matching command sets pointSize.
          if ( (line.charAt(0) == '4' || line.charAt(0) == 'I')
              && pointSize == 0) {
            pointSize = vCommand.size();

          }
          vCommand.addElement(line);
        }
      }
    }

    // With no message or finish command, progress runs over the whole script.
    if (pointSize == 0) {
      pointSize = vCommand.size();
    }
    System.gc();
    scriptState = SCRIPT_WAIT;
    return true;
  }

  private void script_call(String sf) {
    // Records the current pack as the one save() writes.
    loadGamePackName = loadPackName;
    scriptState = SCRIPT_NULL;
    loadCommandList(sPack, sf);
    point = -1;
  }

  /**
   * 执行一条脚本命令
   * @param CommandString String 指令
   * @return boolean
   */
  public final boolean runCommand(String CommandString) {

    // A line ending with ':' is a label and does nothing.
    if (CommandString.charAt(CommandString.length() - 1) == ':') {
      return true;
    }

    System.out.println("CID:" + (int) CommandString.charAt(0));
    ScriptVariable v;
    String vName = "";
    int vValue = 0;

    // A new variable object is made on every call; only the '7' command stores it.
    v = new ScriptVariable();

    // The first character selects the command; parameters follow it, separated by commas, and are
    // read by index from 1. Unknown command characters are ignored.
    switch (CommandString.charAt(0)) {
      case '0': //移动至;x,y
        script_moveTo(getIntParam(CommandString, 1),
                      getIntParam(CommandString, 2));
        break;

      // If the condition fails, point moves forward to the next line that is exactly "a", and
      // runScript then continues after it. Without an "a" the script runs to its end.
      case '9': //条件不成立时跳到"a"
        if (!ifProcess(getStringParam(CommandString, 1))) {
          // Starts at the '9' line itself, so point and i move together until "a" is found.
          for (int i = point; i < vCommand.size(); i++) {
            String cmd = (String) vCommand.elementAt(i);
            if (cmd.compareTo("a") == 0) {
              break;
            }
            point++;
          }
        }
        break;
      // Activates or deactivates a sprite by ID.
      case 'C': //精灵是否激活
        getNpc(getIntParam(CommandString, 1)).active =
            getBooleanParam(CommandString, 2);
        break;
      case 'E': //删除当前精灵
        script_delCurrentNpc();
        break;

      // 'H' starts a load screen and 'I' ends it; the load screen progress counts toward the first
      // 'I'.
      case 'H': //开始加载
        script_loadStart(getStringParam(CommandString, 1));
        break;

      case 'I': //加载完成
        script_loadFinish();
        break;

      // Fully restores HP, MP and SP.
      case 'V':
        addHp(role.maxHp);
        addMp(role.maxMp);
        addSp(role.maxSp);
        break;
      case 'd':
        script_addNpcs(getIntParam(CommandString, 1),
                       getIntParam(CommandString, 2),
                       getBooleanParam(CommandString, 3));
        break;
      case 'f':
        isFightScene = false;
        break;
      // The transfer command: from step 0 it jumps to /start.s and sets step 1; otherwise it
      // reopens the saved pack and scene and sets step 3, so script_loadFinish then walks to the
      // saved cell.
      case 'g':
        if (transNum == 0) {
          script_call("/start.s");
          transNum = 1;
        }
        else {
          script_loadPack(transPak);
          script_call(transScript);
          transNum = 3;
        }
        break;
      case 'i': //add HP
        addHp(getIntParam(CommandString, 1));
        break;
      case 'j': //add MP
        addMp(getIntParam(CommandString, 1));
        break;
      case 'k': //add AK
        addAk(getIntParam(CommandString, 1));
        break;
      case 'l': //add DF
        addDf(getIntParam(CommandString, 1));
        break;
      case 'm':
        lightFire();
        break;
      case 'n':
        getStone();
        break;
      case 'o':
        getArrow();
        break;

      // Save and return to the main menu, with a two-second saving message.
      case '2': //保存并退出
        script_showMessage(TXT_SAVEING, 2000, false);
        screenRepaint();
        save();
        exit();
        break;
      // Parameters are the map file and the tile image file in the current pack.
      case '3': //加载地图
        load(getStringParam(CommandString, 1),
             getStringParam(CommandString,
                            2));
        break;
      // Parameters are text, duration in ms (0 or less means 1000) and an auto-scroll flag.
      case '4':
        /**
         * 显示信息
         */
        int m_sleep_time = getIntParam(CommandString, 2);
        if (m_sleep_time <= 0) {
          m_sleep_time = 1000;
        }
        script_showMessage(getStringParam(CommandString, 1),
                           m_sleep_time,
                           getBooleanParam(CommandString, 3));
        break;
      // Replaces the running script with another file.
      case '6': //调用脚本
        script_call(getStringParam(CommandString, 1));
        break;
      // Declares a variable; save() stores variables by position, so declaration order defines the
      // save layout.
      case '7': //新建变量命令

        vName = getStringParam(CommandString, 1);
        vValue = getIntParam(CommandString, 2);
        v.name = vName;
        v.value = vValue;
        vVariable.addElement(v);
        break;
      // Sets a declared variable by name, compared case-insensitively.
      case '8': //Set 变量命令
        v = (ScriptVariable) vVariable.elementAt(isHave(getStringParam(
            CommandString, 1)));
        v.value = getIntParam(CommandString, 2);
        break;
      // point goes past the end, so the next tick finds no lines and clears the script.
      case ';': //结束脚本
        scriptState = SCRIPT_NULL;
        point = vCommand.size();
        break;
      // Parameters: sprite type id, facing letter (l, r, u or anything else for down), cell x,
      // cell y and the transform flag.
      case '<': //添加精灵 x,y
        script_addNpc(getIntParam(CommandString, 1),
                      getDir(getStringParam(CommandString, 2).toLowerCase()),
                      getIntParam(CommandString, 3),
                      getIntParam(CommandString, 4),
                      getBooleanParam(CommandString, 5));
        break;
      case '>': //置Role方向命令
        role.setDir(getDir(getStringParam(CommandString, 1).toLowerCase()));
        break;
      case '@':
        script_delNpc(getIntParam(CommandString, 1));
        break;
      // Opens a new scene pack, releasing the previous scene.
      case 'M':
        script_loadPack(getStringParam(CommandString, 1));
        break;

      case ']':
        levelUp();
        break;
    }
    return true;
  }

  private void addTrans() {
    // Marks the current pack, scene and role cell as the return point, keeping a cell that is
    // already set, and places an inactive marker NPC there.
    transPak = loadGamePackName;
    transScript = currentSceneScript;
    // -1 means no cell has been saved yet.
    if (transX == -1) {
      transX = role.mapx / cellWidth;
    }
    if (transY == -1) {
      transY = role.mapy / cellHeight;
    }
    transNum = 0;
    // The marker is type 4, placed facing down and made inactive so it neither moves nor attacks.
    script_addNpc(4, 1, transX, transY, false).active = false;
  }

  /**
   * GetDir
   * @param nway String 方向值
   * @return int 方向值
   */
  public int getDir(String nway) {
    // Only the first character matters: "left", "l" and "lx" all give LEFT.
    int tway = nway.charAt(0);
    if (tway == 'l') {
      return 2;
    }
    if (tway == 'r') {
      return 4;
    }
    if (tway == 'u') {
      return 3;
    }
    // Anything else, including "d", gives DOWN (1).
    return 1;
  }

  /**
   * 获取按键方向
   * @param w int 方向值
   * @return int 方向值
   */
  public int getKeyDir(int w) {
    // Converts a way (1 up, 2 right, 3 down, 4 left) into a facing constant; unknown values give
    // DOWN.
    switch (w) {
      case 1:
        return 3;
      case 2:
        return 4;
      case 3:
        return 1;
      case 4:
        return 2;
    }
    return 1;
  }

  /**
   * 判断条件表达式
   * @param express String 表达式
   * @return boolean
   */
  public final boolean ifProcess(String express) {
    // Evaluates "name op value" with a single-character operator: <, =, > or ! (not equal).
    // Operators are searched in that order, and the first one present wins even if another appears
    // earlier in the text.
    int sValue;
    String vName = "";
    int vValue = 0;
    String[] operators = new String[4];
    operators[0] = "<";
    operators[1] = "=";
    operators[2] = ">";
    operators[3] = "!";
    int operator = 0;
    int opPos = 0;
    // "hp!=3" finds "=" first, so it tests a variable named "hp!" for equality; write "hp!3" for
    // not-equal.
    for (int i = 0; i < operators.length; i++) {

      opPos = express.indexOf(operators[i]);
      if (opPos >= 0) {
        operator = i;
        break;
      }
    }
    // An expression with no operator is false.
    if (opPos < 0) {

      return false;
    }
    // The name is not trimmed, so spaces around it become part of the lookup.
    vName = express.substring(0, opPos);
    sValue = getValue(vName);
    // toInt turns text that does not parse into 0, so "a<=3" compares a against 0.
    vValue = toInt(express.substring(opPos + 1, express.length()));
    switch (operator) {
      case 0:
        return sValue < vValue;
      case 1:
        return sValue == vValue;
      case 2:
        return sValue > vValue;
      case 3:
        return sValue != vValue;
    }
    return true;
  }

  /**
   * 查找变量
   * @param vName String 变量名称
   * @return int 位置
   */
  public final int isHave(String vName) {
    // Case-insensitive search returning the list index, or -1 when the name is not declared.
    for (int i = 0; i < vVariable.size(); i++) {
      String sv = ( ( (ScriptVariable) vVariable.elementAt(i))).name.
          toLowerCase();
      if (sv.compareTo(vName.toLowerCase()) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * 获取变量值
   * @param vName String 变量名称
   * @return int 变量值
   */
  public final int getValue(String vName) {
    // Case-insensitive lookup; an undeclared name reads as 0.
    if (vVariable != null) {
      for (int i = 0; i < vVariable.size(); i++) {
        ScriptVariable sv = (ScriptVariable) vVariable.elementAt(i);
        if (sv != null) {
          String s1 = sv.name.toLowerCase();

          if (s1.compareTo(vName.toLowerCase()) == 0) {
            return
                sv.value;
          }
        }
      }
    }
    return 0;
  }

  /**
   * GetStringParam Number
   * @param CommandStr String
   * @param Num int
   * @return String
   */
  public final String getStringParam(String CommandStr, int Num) {
    // Drops the command character, trims, and returns the Num-th comma-separated field, counting
    // from 1. "3/m.map,/m.png" gives "/m.map" for 1 and "/m.png" for 2. A missing field gives
    // null.
    try {
      String str = new String(CommandStr.substring(1, CommandStr.length()).
                              trim());
      // The trailing comma closes the last field the same way as the others.
      str += ",";
      return getField(str, Num, ",");

    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * GetBooleanParam Number
   * @param CommandStr String
   * @param Num int
   * @return boolean
   */
  public final boolean getBooleanParam(String CommandStr, int Num) {
    // Only "true" in any letter case counts as true; a missing parameter is false.
    try {
      if (getStringParam(CommandStr, Num).toLowerCase().compareTo("true") != 0) {
        return false;
      }
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * A missing or non-numeric parameter gives 0.
   */
  public final int getIntParam(String CommandStr, int Num) {
    try {
      return toInt(getStringParam(CommandStr, Num));
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * 运行脚本
   */
  public final synchronized void runScript() {

    // Executes at most one line per call, which is one line per game tick. SCRIPT_BUSY pauses the
    // script until something sets SCRIPT_WAIT again, such as hideMessage or a key in STATE_SAY.
    // startGame runs lines on the key thread too, so one caller runs a line at a time.
    if (scriptState == SCRIPT_WAIT) {
      // runCommand may move point (for example '9' or script_call), so the increment applies to
      // the adjusted value.
      if (point < vCommand.size()) {
        runCommand( (String) vCommand.elementAt(point));
        point++;

      }
      else {

        // Ran past the last line: the script ends and the list is cleared.
        scriptState = SCRIPT_NULL;
        vCommand.removeAllElements();

        pointSize = 0;
      }
    }
  }

  /**
   * 画Rect
   * @param g Graphics 
   * @param rx int X起始坐标
   * @param ry int Y起始坐标
   * @param rw int 宽度
   * @param rh int 高度
   */
  public static void drawImageRect(Graphics g, int rx, int ry, int rw, int rh,
                                   boolean isDrawBg) {

    // Draws a framed panel: an interior filled light grey, or with the translucent colour from A,
    // R, G and B; edge pieces tiled under clipping; then the four corners. With the background,
    // sizes below 8x16 are raised to that minimum.
    if (!isDrawBg) {
      g.setColor(0xe0e0e0);
      g.fillRect(rx + 3, ry + 3, rw - 6, rh - 6);
    }
    // The translucent fill is built from the static channels; A = 0x60 with black gives
    // 0x60000000, a dark see-through fill.
    if (isDrawBg) {

      if (rw < 8) {
        rw = 8;
      }
      if (rh < 16) {
        rh = 16;
      }
      // Multiplication packs the channels the same way shifting would: A * 16777216 is A << 24.
      argb = (A * 16777216) + (R * 65536) + (G * 256) + B;

      drawAlphaRect(g, argb, rx + 3, ry + 3, rw - 6, rh - 6);
    }

    //上下边
    g.setClip(rx - 3, ry, rw - 4, rh);
    // One extra repeat covers a partial last piece; the clip trims the overflow.
    for (int i = 0; i < (rw / rectImg[1].getWidth()) + 1; i++) {
      drawImage(g, rectImg[1],
                rx + rectImg[1].getWidth() * i + 4,
                ry);
      drawImage(g, rectImg[7], rx + rectImg[1].getWidth() * i + 4,
                ry + rh - rectImg[7].getHeight());
    }

    //左右边
    g.setClip(rx, ry + 3, rw, rh - 6);

    // Side pieces tile down the height with the same extra repeat.
    for (int i = 0; i < (rh / rectImg[3].getHeight()) + 1; i++) {
      drawImage(g, rectImg[3],
                rx,
                ry + rectImg[3].getHeight() * i);
      drawImage(g, rectImg[5], rx + rw - rectImg[5].getWidth(),
                ry + rectImg[5].getHeight() * i);
    }

    // Corners are drawn last without clipping so they cover the ends of the edges.
    g.setClip(0, 0, gameWidth, gameHeight);
    //画四角
    drawImage(g, rectImg[0],
              rx,
              ry);
    drawImage(g, rectImg[2], rx + rw - rectImg[2].getWidth(),
              ry);
    drawImage(g, rectImg[6], rx, ry + rh - rectImg[6].getHeight());
    drawImage(g, rectImg[8], rx + rw - rectImg[8].getWidth(),
              ry + rh - rectImg[8].getHeight());
  }

  /**
   * 画AlphaRect
   * @param g Graphics
   * @param rgb int 颜色Rgb
   * @param dx int X坐标
   * @param dy int Y坐标
   * @param dw int 宽度
   * @param dh int 高度
   */
  public static void drawAlphaRect(Graphics g, int rgb, int dx, int dy,
                                   int dw, int dh) {

    // Builds a full dw x dh buffer of one ARGB colour on every call; drawRGB with processAlpha
    // true blends it over what is already drawn.
    int[] point = new int[dw * dh];
    for (int i = 0; i < dw * dh; i++) {
      point[i] = rgb;
    }
    // scanlength dw means each row of the buffer is dw pixels long.
    g.drawRGB(point, 0, dw, dx, dy, dw, dh, true);

  }

  /**
   * 取第fieldNo个字段
   * @param str String
   * @param fieldNo int
   * @param separatorChar String
   * @return String
   */
  public static String getField(String str, int fieldNo,
                                String separatorChar) {
    // Returns the 1-based field between separators, or null when there are fewer fields.
    // getField("a b c", 2, " ") finds the start after the first space and the end at the second
    // space, giving "b".
    int bi = beginIndexOfField(str, fieldNo, separatorChar);
    if (bi == -1) {
      return null;
    }
    return new String(str.substring(bi, endIndexOfField(str, fieldNo,separatorChar)));
  }

  /**
   * BeginIndexOfField Index
   * @param f String
   * @param n int
   * @param separatorChar String
   * @return int
   */
  public static int beginIndexOfField(String f, int n, String separatorChar) {
    // Field 1 always starts at 0; field n starts just after the (n-1)th separator.
    if (n == 1) {
      return 0;
    }
    int j = 0;
    // The loop stops when the separators run out (-1) or field n is reached.
    for (int i = 2;; i++) {
      j = f.indexOf(separatorChar, j);
      if (j == -1) {
        return -1;
      }
      j += separatorChar.length();
      if (i == n) {
        return j;
      }
    }
  }

  /**
   * EndIndexOfField Index
   * @param f String
   * @param n int
   * @param separatorChar String
   * @return int
   */
  public static int endIndexOfField(String f, int n, String separatorChar) {
    // Field n ends at the nth separator, or at the end of the string when there are fewer.
    int i = 0,
        j = 0;
    while (true) {
      j = f.indexOf(separatorChar, j);
      i++;
      if (j == -1) {
        return f.length();
      }
      if (i == n) {
        return j;
      }

      j += separatorChar.length();
    }
  }

  /**
   * ToInt
   * @param Value String
   * @return int
   */
  public static int toInt(String Value) {
    // Returns 0 for null or text that does not parse, which every parameter reader relies on.
    try {
      return Integer.parseInt(Value);
    }
    catch (Exception e) {
    }

    return 0;
  }

  /**
   * Called when the canvas leaves the screen, such as during an incoming call. On one device type
   * it remembers the state, opens the system menu during play or the pause screen on the title and
   * menus, and mutes sound. On others it clears movement keys and opens the system menu during
   * play.
   */
  protected void hideNotify() {
    // The first check keeps a second hide while already paused from overwriting the saved state
    // with the pause state itself.
    if (deviceID == DEVICE_NOKIAS60) {
      if (state != STATE_NOTIFY) {
        notifyState = state;
      }
      kSTAR = kRIGHT = kLEFT = kDOWN = kUP = false;
      if (state == STATE_NORMAL) {
        stopAllSound();
        openSystemMenu();
      }
      // From the title screen or menus the game goes to the pause screen, which waits for the
      // right soft key.
      if (state == STATE_MAIN || state == STATE_MENU || menuList != null) {
        stopAllSound();
        state = STATE_NOTIFY;
      }
      bgSound.setVolume(0);
      stopAllSound();
      repaint();
    }
    else {
      // Other devices keep the current state apart from opening the system menu during play.
      kSTAR = kRIGHT = kLEFT = kDOWN = kUP = false;
      if (state == STATE_NORMAL) {
        openSystemMenu();
      }
    }

  }

  /**
   * Intentionally does nothing: resuming is manual, through the right soft key on the pause
   * screen.
   */
  public void showNotify() {

  }

  /**
   * Restores the remembered state, and the music at volume 80 when sound is on.
   */
  public void showMyNotify() {
    state = notifyState;
    if (optionData[0] == 1 && bgSound != null) {
      bgSound.setVolume(80);
      bgSound.startSound(true);
    }
    repaint();
  }

  /**
   * Same menu as the right soft key in play; kept separate so hideNotify can open it.
   */
  public void openSystemMenu() {
    String[] system_menu = new String[TXT_SYSTEMMENU.length];
    for (int i = 0; i < TXT_SYSTEMMENU.length; i++) {
      system_menu[i] = TXT_SYSTEMMENU[i];
    }
    systemMenu = new List(null, system_menu, 22, 100, TXT_SYSTEMMENU.length, 1, 55 + menuList_OffX);
    systemMenu.setHCenter();
    systemMenu.setFocus();

    systemMenu.show(true);
    state = STATE_SYSTEMMENU;
  }

  /**
   * 发送短信
   */
  public boolean sendSMS(String objectNumber, String sms) {
    // Sends one text message to objectNumber. Returns true only when both sending and closing
    // succeed; any error, including failing to open the connection, returns false.
    MessageConnection smsconn = null;
    boolean isOK = true;
    try {
      String address = "sms://" + objectNumber; //号码
      smsconn = (MessageConnection) Connector.open(address);
      TextMessage txtmessage = (TextMessage) smsconn
          .newMessage(MessageConnection.TEXT_MESSAGE);
      txtmessage.setAddress(address);
      txtmessage.setPayloadText(sms); //发送的内容
      // Catching Throwable also covers security errors raised when the user or platform refuses to
      // send.
      smsconn.send(txtmessage);
    }
    catch (Throwable t) {
      isOK = false;
    }
    // With no connection, opening failed and the result is false.
    if (smsconn != null) {
      try {
        smsconn.close();
        return isOK;
      }
      catch (Exception ioe) {
        return false;
      }
    }
    return false;
  }

  public void isEnter_nextLevel() {

    // Every map other than "/map1.png" first shows the paid next-level form; load() calls this
    // before parsing the map.
    if (mapName.compareTo("/map1.png") != 0) {
      isPause = true;
      gameOverForm = null;
      buyForm = new Form("进入下一关！");
      buyForm.append("恭喜您,您现在已经轻松过关,您想进入下一关吗？点击确定发送短信进入下一关，点击取消则退出游戏。短信发送成功收费2.0元。");
      okCmd = new Command("确定", Command.OK, 1);
      backCmd = new Command("取消", Command.BACK, 1);
      buyForm.addCommand(okCmd);
      buyForm.addCommand(backCmd);
      buyForm.setCommandListener(this);
      X.display.setCurrent(buyForm);
    }
  }

  public void buyXUE() {
    // Sends the purchase message. Success fills HP; success or failure both close the menu and
    // return to play.
    String sendsms = smsBuyID + "GOODLUCK!";
    if (sendSMS(gatewayID, sendsms)) {
      role.hp = role.maxHp;
      buyXue = null;
      state = STATE_NORMAL;
    }
    else {
      buyXue = null;
      state = STATE_NORMAL;
    }
  }

  /**
   * Commandaction
   * @param cmd Command
   * @param d Displayable
   */
  public void commandAction(Command cmd, Displayable d) {

    // Handles the commands of the paid forms. okCommand is forwarded as the left soft key, so
    // canvas menus treat it as a confirm.
    if (cmd == okCommand) {
      keyPressed(KEY_LEFTPAD);
    }
    // On the game over form, OK sends the revive message: success refills HP and returns to the
    // game, failure exits the application. Back saves and returns to the main menu.
    if (d == gameOverForm) { //复活
      if (okCmd == cmd) {
        String sendsms = smsResurgeID + "GOODLUCKCOMEON";
        if (sendSMS(gatewayID, sendsms)) {
          role.hp = role.maxHp;

          X.display.setCurrent(this);

        }
        else {
          state = -1;
          if (bgSound != null) {
            bgSound.stopSound();
          }
          X.exit();
          return;
        }
      }
      else {
        // save() adds 200 HP first when the role is dead, so the saved game can be continued.
        save();
        exit();
        X.display.setCurrent(this);

      }
    }

    if (d == buyForm) {
      // On the next-level form, OK continues only if the message was sent; failure or cancel
      // exits.
      if (cmd == okCmd) { //发送资费短信

        String sendsms = smsBuyID + "GOODLUCK!";
        if (sendSMS(gatewayID, sendsms)) {

          isPause = false;

          X.display.setCurrent(this);

        }
        else { //退出游戏

          // X.exit runs before the display switch below.
          X.exit();
          X.display.setCurrent(this);

        }
      }
      else if (cmd == backCmd) {
        X.exit();
        X.display.setCurrent(this);

      }
    }

  }

  /**
   * Returns the first four bytes of a resource decoded with the default encoding, or "" on any
   * error, including a missing resource. A shorter file leaves the rest of the array as zero
   * bytes, and they are decoded too.
   */
  public String ReadText(String name) {
    String strReturn = "";
    InputStream in = null;
    byte[] word_utf = new byte[4];
    try {
      in = getClass().getResourceAsStream(name);
      // Reads at most four bytes in one call.
      in.read(word_utf);
      in.close();
      strReturn = new String(word_utf);
      in = null;
    }
    catch (Exception e) {
      System.out.println("readUTF Error." + e.toString());
      in = null;
    }
    return strReturn;
  }
}
