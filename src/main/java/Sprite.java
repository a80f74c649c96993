/*
 * Loads, animates, draws and moves one game character whose stats, sizes and image names come from
 * a fixed-layout record in Game.sprData. The constructor reads that record through a moving cursor
 * and loads the sheet from one of two packs. action() starts a timed action, and update() advances
 * its timer, drives power attacks, leaps and screen shake, and runs end effects such as death
 * drops and mana. draw() picks a frame from resType, actionID, currentDir and currentStep, then
 * paints the body, shadow, health bar and effect overlays. move(), screenMove() and the collision
 * tests share the position and box fields, while X.game and the static Game state are read and
 * changed throughout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class covers every sprite kind, and resType selects the behaviour: 0 draws whole tiles from
 * resImg, 1 uses the r* tables with attack effects and role moves, and 2 and 3 use the e* tables
 * with a health bar and death knock-back.
 */
public class Sprite
{

    int level;
    int exp;
    int money=300;
    int hp;
    int maxHp;
    int mp=0;
    int maxMp=150;
    int sp=100;
    int maxSp=100;
    int attack;
    int defend;
    int odds=70;
    int havePoints;
    int skillPoints;
    int str;
    int dex;
    int vim;
    int pow;
    int ID;
    int resourceID;
    int npctype;
    /**
     * Script path loaded into X.game when this sprite's death action finishes; null when the
     * record's third name field is blank.
     */
    String fightEndScript;
    int skillID;
    boolean active;
    /**
     * show gates every collision test, so a hidden sprite never collides.
     */
    boolean show;
	int type;
	/**
	 * True between say() and sayOver(); draw() ends the speech once times passes sayTimes.
	 */
	private boolean isSay;
    int sayTimes;
    /**
     * Speech time accumulated in draw() from Game.interval, reset to 0 when the speech ends.
     */
    int times;
    String[] sayString;

    boolean isUplevel = true;
    boolean bDeadDirSeted = false;
    /**
     * Cleared by update() 300 units into the death action; while set, draw() pushes a dying
     * resType 2 or 3 sprite 15 px per frame against its facing.
     */
    boolean bDeadMove = true;
    boolean bAtked=false;
    int iDecHp=0;
	/**
	 * Arrow state for resType 3: draw() paints and advances the arrow while bShoot is set, and
	 * arrowDir is a Game direction that selects Game.arrowImg[arrowDir - 1].
	 */
	boolean bShoot = false;
    int arrowX = 0;
    int arrowY = 0;
    int arrowDir = 0;
    int arrowStep = 6;

    /**
     * Tile index drawn for resource 12 in place of currentStep; action(ACT_DEAD) sets it to 1.
     */
    int iBoxState=0;
    int iPowerLever=0;

    /**
     * Vertical lift in pixels added to the body and glare during the power leap; negative is up,
     * and it is 0 outside ACT_POWER.
     */
    int iLeapOffy=0;
    /**
     * Time spent in the current leap-chop sub-action, accumulated from Game.interval and split
     * into thirds of actNeedTimes[ACT_LEAPCHOP].
     */
    int leapTimes=0;
    /**
     * Set once the leap lands; draw() then shows the power light and takes hit points from poffx
     * and poffy.
     */
    boolean bLeapLight=false;
    /**
     * Net screen shake in 10-pixel units applied to X.game.y; positive means y was raised, and
     * each unwind step moves it one unit toward 0.
     */
    int quakeTime=0;
    /**
     * Allows one particle burst per landing; update() clears it when spawning the burst.
     */
    boolean bGetLtfire=true;
    boolean bSpWeapon=false;

    public static final byte ROLE = 1;
    public static final byte SCREEN_MOVE = 101;
    public static final byte MAP_MOVE = 102;
	/**
	 * Body box size in pixels read from the record; for resType 0 it is also the tile size used to
	 * cut frame into resImg.
	 */
	int width;
	int height;
	int maxDir;
	int dirFrame;
    /**
     * Pixels per move step; vertical steps are halved when oldWay is above 4, and draw()
     * overwrites it during resType 1 attacks.
     */
    int stepSize;
	public boolean isAuto;
    int resType;
    /**
     * Pair of way codes stored by setKeyDir() for keys 5 to 8; other keys leave it untouched.
     */
    byte ways[] = new byte[2];
    /**
     * Read by move() and screenMove() to halve the vertical step when above 4; this class never
     * assigns it.
     */
    int oldWay;
    String imageName;
    String scriptFile;
    String fightFinishScriptFile;
    /**
     * Screen-space position moved by screenMove() within its limits; mapx and mapy are the map
     * position used for drawing and collisions.
     */
    int x;
    int y;
    int mapx;
    int mapy;
    int currentStep;
    byte currentDir;
    /**
     * Whole sprite sheet; resType 1 to 3 draw regions of it selected by fid, and resType 0 uses
     * resImg tiles cut from it.
     */
    Image frame;
    Image[] resImg;
    /**
     * Both counters restart at 200 in init() and rise by one per draw() call.
     */
    int revTimes;
    int amuTimes;
    static Image fightFire[];

    /**
     * Foot box relative to mapx and mapy, used by collision(), the shadow and the drop cell; the
     * constructor moves its top up 4 px and makes it 2 px taller than stored.
     */
    int footX;
    int footY;
    int footWidth;
    int footHeight;
    /**
     * Number of draw() calls since the last action started; its parity alternates effect frames
     * and the shake direction, and action() resets it to 0.
     */
    long drawTime;
    /**
     * Map position as of the end of the last draw() of a resType 1 to 3 sprite.
     */
    int tmpX, tmpY;
    /**
     * Vertical offset added to the body while dying: action() starts it at -15 or -25 and update()
     * changes it by 5 per call.
     */
    int deadOffY = 0;
    int dropHp = 0;
    int vibraValue;
    int currentFrame;
	/**
	 * Time since showBlood(); update() adds Game.interval each call, and the start value of 2000
	 * counts as if that much had already passed.
	 */
	int showBloodTimes=2000;
    /**
     * Small facing offset set by setDir(): 2 px for the ROLE type and 4 px for others along the
     * facing axis, 2 px on each axis for diagonals.
     */
    byte fightOffX;
    byte fightOffY;
    /**
     * Cursor into Game.sprData advanced by every read helper; the read order in the constructor
     * defines the record layout.
     */
    int dataReadPoint;
    /**
     * Pack the image came from: Game.sPack when it lists imageName, otherwise Game.cPack.
     */
    Pack pack;

    /**
     * Frame regions of the resType 1 sheet indexed by fid, 33 entries each: rx, ry, rw and rh give
     * the region of frame and roffx, roffy are added to the draw position.
     */
    public static final short rx[] = {
        0, 24, 48, 66, 114, 135, 0, 29, 67, 100, 134, 0, 40, 73, 107, 0, 26, 60, 96, 125,
        0, 23, 56, 88, 122, 0, 33, 58, 96, 0, 29, 58, 96
    };
    public static final short ry[] = {
        0, 0, 0, 0, 0, 0, 43, 45, 41, 44, 44, 82, 81, 81, 82, 119, 120, 118, 121, 122,
        156, 158, 158, 158, 162, 195, 195, 195, 195, 228, 252, 227, 230
    };
    public static final short rw[] = {
        24, 23, 18, 48, 21, 20, 29, 38, 33, 32, 23, 40, 33, 34, 40, 26, 34, 35, 29, 26,
        23, 32, 32, 34, 36, 33, 25, 38, 62, 28, 27, 38, 61
    };
    public static final short rh[] = {
        44, 44, 45, 39, 44, 44, 39, 36, 37, 37, 38, 37, 35, 37, 39, 36, 38, 33, 35, 36,
        38, 37, 34, 37, 33, 33, 57, 32, 35, 36, 36, 32, 35
    };
    public static final short roffx[] = {
        0, 0, 3, -24, 3, 4, 3, 2, -9, -4, 3, -16, -10, -11, 0, -5, 1, 0, -5, 3,
        -2, -4, 1, 2, -11, 0, -1, 0, -24, -1, -3, -12, -11
    };
    public static final short roffy[] = {
        -7, -7, -9, -1, -8, -8, 2, 0, -1, 5, -3, 0, 1, -2, 1, 0, 0, 2, 1, -1,
        -2, 5, 1, -1, 3, 2, -6, 4, -1, 3, -6, 3, -1
    };
    /**
     * Slash-light regions in Game.ltImg indexed by lid, 16 entries each; loffx and loffy place the
     * light relative to the sprite, and rows 12 to 15 are zero-sized.
     */
    public static final short lx[] = {
        0, 47, 103, 50, 0, 51, 95, 0, 45, 92, 1, 82, 0, 0, 0, 0
    };
    public static final short ly[] = {
        0, 0, 0, 19, 32, 38, 29, 78, 90, 75, 129, 132, 0, 0, 0, 0
    };
    public static final short lw[] = {
        47, 56, 45, 45, 50, 42, 52, 45, 38, 42, 44, 44, 0, 0, 0, 0
    };
    public static final short lh[] = {
        32, 19, 29, 19, 46, 52, 46, 51, 52, 57, 29, 48, 0, 0, 0, 0
    };
    public static final short loffx[] = {
        0, -13, -15, 3, -15, -15, -25, -8, -16, -9, 10, -9, 0, 0, 0, 0
    };
    public static final short loffy[] = {
        0, 13, -6, 3, -22, -5, 4, -9, -15, -6, 10, 1, 0, 0, 0, 0
    };
    /**
     * Regions of Game.powerLightImg indexed by lid like the l* tables, with poffx and poffy as
     * draw offsets.
     */
    public static final short px[] = {
        1, 0, 74, 4, 164, 0, 50, 102, 59, 119, 11, 0, 171, 171, 171, 171
    };
    public static final short py[] = {
        1, 0, 0, 4, 0, 29, 90, 85, 31, 0, 11, 90, 50, 50, 50, 50
    };
    public static final short pw[] = {
        1, 73, 45, 4, 62, 56, 53, 46, 48, 44, 11, 49, 48, 48, 48, 48
    };
    public static final short ph[] = {
        1, 28, 30, 4, 50, 59, 50, 54, 52, 59, 11, 52, 98, 98, 98, 98
    };
    public static final short poffx[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -23, -10, -44, 25
    };
    public static final short poffy[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -92, -41, -49, -49
    };
    /**
     * Offsets of the landing particle burst, indexed by currentDir - 1, so only four direction
     * values fit.
     */
    public static final short glfoffx[]={14, -29, -6, 64};
    public static final short glfoffy[]={52, 36, -7, 36};

	/**
	 * Frame tables for resType 2, indexed by fid and laid out like the r* tables.
	 */
	public static final short e1x[] = {0,24,50,81 ,0,26,54,85 ,0,26,65,89 ,0,31,62,62};
	public static final short e1y[] = {0,0,0,0,33,34,34,34,65,68,67,66,97,97,97,117};
	public static final short e1w[] = {25,26,31,31,26,26,29,28,26,38,24,25,31,31,37,29};
	public static final short e1h[] = {33,33,34,33,32,34,33,32,32,20,30,31,34,34,20,34};
	public static final short e1offx[] = {-2,-2,-11,-11,2,2,-9,6,-8,-9,0,3,4,3,-3,5};
	public static final short e1offy[] = {4,4,4,4,5,4,3,5,5,23,21,19,4,3,23,4};
	/**
	 * Frame tables for resType 3, chosen in draw() by resourceID: e2 for 2, e3 for 3, eb1 for 4,
	 * eb2 for 5 and eb3 for 15.
	 */
	public static final short e2x[] = {0,18,36,59,83,100,117,0,19,40,64,88,0,38,64,90,114,0,39,69};
	public static final short e2y[] = {0,0,0,0,0,0,0,35,33,33,36,36,76,75,75,68,68,107,106,105};
	public static final short e2w[] = {17,17,23,24,16,16,29,19,20,24,23,23,38,26,25,24,23,38,29,19};
	public static final short e2h[] = {33,33,33,36,33,32,37,36,43,33,36,32,20,31,29,36,33,20,37,36};
	public static final short e2offx[] = {5,2,-3,-4,4,5,1,4,0,6,5,-4,-6,-3,3,4,4,-4,-6,2};
	public static final short e2offy[] = {4,4,2,2,2,5,-1,4,-7,4,1,5,21,20,20,2,2,21,-1,4};
	public static final short e3x[] = {0,20,38,57,82,105,0,31,56,69,83,97,0,39,64,88,0,25,64,95};
	public static final short e3y[] = {0,0,0,0,0,0,36,36,34,34,36,36,78,78,77,77,97,107,113,113};
	public static final short e3w[] = {19,17,19,25,23,23,31,24,12,13,13,21,39,24,24,19,25,39,31,24};
	public static final short e3h[] = {33,36,36,31,35,35,35,35,39,38,41,36,19,29,32,36,31,19,35,35};
	public static final short e3offx[] = {0,5,2,0,2,3,-9,-2,6,6,7,2,-6,0,1,3,-4,-6,2,2};
	public static final short e3offy[] = {3,3,2,5,2,2,2,2,0,0,-5,1,22,20,19,1,5,22,1,1};
	public static final short eb1x[] = {0,26,52,76,0,17,37,56,85,0,30,60 ,0,40,69,0,29,56,0,19};
	public static final short eb1y[] = {0,0,0,0,37,37,36,36,37,76,77,76,115,115,111,146,146,155,183,183};
	public static final short eb1w[] = {26,26,24,29,17,20,19,25,20,26,26,28,40,27,27,29,24,40,19,25};
	public static final short eb1h[] = {34,32,36,37,33,35,41,42,44,36,38,35,21,31,34,37,36,21,41,43};
	public static final short eb1offx[] = {4,3,-2,-7,4,1,5,-1,0,5,5,-8,-7,-4,2,3,3,-2,1,1};
	public static final short eb1offy[] = {3,5,-1,0,3,1,-5,2,-8,2,-1,3,20,18,15,1,-1,19,-5,2};
	public static final short eb2x[] = {0,35,69,105,141,0,33,64,103,132,0,36,67,108,0 ,39,75,110,0,31};
	public static final short eb2y[] = {0,0,0,0,0,38,38,38,38,38,87,87,87,87,125,125,125,125,163,171};
	public static final short eb2w[] = {34,33,35,35,33,32,31,39,29,30,35,31,40,33,38,35,35,40,31,38};
	public static final short eb2h[] = {36,38,37,38,37,38,47,39,49,35,37,38,30,38,31,35,37,30,47,39};
	public static final short eb2offx[] = {-1,2,-11,-14,-9,-9,3,-16,4,-11,-15,4,-5,2,-14,4,0,-9,-9,2};
	public static final short eb2offy[] = {1,-1,0,-1,0,0,-11,4,-13,1,0,-2,14,8,17,0,0,13,-12,3};
	public static final short eb3x[] = {0,37,74,110,0,38,76,108,0,25,62,87 ,0,40,76,116,0,36,76,110};
	public static final short eb3y[] = {0,0,0,0,36,35,35,39,77,86,84,84,128,125,124,120,158,163,152,158};
	public static final short eb3w[] = {37,36,36,36,37,37,32,39,25,37,24,39,39,36,39,36,36,39,32,39};
	public static final short eb3h[] = {36,36,35,38,39,39,48,38,50,39,38,33,28,35,28,37,35,28,48,38};
	public static final short eb3offx[] = {3,0,-16,-14,-13,-13,4,-17,3,-14,-3,5,-3,1,-15,2 ,2,-5,-11,2};
	public static final short eb3offy[] = {-1,-2,1,1,-1,-1,-12,4,-15,6,-2,3,18,8,17,0,0,17,-12,4};

    /**
     * Positions of the three raise stars relative to the light origin lox, loy, one row per
     * starWay.
     */
    public static final byte sx[][] = {
        {5, 24, 33},
        {28, 27, 18},
        {21, 7, -2},
        {3, 17, 27}
    };
    public static final byte sy[][] = {
        {0, 3, 19},
        {10, 27, 41},
        {0, 8, 22},
        {0, 8, 22}
    };
    /**
     * Five hit points per lid relative to the light region; draw() writes them into cx and cy
     * whenever a light is shown.
     */
    public static final short lcx[][] = {
        {3, 11, 28, 46, 25},
        {5, 1, 21, 52, 29},
        {2, 9, 27, 44, 22},
        {11, 0, 19, 44, 21},
        {0, 10, 30, 50, 23},
        {40, 4, 2, 31, 21},
        {0, 10, 28, 52, 21},
        {1, 19, 41, 35, 23},
        {35, 5, 7, 11, 27},
        {26, 41, 19, 0, 17},
        {1, 14, 44, 33, 12},
        {2, 8, 33, 44, 15},
        {26, 0, 12, 35, 48},
        {26, 0, 12, 35, 48},
        {26, 0, 12, 35, 48},
        {26, 0, 12, 35, 48}
    };
    public static final short lcy[][] = {
        {16, 8, 0, 6, 12},
        {1, 11, 19, 8, 6},
        {16, 6, 0, 11, 15},
        {1, 10, 19, 16, 7},
        {38, 8, 0, 7, 20},
        {6, 9, 39, 52, 28},
        {15, 37, 46, 36, 24},
        {9, 0, 13, 48, 24},
        {2, 15, 49, 39, 17},
        {1, 25, 57, 42, 29},
        {18, 2, 16, 10, 23},
        {13, 28, 46, 38, 25},
        {62, 80, 99, 99, 80},
        {62, 80, 99, 99, 80},
        {62, 80, 99, 99, 80},
        {62, 80, 99, 99, 80}
    };
    public byte actID = 0;
    public byte actionID = 0;
    int actTimes;
    /**
     * Duration of each action, indexed by action ID in the units of Game.interval. Walk needs 0,
     * so from walk any action starts at once; ACT_AMASS needs 9999999, so action() refuses new
     * actions during it until stopAction() returns to walk.
     */
    int actNeedTimes[] = {
        0, 400, 800, 800, 9999999, 800, 5000, 1000
    };
    int state = 0;
    /**
     * Frame index into the current table set, taken in draw() from 1-based frame numbers minus
     * one; lid is the light-table row of the current attack.
     */
    int fid = 0;
    int lid = 0;
    int pid;
    int sid;
    int powerActID;
    public static int _x;
    public static int _y;
    /**
     * Hit points of the last drawn light in map coordinates, without the draw offset mapX; they
     * keep their old values on frames without a light.
     */
    public int cx[] = new int[5];
    public int cy[] = new int[5];
    public static final byte ACT_WALK = 0;
    public static final byte ACT_CHOP = 1;
    public static final byte ACT_RAISE = 2;
    public static final byte ACT_SWEEP = 3;
    public static final byte ACT_AMASS = 4;
    public static final byte ACT_LEAPCHOP = 5;
    public static final byte ACT_POWER = 6;
    public static final byte ACT_DEAD = 7;

	/**
	 * Copies only type, map position, foot box, step size and facing; every other field keeps its
	 * declared default, no image is loaded and init() is not called.
	 */
	public Sprite(Sprite spr){
		this.type = spr.type;
		this.mapx= spr.mapx;
        this.mapy= spr.mapy;
        this.footX= spr.footX;
        this.footY= spr.footY;
		this.footWidth= spr.footWidth;
        this.footHeight= spr.footHeight;
        this.stepSize= spr.stepSize;
        this.currentDir= spr.currentDir;
	}

    /**
     * Reads this sprite's 44-byte record from Game.sprData, starting 2 + resID *
     * Game.sprDataLength bytes in, then loads its image. The read order below is the record
     * layout, so a change to the data format must change these calls in the same order.
     */
    public Sprite(int resID, int id , boolean bImgTrans) {
        resourceID = resID;
        ID = id;
        // each sprite record follows a 2-byte header
        dataReadPoint=2+resID* Game.sprDataLength;

        // First byte of the record is read and discarded.
        readByte();
        resType = readByte();
        // Stats are big-endian unsigned 16-bit values from 0 to 65535.
        hp = readInt16();
        maxHp = readInt16();
        attack = readInt16();
        defend = readInt16();
        width = readByte();
        height= readByte();
        maxDir= readByte();
        dirFrame= readByte();
        stepSize= readByte();
        // Only the value 1 turns on isAuto; any other value leaves it false.
        byte autoFlag = readByte();
        if (autoFlag == 1) {
            isAuto = true;
        }
        footX=readByte();
        footY=readByte();
        footWidth=readByte();
        footHeight=readByte();
        // Stored footY 30 with footHeight 10 becomes a box spanning 26 to 38 instead of 30 to 40.
        footY -= 4;
        footHeight += 2;
        // Three fixed 8-byte names follow in this order, each null when blank.
        imageName = readFileName();
        scriptFile = readFileName();
        fightEndScript = readFileName();

        // Game.sPack is used only if it exists and indexes this image; otherwise the image comes
        // from Game.cPack.
        if (Game.sPack != null && Game.sPack.getIndex(imageName) >= 0) {
            pack = Game.sPack;
        } else {
            pack = Game.cPack;
        }
        frame = Game.loadSpriteTiles(pack, imageName, bImgTrans);
        System.out.println("========================================="+imageName);
        // Only resType 0 is cut into width-by-height tiles; other types draw regions of frame
        // through the frame tables.
        if (resType == 0) {
            resImg = Game.loadTiles(frame, width, height, -1);
        }
        // init() places the sprite at 0, 0 facing Game.DOWN; none of the fields read above are
        // touched by it.
        init();
    }

    /**
     * Returns a signed byte, so stored values above 127 come back negative, and advances the
     * cursor by one.
     */
    private byte readByte() {
        byte b = Game.sprData[dataReadPoint];
        dataReadPoint++;
        return b;
    }

    /**
     * Combines two bytes high byte first, masking each to 0-255, so 0x01 then 0x2C gives 256 + 44
     * = 300; the result is never negative.
     */
    private int readInt16() {
        byte b1 = Game.sprData[dataReadPoint];
        dataReadPoint++;
        byte b2 = Game.sprData[dataReadPoint];
        dataReadPoint++;
        return (((b1 & 0xff) << 8) | (b2 & 0xff));
    }

    // file names are stored as fixed 8-byte fields; an empty field means no file
    private String readFileName() {
        // Decodes the 8 bytes with the platform default charset; trim() then strips padding spaces
        // and control characters such as zero bytes from both ends.
        String fn = new String(Game.sprData, dataReadPoint, 8);
        dataReadPoint += 8;
        fn = fn.trim();
        System.out.println("++++++++++++++++++++++++++++++++++++" + fn);
        if (fn.length() > 0) {
            // Names come back with a leading slash, so a stored abc becomes /abc.
            return "/" + fn;
        }
        return null;
    }

    /**
     * Puts the sprite at the origin in both screen and map coordinates, facing Game.DOWN, visible
     * and active, and restarts revTimes and amuTimes at 200.
     */
    public void init() {
        y = 0;
        x = 0;
        mapy = 0;
        mapx = 0;
        currentDir = Game.DOWN;
        show = true;
        active = true;
        amuTimes = 200;
        revTimes=200;
    }

	/**
	 * Restarts the showBloodTimes clock at 0; update() counts it up again.
	 */
	public void showBlood(){
		showBloodTimes=0;
	}

    /**
     * Wraps the text through Game.getStrings with two thirds of the game width as the limit, 160
     * for a width of 240, and shows it for times units of Game.interval; draw() counts that time
     * and ends the speech.
     */
    public void say(String str,int times){
        sayString=Game.getStrings(str,2*XCanvas.gameWidth/3);
        sayTimes=times;
        isSay=true;
    }

    public boolean isSayState(){
        return isSay;
    }

    public void sayOver(){
        isSay=false;
        // Ending speech also sets the script state to SCRIPT_WAIT.
        Game.scriptState=Game.SCRIPT_WAIT;
    }

    /**
     * Starts the sound for chop, raise, sweep or leap chop; any other action plays nothing, and
     * callers check the sound option first.
     */
    public void playSound(byte aid) {
        switch (aid) {
            case Sprite.ACT_CHOP:
                XCanvas.chopSound.start();
                break;
            case Sprite.ACT_RAISE:
                XCanvas.raiseSound.start();
                break;
            case Sprite.ACT_SWEEP:
                XCanvas.sweepSound.start();
                break;
            case Sprite.ACT_LEAPCHOP:
                XCanvas.leapchopSound.start();
                break;
            default:
                break;
        }
    }

    /**
     * Starts action aid only if the current action has run its full time, and returns whether it
     * did. On success all animation counters restart, so update() and draw() begin the new action
     * at time 0 and frame 0.
     */
    public boolean action(byte aid) {
        if (actTimes >= actNeedTimes[actID]) {
            actID = aid;
            actionID = aid;
            actTimes = 0;
            drawTime = 0;
            currentStep = 0;
            iLeapOffy=0;
            // Only resType 1 sprites make sounds, and only when Game.optionData[0] is 1.
            if (resType == 1) {
                if (Game.optionData[0] == 1) {
                    playSound(aid);
                }
            }

            // A fresh power attack starts its leap timing from 0.
            if (actID == Sprite.ACT_POWER) {
                leapTimes = 0;
            }
            // Dying sprites start raised: -15 px when Game.role is in its power attack, -25 px
            // otherwise; update() then moves deadOffY by 5 per call.
            if (actID == Sprite.ACT_DEAD) {
                if (Game.role.actID == Sprite.ACT_POWER) {
                    deadOffY = -15;
                } else {
                    deadOffY = -25;
                }

                // Resource 12 switches to tile 1 of resImg when it dies.
                if (resourceID == 12) {
                    iBoxState = 1;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Advances the current action by one tick of Game.interval. When its time is up it runs end
     * effects and returns to walk; while it runs it drives power sub-actions, leaps, screen shake,
     * mana gain and death motion.
     */
    public void update() {
		actTimes += Game.interval;
		showBloodTimes+=Game.interval;

        // Only the sprite with ID 0 calls X.game.checkFight(), once per update.
        if (ID == 0) {
            X.game.checkFight();
        }

        if (actTimes >= actNeedTimes[actID]) {
            // Ending a power attack empties this sprite's mp, clears leap state and undoes one
            // 10-pixel step of shake: quakeTime 1 means X.game.y sits 10 above its rest value, so
            // 10 is subtracted.
            if (actID == Sprite.ACT_POWER) {
                mp = 0;
                leapTimes = 0;
                bLeapLight = false;
                iLeapOffy = 0;
                if (quakeTime > 0) {
                    X.game.y -= 10;
                    quakeTime--;
                } else if (quakeTime < 0) {
                    X.game.y += 10;
                    quakeTime++;
                }
                // When X.game.bMapAlpha is set, mapTilesBak goes back into mapTiles and the base
                // map is rebuilt; clearing the flag makes this run only once.
                if (X.game.bMapAlpha) {
                    X.game.mapTiles = X.game.mapTilesBak;
                    X.game.rebuildBaseMap();
                    X.game.bMapAlpha = false;
                }
            }

            // The death end runs for any resType other than 0, and for resType 0 only for resource
            // 12.
            if (actID == Sprite.ACT_DEAD && (resType != 0 || (resType == 0 && resourceID == 12))) {
                X.game.script_delNpc(ID);
                if (fightEndScript != null) {
                    X.game.loadCommandList(Game.sPack, fightEndScript);
                }
                // X.game gains 10 mp for the kill unless Game.role is in its power attack or this
                // is resource 12.
                if (Game.role.actID != Sprite.ACT_POWER && resourceID != 12) {
                    X.game.addMp(10);
                }
                // Grid cell under the feet; the extra 6 px in gy matches the shadow offset in
                // draw(). With mapx 100, footX 10 and cellWidth 16, gx = 110 / 16 = 6.
                int gx = (mapx + footX) / X.game.cellWidth;
                int gy = (mapy + footY + 6) / X.game.cellHeight;

                // drop a random item on the cell where the sprite died
                if (X.game.isCellPass(gy * X.game.width + gx)) {
                    // The cell index is row-major, gy rows of X.game.width cells plus gx. Each
                    // else-if draws a fresh random number, so which NPC type (8, 6 or 7 here, 6, 8
                    // or 7 below) is added depends on up to three draws; other resources try a
                    // drop only when nextInt() % 3 is 0.
                    if (resourceID == 12) {
                        if (XCanvas.rnd.nextInt() % 10 <= 4) {
                            X.game.script_addNpc(8, 1, gx, gy, false);
                        } else if (XCanvas.rnd.nextInt() % 10 <= 7) {
                            X.game.script_addNpc(6, 1, gx, gy, false);
                        } else if (XCanvas.rnd.nextInt() % 10 <= 9) {
                            X.game.script_addNpc(7, 1, gx, gy, false);
                        }
                    } else if (XCanvas.rnd.nextInt() % 3 == 0) {
                        if (XCanvas.rnd.nextInt() % 10 <= 4) {
                            X.game.script_addNpc(6, 1, gx, gy, false);
                        } else if (XCanvas.rnd.nextInt() % 10 <= 7) {
                            X.game.script_addNpc(8, 1, gx, gy, false);
                        } else if (XCanvas.rnd.nextInt() % 10 <= 9) {
                            X.game.script_addNpc(7, 1, gx, gy, false);
                        }
                    }
                }
            }

            // Every finished action returns to walk, so actNeedTimes[actID] becomes 0 and action()
            // accepts the next request.
            actionID = Sprite.ACT_WALK;
            actID = Sprite.ACT_WALK;
        } else {
            // The role's mp picks the sub-action sequence: 50 to 99 gives the chop, raise, sweep
            // loop (1, 2, 3), while 100 to 149 and 150 to 199 mix in leap chops (5).
            if (actID == Sprite.ACT_POWER) {
                byte powerAct[] = new byte[10];
                if (Game.role.mp / 50 == 1) {
                    byte pa[] = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3};
                    powerAct = pa;
                } else if (Game.role.mp / 50 == 2) {
                    byte pa[] = {1, 2, 3, 1, 2, 5, 3, 1, 2, 3};
                    powerAct = pa;
                } else if (Game.role.mp / 50 == 3) {
                    byte pa[] = {1, 2, 5, 3, 1, 5, 3, 1, 2, 3};
                    powerAct = pa;
                }
                // each sub-action of the power attack lasts 800 ms
                int pid = actTimes / 800;
                // actTimes 2500 gives pid 3, so the fourth entry plays; ACT_POWER ends at 5000, so
                // pid reaches at most 6 here.
                actionID = powerAct[pid];

                // leapTimes is split into thirds of 800: below 266 the body rises 20 px per
                // update, up to 533 it falls 20 px per update and lands once above -20, and after
                // that it stays landed, bursts particles once and shakes the screen.
                if (actionID == Sprite.ACT_LEAPCHOP) {
                    leapTimes += Game.interval;
                    if (leapTimes < actNeedTimes[Sprite.ACT_LEAPCHOP] / 3) {
                        iLeapOffy -= 20;
                    } else if (leapTimes >= actNeedTimes[Sprite.ACT_LEAPCHOP] / 3 && leapTimes < actNeedTimes[Sprite.ACT_LEAPCHOP] * 2 / 3) {
                        iLeapOffy += 20;
                        if (iLeapOffy > -20) {
                            iLeapOffy = 0;
                            bLeapLight = true;
                        }
                    } else if (leapTimes >= actNeedTimes[Sprite.ACT_LEAPCHOP] * 2 / 3) {
                        iLeapOffy = 0;
                        bLeapLight = true;
                        if (bGetLtfire) {
                            bGetLtfire = false;
                            // The burst starts at the body frame's draw offset plus the
                            // per-direction offset from glfoffx and glfoffy.
                            ParticleGroup pg = new ParticleGroup((byte) 0, this, X.game, mapx + roffx[fid] + glfoffx[currentDir - 1] - 7, mapy + roffy[fid] + iLeapOffy + glfoffy[currentDir - 1] - 32);
                            Game.vPar.addElement(pg);
                            if (Game.optionData[0] == 1) {
                                playSound(Sprite.ACT_LEAPCHOP);
                            }
                        }

                        // shake the screen
                        if (drawTime % 2 == 0) {
                            // Drawtime parity alternates the 10-pixel moves of X.game.y, and
                            // quakeTime records the net shift so it can be unwound later.
                            X.game.y += 10;
                            quakeTime++;
                        } else {
                            X.game.y -= 10;
                            quakeTime--;
                        }
                    } else if (leapTimes > actNeedTimes[Sprite.ACT_LEAPCHOP]) {
                        leapTimes = 0;
                        bLeapLight = false;

                        if (quakeTime > 0) {
                            X.game.y -= 10;
                            quakeTime--;
                        } else if (quakeTime < 0) {
                            X.game.y += 10;
                            quakeTime++;
                        }
                    }
                } else if (actionID != Sprite.ACT_LEAPCHOP) {
                    leapTimes = 0;
                    bLeapLight = false;

                    if (quakeTime > 0) {
                        X.game.y -= 10;
                        quakeTime--;
                    } else if (quakeTime < 0) {
                        X.game.y += 10;
                        quakeTime++;
                    }
                }
                // The sub-action's sound starts on every update of the power attack while sound is
                // on.
                if (Game.optionData[0] == 1) {
                    playSound(actionID);
                }
            } else {
                // Outside the power attack there is no leap lift.
                iLeapOffy = 0;

                // Gathering adds 1 mp to X.game per update, so the gain follows the update rate
                // rather than elapsed time.
                if (actID == Sprite.ACT_AMASS) {
                    X.game.addMp(1);
                } else if (actID == Sprite.ACT_DEAD) {
                    // While Game.role is in its power attack the dying sprite keeps rising 5 px
                    // per update; otherwise it drops back 5 px per update for the first 300 units,
                    // then snaps to 0 and stops the knock-back.
                    if (Game.role.actID == Sprite.ACT_POWER) {
                        deadOffY -= 5;
                    } else if (actTimes <= 300) {
                        deadOffY += 5;
                    } else if (actTimes > 300) {
                        deadOffY = 0;
                        bDeadMove = false;
                    }
                }
            }

            // A chop by resource 4, 5 or 15 may arm bSpWeapon; the !bSpWeapon guard allows at most
            // one particle burst, at the sprite centre, on the update that arms it.
            if (actID == Sprite.ACT_CHOP && (resourceID == 4 || resourceID == 5 || resourceID == 15) && !bSpWeapon) {
                if (XCanvas.rnd.nextInt() % 10 <= 2) {
                    bSpWeapon = true;
                }

                if (bSpWeapon) {
                    ParticleGroup pg = new ParticleGroup((byte) 0, this, X.game, mapx + width / 2, mapy + height / 2);
                    Game.vPar.addElement(pg);
                }
            }
        }
    }

    public void drawSay(Graphics g){
        if(isSay){
        	int topy=mapy+X.game.y-sayString.length*15;
        	g.setColor(0x000000);
            for(int i=0;i<sayString.length;i++){
        		Game.drawRimString(g,sayString[i],
						(XCanvas.gameWidth-Game.stringWidth(sayString[i],XCanvas.smallFont))/2+
						(X.game.x+mapx+width/2-XCanvas.gameWidth/2)/2,
						topy+i*14,0,0xffff00);
        	}
        }
    }

    /**
     * Paints one frame at the map position plus the mapX, mapY offset, and also advances per-frame
     * state: the speech timer, drawTime, death knock-back, resType 1 moves through
     * X.game.roleMove, arrow flight and currentStep. Calling it more or less often therefore
     * changes animation and movement speed.
     */
    public void draw(Graphics g, int mapX, int mapY) {
        // Speech time advances here, not in update(), so it passes only while the sprite is drawn.
        if (isSay) {
            times += Game.interval;
            if (times > sayTimes) {
                sayOver();
                sayString = null;
                times = 0;
            }
        }

        drawTime++;

        int lox, loy;

        revTimes++;
        amuTimes++;

        int mx = mapx + mapX;
        int my = mapy + mapY;
        boolean is180 = false;
        boolean isShowLight = false;
        byte starWay = 0;
        // resType 0 sprites draw one whole tile and skip the rest of this method, including the
        // step counter at the end.
        if (resType == 0) {
            if (resourceID == 12) {
                Game.drawImage(g, resImg[iBoxState], mapx + mapX, mapy + mapY);
            } else {
                Game.drawImage(g, resImg[currentStep], mapx + mapX, mapy + mapY);
            }
        } else {
            if (resType == 1) {
                // Frame numbers in these small tables are 1-based and currentStep, 0 or 1, picks
                // one; a currentDir with no case, such as a diagonal, leaves fid and lid as they
                // were.
                switch (actionID) {
                case Sprite.ACT_WALK:
                case Sprite.ACT_AMASS:
                case Sprite.ACT_POWER: {
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {1, 2};
                                fid = f_down[currentStep] - 1;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {13, 14};
                                fid = f_left[currentStep] - 1;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {5, 6};
                                fid = f_up[currentStep] - 1;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {24, 23};
								// Right-facing frames set is180, which routes the effects below
								// through the mirrored path.
								is180 = true;
                                fid = f_right[currentStep] - 1;
                                break;
                        }
						}
                        break;
                }
                // Attacks also step the role through X.game.roleMove with the same way codes as
                // move(): 1 up, 2 right, 3 down, 4 left. stepSize is 2 while this switch runs and
                // 4 after it.
                case Sprite.ACT_CHOP: {
                        isShowLight = true;
						stepSize=2;
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {3, 15};
                                fid = f_down[currentStep] - 1;
                                X.game.roleMove(3);
                                lid = 11;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {14, 16};
                                fid = f_left[currentStep] - 1;
                                X.game.roleMove(4);
                                lid = 1;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {5, 12};
                                fid = f_up[currentStep] - 1;
                                X.game.roleMove(1);
                                lid = 2;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {23, 20};
								is180 = true;
                                fid = f_right[currentStep] - 1;
                                X.game.roleMove(2);
                                lid = 1;
                                break;
                        }
						}
						stepSize=4;
                        break;
                }
                // Raise holds stepSize at 6 during its switch and picks starWay, the row of sx and
                // sy for the stars drawn later.
                case Sprite.ACT_RAISE: {
                        isShowLight = true;
						stepSize=6;
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {19, 3};
                                fid = f_down[currentStep] - 1;
                                X.game.roleMove(3);
                                lid = 9;
                                starWay = 1;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {10, 11};
                                fid = f_left[currentStep] - 1;
                                X.game.roleMove(4);
                                lid = 8;
                                starWay = 2;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {7, 9};
                                fid = f_up[currentStep] - 1;
                                X.game.roleMove(1);
                                lid = 7;
                                starWay = 0;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {22, 21};
                                fid = f_right[currentStep] - 1;
								is180 = true;
                                X.game.roleMove(2);
                                lid = 8;
                                starWay = 3;
                                break;
                        }
						}
						stepSize=4;
                        break;
                }
                // Sweep leaves stepSize unchanged.
                case Sprite.ACT_SWEEP: {
                        isShowLight = true;
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {8, 4};
                                fid = f_down[currentStep] - 1;
                                X.game.roleMove(3);
                                lid = 6;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {16, 18};
                                fid = f_left[currentStep] - 1;
                                X.game.roleMove(4);
                                lid = 5;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {17, 12};
                                fid = f_up[currentStep] - 1;
                                X.game.roleMove(1);
                                lid = 4;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {20, 25};
								is180 = true;
                                fid = f_right[currentStep] - 1;
                                X.game.roleMove(2);
                                lid = 5;
                                break;
                        }
						}
                        break;
                }
                // Leap chop holds stepSize at 1 and uses lid 12 to 15, the rows the power-light
                // tables hold for it; it does not set isShowLight.
                case Sprite.ACT_LEAPCHOP: {
						stepSize=1;
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {26, 27};
                                fid = f_down[currentStep] - 1;
                                X.game.roleMove(3);
                                lid = 13;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {28, 29};
                                fid = f_left[currentStep] - 1;
                                X.game.roleMove(4);
                                lid = 14;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {30, 31};
                                fid = f_up[currentStep] - 1;
                                X.game.roleMove(1);
                                lid = 12;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {32, 33};
                                fid = f_right[currentStep] - 1;
                                X.game.roleMove(2);
                                lid = 15;
                                break;
                        }
						}
						stepSize=4;
                        break;
                }
                }
            }
            else if (resType == 2) {
                // resType 2 has walk, chop and death frames only; other actions keep the last fid.
                switch (actionID) {
                case Sprite.ACT_WALK: {
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {1, 2};
                                fid = f_down[currentStep] - 1;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {3, 4};
                                fid = f_left[currentStep] - 1;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {5, 6};
                                fid = f_up[currentStep] - 1;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {14, 13};
                                fid = f_right[currentStep] - 1;
                                break;
                        }
						}
                        break;
                }
                case Sprite.ACT_CHOP: {
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {2, 8};
                                fid = f_down[currentStep] - 1;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {3, 7};
                                fid = f_left[currentStep] - 1;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {5, 9};
                                fid = f_up[currentStep] - 1;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {14, 16};
                                fid = f_right[currentStep] - 1;
                                break;
                        }
						}
                        break;
                }
                case Sprite.ACT_DEAD: {
                        // knocked back while dying
                        switch (currentDir) {
                        case Game.DOWN: {
                                // Each draw pushes the body 15 px against its facing while
                                // bDeadMove holds and X.game.spriteCanMove allows it; update()
                                // clears bDeadMove 300 units in.
                                fid = 10;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapy -= 15;
                                }
                                break;
                        }
                        case Game.LEFT: {
                                fid = 9;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapx += 15;
                                }
                                break;
                        }
                        case Game.UP: {
                                fid = 11;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapy += 15;
                                }
                                break;
                        }
                        case Game.RIGHT: {
                                fid = 14;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapx -= 15;
                                }
                                break;
                        }
						}
                        break;
                }
                }
            } else if (resType == 3) {
                // Same scheme as resType 2, with this type's own frame numbers.
                switch (actionID) {
                case Sprite.ACT_WALK: {
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {1, 2};
                                fid = f_down[currentStep] - 1;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {3, 4};
                                fid = f_left[currentStep] - 1;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {5, 6};
                                fid = f_up[currentStep] - 1;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {16, 17};
                                fid = f_right[currentStep] - 1;
                                break;
                        }
						}
                        break;
				}
                case Sprite.ACT_CHOP: {
                        switch (currentDir) {
                        case Game.DOWN: {
                                byte f_down[] = {9, 10};
                                fid = f_down[currentStep] - 1;
                                break;
                        }
                        case Game.LEFT: {
                                byte f_left[] = {7, 8};
                                fid = f_left[currentStep] - 1;
                                break;
                        }
                        case Game.UP: {
                                byte f_up[] = {11, 12};
                                fid = f_up[currentStep] - 1;
                                break;
                        }
                        case Game.RIGHT: {
                                byte f_right[] = {19, 20};
                                fid = f_right[currentStep] - 1;
                                break;
                        }
						}
                        break;
				}
                case Sprite.ACT_DEAD: {
                        switch (currentDir) {
                        case Game.DOWN: {
                                fid = 13;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapy -= 15;
                                }
                                break;
                        }
                        case Game.LEFT: {
                                fid = 12;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapx += 15;
                                }
                                break;
                        }
                        case Game.UP: {
                                fid = 14;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapy += 15;
                                }
                                break;
                        }
                        case Game.RIGHT: {
                                fid = 17;
                                if (bDeadMove && X.game.spriteCanMove(this)) {
                                    mapx -= 15;
                                }
                                break;
                        }
						}
                        break;
				}
                }
            }

            // shadow under the feet
            g.setColor(0x00000000);
            // The ellipse sits 6 px below the foot box and 3 px shorter, so footHeight 12 gives a
            // 9-px-high shadow.
            g.fillArc(mapx + mapX + footX, mapy + mapY + footY + 6, footWidth, footHeight - 3, 0, 360);
            // enemy health bar
            if (resType == 2 || resType == 3) {
                g.setColor(0x00ff0000);
                // The bar is 20 px at full hp and centred over the body: width 30 gives x = mx +
                // 5, and hp 30 of 120 fills 30 * 20 / 120 = 5 px.
                g.fillRect(mx - (20 - width) / 2, my - 3, hp * 20 / maxHp, 3);
                g.setColor(0x00000000);
                g.drawRect(mx - (20 - width) / 2 - 1, my - 4, 21, 4);
            }

            // Placeholders of 25 zeros; the branches below replace them with references to the
            // static table set for this resType and resourceID.
            short tempx[] = new short[25];
            short tempy[] = new short[25];
            short tempw[] = new short[25];
            short temph[] = new short[25];
            short tempoffx[] = new short[25];
            short tempoffy[] = new short[25];

		if(resType==1){
			tempx=rx;
			tempy=ry;
			tempw=rw;
			temph=rh;
			tempoffx=roffx;
			tempoffy=roffy;
        }
			if(resType==2){
			tempx=e1x;
			tempy=e1y;
			tempw=e1w;
			temph=e1h;
			tempoffx=e1offx;
			tempoffy=e1offy;
        }
			if(resType==3){
			if(resourceID==2){
				tempx=e2x;
				tempy=e2y;
				tempw=e2w;
				temph=e2h;
				tempoffx=e2offx;
				tempoffy=e2offy;
			}
								if(resourceID==3){
				tempx=e3x;
				tempy=e3y;
				tempw=e3w;
				temph=e3h;
				tempoffx=e3offx;
				tempoffy=e3offy;
			}
								if(resourceID==4){
				tempx=eb1x;
				tempy=eb1y;
				tempw=eb1w;
				temph=eb1h;
				tempoffx=eb1offx;
				tempoffy=eb1offy;
        }
								if(resourceID==5){
				tempx=eb2x;
				tempy=eb2y;
				tempw=eb2w;
				temph=eb2h;
				tempoffx=eb2offx;
				tempoffy=eb2offy;
        }
								if(resourceID==15){
				tempx=eb3x;
				tempy=eb3y;
				tempw=eb3w;
				temph=eb3h;
				tempoffx=eb3offx;
				tempoffy=eb3offy;
        }

        }
            // The body is drawn from region fid of frame, shifted by the table offset, the death
            // lift deadOffY and the leap lift iLeapOffy.
            Game.drawImage(g, frame, mapx + mapX + tempoffx[fid], mapy + mapY + tempoffy[fid] + deadOffY + iLeapOffy, tempx[fid], tempy[fid], tempw[fid], temph[fid]);
            // facing right: effects are drawn mirrored
            if(is180){
                // Effect regions are copied into a fresh mutable image and passed to
                // Game.drawHorizontalImage; this first image is replaced before it is drawn.
                Image i=Image.createImage(tempw[fid],temph[fid]);
                Graphics ig = i.getGraphics();
                if (actID == Sprite.ACT_POWER || actID == Sprite.ACT_AMASS) {
                    // Glare cycles three 29-px-wide frames by drawTime % 3, so drawTime 7 gives
                    // source x 29.
                    Game.drawImage(g, Game.glareImg, mapx + mapX - 3, mapy + mapY - 10 + iLeapOffy, 29 * (int) (drawTime % 3), 0, 29, 48);
                }
                // Mirrored lights ignore loffx and start at the sprite's x, except lid 1, which
                // starts 16 px to the left.
                lox = mapx + mapX ;
                loy = mapy + mapY + loffy[lid];

                if (lid == 1) {
                    lox = mapx + mapX - 16;
                }

                // The slash light shows only on odd drawTime frames after the first step, so it
                // flickers; the power light uses the even frames.
                if (isShowLight && currentStep >= 1 && drawTime % 2 == 1) {
                    i = Image.createImage(lw[lid], lh[lid]);
                    ig = i.getGraphics();
                    Game.drawImage(ig, Game.ltImg, 0, 0, lx[lid], ly[lid], lw[lid], lh[lid]);
                    Game.drawHorizontalImage(g, i, lox, loy);

                    for (int k = 0; k <= 4; k++) {
                        // Hit points are mirrored inside the light width: lid 1 with lw 56 and lcx
                        // 5 gives mapx - 16 + 51 = mapx + 35.
                        cx[k] = mapx + (lw[lid] - lcx[lid][k]);
                        if (lid == 1) {
                            cx[k] = mapx - 16 + (lw[lid] - lcx[lid][k]);
                        }
                        cy[k] = mapy + loffy[lid] + lcy[lid][k];
                    }
                }

                // In the mirrored path the power light reuses the slash-light origin, 13 px
                // further left, and does not update hit points.
                if (actID == Sprite.ACT_POWER && currentStep >= 1 && drawTime % 2 == 0) {
                    i = Image.createImage(pw[lid], ph[lid]);
                    ig = i.getGraphics();
                    Game.drawImage(ig, Game.powerLightImg, 0, 0, px[lid], py[lid], pw[lid], ph[lid]);
                    Game.drawHorizontalImage(g, i, lox - 13, loy);
                }
            } else {
                if (actID == Sprite.ACT_POWER || actID == Sprite.ACT_AMASS) {
                    Game.drawImage(g, Game.glareImg, mapx + mapX - 3, mapy + mapY - 10 + iLeapOffy, 29 * (int) (drawTime % 3), 0, 29, 48);
                }

                // Unmirrored lights are placed by loffx and loffy for the current lid.
                lox = mapx + mapX + loffx[lid];
                loy = mapy + mapY + loffy[lid];

                if (isShowLight && currentStep >= 1 && drawTime % 2 == 1) {
                    Game.drawImage(g, Game.ltImg, lox, loy, lx[lid], ly[lid], lw[lid], lh[lid]);
                    for (int k = 0; k <= 4; k++) {
                        // Hit points are stored in map coordinates without mapX, so lid 11 with
                        // loffx -9 and lcx 2 gives mapx - 7.
                        cx[k] = mapx + loffx[lid] + lcx[lid][k];
                        cy[k] = mapy + loffy[lid] + lcy[lid][k];
                    }
                }

                // Once the leap lands, the power light for lid 12 to 15 is drawn at poffx and
                // poffy and replaces the hit points.
                if (actID == Sprite.ACT_POWER && actionID == Sprite.ACT_LEAPCHOP && bLeapLight) {
                    Game.drawImage(g, Game.powerLightImg, mapx + mapX + poffx[lid], mapy + mapY + poffy[lid], px[lid], py[lid], pw[lid], ph[lid]);
                    for (int k = 0; k <= 4; k++) {
                        cx[k] = mapx + poffx[lid] + lcx[lid][k];
                        cy[k] = mapy + poffy[lid] + lcy[lid][k];
                    }
                }

                // Other power sub-actions flash the power light 2 px up and left of the slash
                // light on even frames, without updating hit points.
                if (actID == Sprite.ACT_POWER && actionID != Sprite.ACT_LEAPCHOP && currentStep >= 1 && drawTime % 2 == 0) {
                    Game.drawImage(g, Game.powerLightImg, mapx + mapX + loffx[lid] - 2, mapy + mapY + loffy[lid] - 2,
						        px[lid], py[lid], pw[lid], ph[lid]);
                }
            }

            // Raise stars appear after 300 units and f picks the 14-px row: actTimes 650 gives f =
            // 1, and f is capped at 2.
            if (actionID == Sprite.ACT_RAISE && actTimes >= 300) {
                int f = (actTimes - 300) / 300;
                if (f >= 3) {
                    f = 2;
                }
                Game.drawImage(g, Game.starImg, lox + sx[starWay][0], loy + sy[starWay][0], 0, f * 14, 14, 14);
                Game.drawImage(g, Game.starImg, lox + sx[starWay][1], loy + sy[starWay][1], 14, f * 14, 14, 14);
				Game.drawImage(g, Game.starImg, lox + sx[starWay][2], loy + sy[starWay][2], 28, f * 14, 14, 14);
            }

            if (resType == 3 && bShoot) {
                // The arrow is drawn at arrowX, arrowY plus the foot offset, 10 px up, and
                // advances only when Game.state is STATE_NORMAL, so it stays still in other
                // states.
                g.drawImage(Game.arrowImg[arrowDir - 1], arrowX + mapX + footX, arrowY + mapY + footY - 10, XCanvas.TOP_LEFT);

                if (Game.state == Game.STATE_NORMAL) {
                    moveArrow(arrowDir);
                }
            }

            // Leap chop shows step 0 for the first half of leapTimes, up to 400, and step 1 after;
            // other actions step to 1 and hold there until action() or move() resets it.
            if (actionID == Sprite.ACT_LEAPCHOP) {
                if (leapTimes <= actNeedTimes[Sprite.ACT_LEAPCHOP] / 2) {
                    currentStep = 0;
                } else {
                    currentStep = 1;
                }
            } else {
		currentStep++;
		if(currentStep>=2){
			currentStep=1;
				}
            }

            tmpX = mapx;
            tmpY = mapy;
        }
    }

    /**
     * Ends any action at once by returning to walk; because actID is walk, update() runs none of
     * the power or death end effects for the action cut off, and the next action() call is
     * accepted.
     */
    public void stopAction() {
        actTimes = 9999;
        actionID = Sprite.ACT_WALK;
        actID = Sprite.ACT_WALK;
    }

    /**
     * Moves the screen position x, y one step in way, 1 up, 2 right, 3 down or 4 left, if still
     * inside mx..mw and my..mh, then moves the map position the same way through move(). The limit
     * is checked before stepping, so y = my + 1 with a step of 4 ends at my - 3.
     */
    public void screenMove(int way, int mx, int my, int mw, int mh) {
        int ss = stepSize;

        // diagonal moves use half the vertical step
        if (oldWay > 4) {
            // stepSize 4 gives 2 px vertically, while horizontal moves keep the full 4.
            ss /= 2;
        }

        switch (way) {
		case 1:
			if(y>my){
				y-=ss;
				move(way);
			}
			break;
		case 2:
			if(x<mw){
				x+=stepSize;
				move(way);
			}
			break;
		case 3:
			if(y<mh){
				y+=ss;
				move(way);
			}
			break;
		case 4:
			if(x>mx){
				x-=stepSize;
				move(way);
			}
			break;

        }
    }

    /**
     * Steps the map position by one way code and, while walking, advances the two-frame walk cycle
     * on even drawTime, wrapping currentStep from 2 to 0. Vertical steps are halved when oldWay is
     * above 4; horizontal ones are not.
     */
    public void move(int way) {
        if (actID == ACT_WALK) {
            if (drawTime % 2 == 0) {
				currentStep++;
			}

            if (currentStep >= 2) {
				currentStep=0;
			}
        }

        int ss = stepSize;

        if (oldWay > 4) {
            ss /= 2;
        }

        switch (way) {
        case 1:
                mapy -= ss;
            break;
        case 2:
                mapx += stepSize;
            break;
        case 3:
                mapy += ss;
            break;
        case 4:
                mapx -= stepSize;
            break;
        }
    }

    /**
     * Tests a map point against the foot box with inclusive edges; hidden sprites never collide.
     * mapx 100, footX 10 and footWidth 20 accept x from 110 to 130.
     */
    public boolean collision(int x, int y) {
        if (show) {
            if (x >= mapx + footX
                    && y >= mapy + footY
                    && x <= mapx + footX + footWidth
                    && y <= mapy + footY + footHeight) {
				return true;
			}
        }

        return false;
    }

    /**
     * Tests whether a stroke from (x1, y1) to (x2, y2) reaches the body box mapx..mapx+width by
     * mapy..mapy+height. It hits if the start is inside, or if the two points lie across one box
     * edge with both within iAtkRng of the box along that edge.
     */
    public boolean collisionAll(int x1, int y1, int x2, int y2) {
        if (show) {
            // A box at 100, 50 sized 30 by 40 is hit by a stroke from (90, 60) to (105, 60)
            // through its left edge, because 90 < 100 < 105 and 60 lies between 40 and 100.
            int iAtkRng = 10;
            int tempMapx = mapx;
            int tempMapy = mapy;
            if (x1 >= mapx
                    && y1 >= mapy
                    && x1 <= mapx + width
                    && y1 <= mapy + height) {
				return true;
			}
			else if (x1 < tempMapx
                    && y1 > tempMapy - iAtkRng
                    && y1 < tempMapy + height + iAtkRng
                    && x2 > tempMapx
                    && y2 > tempMapy - iAtkRng
                    && y2 < tempMapy + height + iAtkRng) {
				return true;
			}
			else if (x1 > tempMapx + width
                    && y1 > tempMapy - iAtkRng
                    && y1 < tempMapy + height + iAtkRng
                    && x2 < tempMapx + width
                    && y2 > tempMapy - iAtkRng
                    && y2 < tempMapy + height + iAtkRng) {
				return true;
			}
			else if (y1 < tempMapy
                    && x1 > tempMapx - iAtkRng
                    && x1 < tempMapx + width + iAtkRng
                    && y2 > tempMapy
                    && x2 > tempMapx - iAtkRng
                    && x2 < tempMapx + width + iAtkRng) {
				return true;
			}
			else if (y1 > tempMapy + height
                    && x1 > tempMapx - iAtkRng
                    && x1 < tempMapx + width + iAtkRng
                    && y2 < tempMapy + height
                    && x2 > tempMapx - iAtkRng
                    && x2 < tempMapx + width + iAtkRng) {
				return true;
			}
        }

        return false;
    }

    /**
     * Point test against the whole body box with inclusive edges, where collision() uses only the
     * foot box.
     */
    public boolean collisionAll(int x, int y) {
        if (show) {
            if (x >= mapx
                    && y >= mapy
                    && x <= mapx + width
                    && y <= mapy + height) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets currentDir and the matching fight offset; both offsets are cleared first, so a way with
     * no case leaves currentDir as it was and both offsets at 0.
     */
    public void setDir(int way) {
        fightOffY = 0;
        fightOffX = 0;
        switch (way) {
        case Game.DOWN: {
                currentDir = Game.DOWN;

                if (type == Sprite.ROLE) {
                    fightOffY = 2;
                } else {
                    fightOffY = 4;
                }

                break;
        }
        case Game.LEFT: {
                currentDir = Game.LEFT;

                if (type == Sprite.ROLE) {
                    fightOffX = -2;
                } else {
                    fightOffX = -4;
                }

                break;
        }
        case Game.UP: {
                currentDir = Game.UP;

                if (type == Sprite.ROLE) {
                    fightOffY = -2;
                } else {
                    fightOffY = -4;
                }

                break;
        }
        case Game.RIGHT: {
                currentDir = Game.RIGHT;

                if (type == Sprite.ROLE) {
                    fightOffX = 2;
                } else {
                    fightOffX = 4;
                }

                break;
        }
        case Game.UP_LEFT: {
                currentDir = Game.UP_LEFT;
                fightOffX = -2;
                fightOffY = -2;
                break;
        }
        case Game.UP_RIGHT: {
                currentDir = Game.UP_RIGHT;
                fightOffX = 2;
                fightOffY = -2;
                break;
        }
        case Game.DOWN_LEFT: {
                currentDir = Game.DOWN_LEFT;
                fightOffX = -2;
                fightOffY = 2;
                break;
        }
        case Game.DOWN_RIGHT: {
                currentDir = Game.DOWN_RIGHT;
                fightOffX = 2;
                fightOffY = 2;
                break;
			}
        }
    }

    /**
     * Maps key way codes 1 to 4 onto UP, RIGHT, DOWN and LEFT and 5 to 8 onto the diagonals; only
     * diagonals also write ways, and codes outside 1 to 8 change nothing.
     */
    public void setKeyDir(int way) {
        switch (way) {
        case 1:
            setDir(Game.UP);
            break;
        case 2:
            setDir(Game.RIGHT);
            break;
        case 3:
            setDir(Game.DOWN);
            break;
        case 4:
            setDir(Game.LEFT);
            break;
        case 5:
            setDir(Game.DOWN_RIGHT);
            ways[0] = 1;
            ways[1] = 4;
            break;
        case 6:
            setDir(Game.DOWN_LEFT);
            ways[0] = 1;
            ways[1] = 2;
            break;
        case 7:
            setDir(Game.UP_RIGHT);
            ways[0] = 3;
            ways[1] = 4;
            break;
        case 8:
            setDir(Game.UP_LEFT);
            ways[0] = 3;
            ways[1] = 2;
            break;
        }
    }

    /**
     * Moves the arrow one step in a Game direction: arrowStep 6 on straight moves and 6 - 2 = 4 on
     * each axis for diagonals; an unknown direction leaves it in place.
     */
    public void moveArrow(int way) {
        // diagonal arrows move a shorter step on each axis
        int as = arrowStep - 2;

        switch (way) {
        case Game.DOWN:
            arrowY += arrowStep;
            break;
        case Game.LEFT:
            arrowX -= arrowStep;
            break;
        case Game.UP:
            arrowY -= arrowStep;
            break;
        case Game.RIGHT:
            arrowX += arrowStep;
            break;
        case Game.UP_LEFT:
            arrowX -= as;
            arrowY -= as;
            break;
        case Game.UP_RIGHT:
            arrowX += as;
            arrowY -= as;
            break;
        case Game.DOWN_LEFT:
            arrowX -= as;
            arrowY += as;
            break;
        case Game.DOWN_RIGHT:
            arrowX += as;
            arrowY += as;
            break;
		}
    }

}
