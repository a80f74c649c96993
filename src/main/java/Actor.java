/*
 * Holds one battle unit. The constructor reads its stats, hitbox and resource names from the
 * shared BattleCanvas.spriteData record for its kind and loads its sprite; everything after that
 * runs once per frame. updateState advances stateTicks by BattleCanvas.frameDelay and ends timed
 * states, while setState only switches once the current state's entry in stateDurations has
 * elapsed. updateState also runs the charge sequence of state 6, with its camera shake, and the
 * knockback and item drops of state 7. paint reads prevState, facing and animFrame to pick a cell
 * from the static frame tables, draws it with shadow, health bar, flashes and stars, and stores
 * the five collision points of the flash it drew in hitboxX/hitboxY. Movement and facing methods
 * change position between frames, and several methods write shared state on Game.battle and
 * BattleCanvas (cameraY, facing, fury, effects, gameMode).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 角色的状态与行为
public class Actor
{
	int kind;
	int spawnY;
	int lifeTime = 300;
	int health;
	int maxHealth;
	int levelTier = 0;
	int hitRadius = 50;
	int moveRange = 100;
	int speedLimit = 100;
	int spawnTimer;
	int spawnCount;
	int hitHeight = 70;
	int fireDelay;
	int unitCost;
	int frameCount;
	int fontCache;
	int dirty;
	int ticks;
	int team;
	int kindCode;
	int waitTicks;
	String soundPath;
	int offsetY;
	boolean visible;
	boolean active;
	/**
	 * Only read by setFacing: when it equals 1 the slot offsets for straight facings are 2 pixels,
	 * otherwise 4.
	 */
	int orientation;
	/**
	 * Set by showMessage and cleared by hideMessage, which paint calls once messageTimer passes
	 * messageDuration.
	 */
	private boolean messageActive;
	int messageDuration;
	int messageTimer;
	String[] messageLines;
	boolean canMove;
	boolean hasTarget;
	boolean canFire;
	boolean isDying;
	int hitStun;
	boolean showEffect;
	int effectX;
	int effectY;
	int effectFrame;
	int effectStep;
	/**
	 * Column of the 21-pixel-wide strip drawn for kind 12; setState sets it to 1 when kind 12
	 * enters state 7.
	 */
	int frame;
	int shotCount;
	/**
	 * Vertical offset added to the body and glare while charging; it moves in steps of 20 during
	 * the rise and fall and is zeroed whenever a state ends.
	 */
	int bobOffset;
	int chargeTicks;
	boolean isCharged;
	/**
	 * Net number of 10-pixel steps this actor has added to Game.battle.cameraY during the shake
	 * (positive means cameraY was raised); each unwind step moves the camera back 10 and moves
	 * this one count toward zero.
	 */
	int cashShift;
	/**
	 * Lets the spark of the charged phase be created once; nothing in this class sets it back to
	 * true.
	 */
	boolean canSpawnBullet;
	/**
	 * Latched by updateState on the update where state 1 of kinds 4, 5 or 15 rolls an alert, so
	 * that spark is added a single time.
	 */
	boolean isAlerted;
	public static final byte TYPE_SMALL = 1;
	public static final byte TYPE_LARGE = 101;
	public static final byte TYPE_BOSS = 102;
	int spriteWidth;
	int spriteHeight;
	int attackRange;
	int attackPower;
	int moveSpeed;
	public boolean isHostile;
	int actionType;
	/**
	 * Filled by setDirection for diagonal directions only, holding the two straight directions it
	 * is made of.
	 */
	byte[] directions;
	int terrainLevel;
	String spriteName;
	String secondaryName;
	String label;
	int targetY;
	int targetX;
	int posX;
	int posY;
	/**
	 * Index 0 or 1 into the two-entry frame pairs chosen in paint; paint and step both change it.
	 */
	int animFrame;
	byte facing;
	Image sprite;
	int idleTicks;
	int ageTicks;
	int hitOffsetX;
	int hitOffsetY;
	int hitW;
	int hitH;
	/**
	 * Counts paint calls; its parity drives blinking, flash and glare frames and the direction of
	 * the camera shake.
	 */
	long tickCount;
	int lastX;
	int lastY;
	int jumpOffset;
	int spinTicks;
	int shotDelay;
	int fireCooldown;
	int sleepTicks;
	byte slotOffsetX;
	byte slotOffsetY;
	/**
	 * Read cursor into BattleCanvas.spriteData; each read helper advances it by the bytes it
	 * consumed.
	 */
	int dataPos;
	/**
	 * Pack the sprite was found in, either BattleCanvas.mainPack or BattleCanvas.commonPack.
	 */
	ResourcePack sourceBank;
	/**
	 * Cell tables for actionType 1, indexed by spriteIndex (frame number minus one, 0 to 32):
	 * source rectangle in the sprite sheet plus the shift applied when drawing at posX/posY.
	 */
	public static final short[] idleOffsetX = new short[] { 0, 24, 48, 66,
			114, 135, 0, 29, 67, 100, 134, 0, 40, 73, 107, 0, 26, 60, 96, 125,
			0, 23, 56, 88, 122, 0, 33, 58, 96, 0, 29, 58, 96 };
	public static final short[] idleOffsetY = new short[] { 0, 0, 0, 0, 0, 0,
			43, 45, 41, 44, 44, 82, 81, 81, 82, 119, 120, 118, 121, 122, 156,
			158, 158, 158, 162, 195, 195, 195, 195, 228, 252, 227, 230 };
	public static final short[] idleWidth = new short[] { 24, 23, 18, 48, 21,
			20, 29, 38, 33, 32, 23, 40, 33, 34, 40, 26, 34, 35, 29, 26, 23, 32,
			32, 34, 36, 33, 25, 38, 62, 28, 27, 38, 61 };
	public static final short[] idleHeight = new short[] { 44, 44, 45, 39, 44,
			44, 39, 36, 37, 37, 38, 37, 35, 37, 39, 36, 38, 33, 35, 36, 38, 37,
			34, 37, 33, 33, 57, 32, 35, 36, 36, 32, 35 };
	public static final short[] idleShiftX = new short[] { 0, 0, 3, -24, 3, 4,
			3, 2, -9, -4, 3, -16, -10, -11, 0, -5, 1, 0, -5, 3, -2, -4, 1, 2,
			-11, 0, -1, 0, -24, -1, -3, -12, -11 };
	public static final short[] idleShiftY = new short[] { -7, -7, -9, -1, -8,
			-8, 2, 0, -1, 5, -3, 0, 1, -2, 1, 0, 0, 2, 1, -1, -2, 5, 1, -1, 3,
			2, -6, 4, -1, 3, -6, 3, -1 };
	/**
	 * Flash tables indexed by effectIndex: source rectangle in BattleCanvas.lightImage and the
	 * draw offset relative to the actor; entries 12 to 15 have zero size.
	 */
	public static final short[] bulletSrcX = new short[] { 0, 47, 103, 50, 0,
			51, 95, 0, 45, 92, 1, 82, 0, 0, 0, 0 };
	public static final short[] bulletSrcY = new short[] { 0, 0, 0, 19, 32, 38,
			29, 78, 90, 75, 129, 132, 0, 0, 0, 0 };
	public static final short[] bulletW = new short[] { 47, 56, 45, 45, 50, 42,
			52, 45, 38, 42, 44, 44, 0, 0, 0, 0 };
	public static final short[] bulletH = new short[] { 32, 19, 29, 19, 46, 52,
			46, 51, 52, 57, 29, 48, 0, 0, 0, 0 };
	public static final short[] shotOffsetX = new short[] { 0, -13, -15, 3,
			-15, -15, -25, -8, -16, -9, 10, -9, 0, 0, 0, 0 };
	public static final short[] shotOffsetY = new short[] { 0, 13, -6, 3, -22,
			-5, 4, -9, -15, -6, 10, 1, 0, 0, 0, 0 };
	/**
	 * Source rectangles in BattleCanvas.plateImage, indexed by effectIndex, drawn in state 6.
	 */
	public static final short[] effectSrcX = new short[] { 1, 0, 74, 4, 164, 0,
			50, 102, 59, 119, 11, 0, 171, 171, 171, 171 };
	public static final short[] effectSrcY = new short[] { 1, 0, 0, 4, 0, 29,
			90, 85, 31, 0, 11, 90, 50, 50, 50, 50 };
	public static final short[] effectW = new short[] { 1, 73, 45, 4, 62, 56,
			53, 46, 48, 44, 11, 49, 48, 48, 48, 48 };
	public static final short[] effectH = new short[] { 1, 28, 30, 4, 50, 59,
			50, 54, 52, 59, 11, 52, 98, 98, 98, 98 };
	/**
	 * Draw offsets of the plate when the charged phase is shown unmirrored; paint uses them only
	 * with the effectIndex set by sub-action 5 (12 to 15).
	 */
	public static final short[] hitOffsetXTable = new short[] { 0, 1, 2, 3, 4,
			5, 6, 7, 8, 9, 10, 11, -23, -10, -44, 25 };
	public static final short[] hitOffsetYTable = new short[] { 0, 1, 2, 3, 4,
			5, 6, 7, 8, 9, 10, 11, -92, -41, -49, -49 };
	/**
	 * Indexed by facing minus one when placing the spark of the charged phase.
	 */
	public static final short[] imageBaseX = new short[] { 14, -29, -6, 64 };
	public static final short[] imageBaseY = new short[] { 52, 36, -7, 36 };
	/**
	 * Cell tables for actionType 2, indexed by spriteIndex 0 to 15.
	 */
	public static final short[] frameOffsetX = new short[] { 0, 24, 50, 81, 0,
			26, 54, 85, 0, 26, 65, 89, 0, 31, 62, 62 };
	public static final short[] frameOffsetY = new short[] { 0, 0, 0, 0, 33,
			34, 34, 34, 65, 68, 67, 66, 97, 97, 97, 117 };
	public static final short[] frameWidthTable = new short[] { 25, 26, 31, 31,
			26, 26, 29, 28, 26, 38, 24, 25, 31, 31, 37, 29 };
	public static final short[] frameHeightTable = new short[] { 33, 33, 34,
			33, 32, 34, 33, 32, 32, 20, 30, 31, 34, 34, 20, 34 };
	public static final short[] frameShiftX = new short[] { -2, -2, -11, -11,
			2, 2, -9, 6, -8, -9, 0, 3, 4, 3, -3, 5 };
	public static final short[] frameShiftY = new short[] { 4, 4, 4, 4, 5, 4,
			3, 5, 5, 23, 21, 19, 4, 3, 23, 4 };
	/**
	 * Cell tables for actionType 3 with kindCode 2; the blade, wing, tail and crown sets below
	 * serve kindCodes 3, 4, 5 and 15 the same way, with 20 cells each.
	 */
	public static final short[] gunOffsetX = new short[] { 0, 18, 36, 59, 83,
			100, 36, 0, 0, 20, 100, 44, 68, 106, 0, 26, 50, 73, 50, 110 };
	public static final short[] gunOffsetY = new short[] { 0, 0, 0, 0, 0, 0, 0,
			35, 0, 33, 0, 36, 38, 33, 75, 68, 68, 68, 68, 68 };
	public static final short[] gunWidth = new short[] { 17, 17, 23, 24, 16,
			16, 23, 19, 17, 24, 16, 23, 38, 25, 25, 24, 23, 37, 23, 19 };
	public static final short[] gunHeight = new short[] { 33, 33, 33, 36, 33,
			32, 33, 36, 33, 33, 32, 32, 20, 31, 29, 36, 33, 20, 33, 36 };
	public static final short[] gunShiftX = new short[] { 5, 2, -3, -4, 4, 5,
			-3, 4, 5, 6, 5, -4, -6, -3, 3, 4, 4, -4, 4, 2 };
	public static final short[] gunShiftY = new short[] { 4, 4, 2, 2, 2, 5, 2,
			4, 4, 4, 5, 5, 21, 20, 20, 2, 2, 21, 2, 4 };
	public static final short[] bladeOffsetX = new short[] { 0, 20, 38, 57,
			82, 105, 0, 38, 32, 20, 45, 82, 59, 99, 0, 24, 43, 65, 95, 24 };
	public static final short[] bladeOffsetY = new short[] { 0, 0, 0, 0, 0, 0,
			36, 0, 35, 0, 35, 0, 35, 35, 76, 76, 77, 63, 82, 76 };
	public static final short[] bladeWidth = new short[] { 19, 17, 19, 25, 23,
			23, 31, 19, 12, 17, 13, 23, 39, 24, 24, 19, 22, 39, 31, 19 };
	public static final short[] bladeHeight = new short[] { 33, 36, 36, 31, 35,
			35, 35, 36, 39, 36, 41, 35, 19, 29, 32, 36, 31, 19, 35, 36 };
	public static final short[] bladeShiftX = new short[] { 0, 5, 2, 0, 2, 3,
			-9, 2, 6, 5, 7, 2, -6, 0, 1, 3, -1, -6, 2, 3 };
	public static final short[] bladeShiftY = new short[] { 3, 3, 2, 5, 2, 2,
			2, 2, 0, 3, -5, 2, 22, 20, 19, 1, 5, 22, 1, 1 };
	public static final short[] wingOffsetX = new short[] { 0, 26, 52, 76, 0,
			17, 52, 37, 26, 69, 17, 0, 28, 69, 0, 27, 56, 0, 56, 80 };
	public static final short[] wingOffsetY = new short[] { 0, 0, 0, 0, 37, 37,
			0, 36, 0, 37, 37, 78, 78, 74, 112, 112, 112, 149, 112, 127 };
	public static final short[] wingWidth = new short[] { 26, 26, 24, 29, 17,
			20, 24, 25, 26, 26, 20, 28, 40, 27, 27, 29, 24, 40, 24, 25 };
	public static final short[] wingHeight = new short[] { 34, 32, 36, 37, 33,
			35, 36, 42, 32, 36, 35, 34, 21, 31, 34, 37, 36, 21, 36, 43 };
	public static final short[] wingShiftX = new short[] { 4, 3, -2, -7, 4, 1,
			-2, -1, 3, 5, 1, -8, -7, -4, 2, 3, 3, -2, 3, 1 };
	public static final short[] wingShiftY = new short[] { 3, 5, -1, 0, 3, 1,
			-1, 2, 5, 2, 1, 3, 20, 18, 15, 1, -1, 19, -1, 2 };
	public static final short[] tailOffsetX = new short[] { 0, 35, 69, 105,
			40, 0, 69, 33, 0, 72, 40, 103, 73, 1, 35, 74, 110, 0, 74, 113 };
	public static final short[] tailOffsetY = new short[] { 0, 0, 0, 0, 115,
			38, 0, 38, 0, 38, 115, 38, 115, 77, 77, 77, 77, 115, 77, 114 };
	public static final short[] tailWidth = new short[] { 34, 33, 35, 35, 33,
			32, 35, 39, 34, 30, 33, 31, 40, 34, 38, 35, 35, 40, 35, 38 };
	public static final short[] tailHeight = new short[] { 36, 38, 37, 38, 37,
			38, 37, 39, 36, 35, 37, 38, 30, 38, 31, 35, 37, 30, 35, 39 };
	public static final short[] tailShiftX = new short[] { -1, 2, -11, -14, -9,
			-9, -11, -16, -1, -11, -9, 4, -5, 2, -14, 4, 0, -9, 4, 2 };
	public static final short[] tailShiftY = new short[] { 1, -1, 0, -1, 0, 0,
			0, 4, 1, 1, 0, -2, 14, 8, 17, 0, 0, 13, 0, 3 };
	public static final short[] crownOffsetX = new short[] { 0, 37, 74, 110, 0,
			38, 74, 76, 37, 115, 38, 0, 39, 78, 113, 0, 36, 72, 0, 113 };
	public static final short[] crownOffsetY = new short[] { 0, 0, 0, 0, 36,
			35, 0, 35, 0, 38, 35, 75, 80, 77, 84, 118, 110, 115, 118, 112 };
	public static final short[] crownWidth = new short[] { 37, 36, 36, 36, 37,
			37, 36, 39, 36, 37, 37, 39, 39, 36, 39, 36, 36, 39, 36, 39 };
	public static final short[] crownHeight = new short[] { 36, 36, 35, 38, 39,
			39, 35, 38, 36, 39, 39, 33, 28, 35, 28, 37, 35, 28, 37, 38 };
	public static final short[] crownShiftX = new short[] { 3, 0, -16, -14,
			-13, -13, -16, -17, 0, -14, -13, 5, -3, 1, -15, 2, 2, -5, 2, 2 };
	public static final short[] crownShiftY = new short[] { -1, -2, 1, 1, -1,
			-1, 1, 4, -2, 6, -1, 3, 18, 8, 17, 0, 0, 17, 0, 4 };
	/**
	 * Offsets of the three 14-pixel stars from the flash position, one row per sparkRow (0 to 3)
	 * chosen in paint.
	 */
	public static final byte[][] sparkOffsetX = new byte[][] {
			{ 5, 24, 33 }, { 28, 27, 18 }, { 21, 7, -2 }, { 3, 17, 27 } };
	public static final byte[][] sparkOffsetY = new byte[][] {
			{ 0, 3, 19 }, { 10, 27, 41 }, { 0, 8, 22 }, { 0, 8, 22 } };
	/**
	 * Five collision points per effectIndex, relative to the flash image; paint adds the actor and
	 * flash offsets and writes them to hitboxX/hitboxY.
	 */
	public static final short[][] collideX = new short[][] {
			{ 3, 11, 28, 46, 25 }, { 5, 1, 21, 52, 29 },
			{ 2, 9, 27, 44, 22 }, { 11, 0, 19, 44, 21 },
			{ 0, 10, 30, 50, 23 }, { 40, 4, 2, 31, 21 },
			{ 0, 10, 28, 52, 21 }, { 1, 19, 41, 35, 23 },
			{ 35, 5, 7, 11, 27 }, { 26, 41, 19, 0, 17 },
			{ 1, 14, 44, 33, 12 }, { 2, 8, 33, 44, 15 },
			{ 26, 0, 12, 35, 48 }, { 26, 0, 12, 35, 48 },
			{ 26, 0, 12, 35, 48 }, { 26, 0, 12, 35, 48 } };
	public static final short[][] collideY = new short[][] {
			{ 16, 8, 0, 6, 12 }, { 1, 11, 19, 8, 6 },
			{ 16, 6, 0, 11, 15 }, { 1, 10, 19, 16, 7 },
			{ 38, 8, 0, 7, 20 }, { 6, 9, 39, 52, 28 },
			{ 15, 37, 46, 36, 24 }, { 9, 0, 13, 48, 24 },
			{ 2, 15, 49, 39, 17 }, { 1, 25, 57, 42, 29 },
			{ 18, 2, 16, 10, 23 }, { 13, 28, 46, 38, 25 },
			{ 62, 80, 99, 99, 80 }, { 62, 80, 99, 99, 80 },
			{ 62, 80, 99, 99, 80 }, { 62, 80, 99, 99, 80 } };
	/**
	 * Current timed state, 0 to 7, indexing stateDurations.
	 */
	public byte state = 0;
	/**
	 * Sub-action paint draws; equal to state except in state 6, where updateState replaces it with
	 * the current phase of the combo.
	 */
	public byte prevState = 0;
	int stateTicks;
	/**
	 * How long each state lasts, in the units of BattleCanvas.frameDelay; entry 0 is 0 so an idle
	 * actor accepts any setState at once, while state 4 needs stateTicks to reach 9999999.
	 */
	int[] stateDurations = new int[] { 0, 400, 800, 800, 9999999, 800, 5000,
			1000 };
	int spareIndex = 0;
	int spriteIndex = 0;
	int effectIndex = 0;
	int layer;
	int delayTicks;
	int groupId;
	public static int totalSpawned;
	public static int totalKilled;
	/**
	 * World-space collision points of the last flash drawn; they keep their old values on frames
	 * that draw none.
	 */
	public int[] hitboxX = new int[5];
	public int[] hitboxY = new int[5];
	public static final byte DIR_NONE = 0;
	public static final byte DIR_UP = 1;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_LEFT = 3;
	public static final byte DIR_RIGHT = 4;
	public static final byte DIR_UP_LEFT = 5;
	public static final byte DIR_UP_RIGHT = 6;
	public static final byte DIR_DOWN_LEFT = 7;

	/**
	 * Lightweight copy that takes only position, hitbox, speed, facing and orientation from
	 * source; it reads no data record, so kindCode, actionType, sprite and names keep Java
	 * defaults.
	 */
	public Actor(Actor source)
	{
		this.canMove = true;
		this.hasTarget = false;
		this.canFire = true;
		this.isDying = false;
		this.hitStun = 0;
		this.showEffect = false;
		this.effectX = 0;
		this.effectY = 0;
		this.effectFrame = 0;
		this.effectStep = 6;
		this.frame = 0;
		this.shotCount = 0;
		this.bobOffset = 0;
		this.chargeTicks = 0;
		this.isCharged = false;
		this.cashShift = 0;
		this.canSpawnBullet = true;
		this.isAlerted = false;
		this.directions = new byte[2];
		this.jumpOffset = 0;
		this.spinTicks = 0;
		this.sleepTicks = 2000;
		this.orientation = source.orientation;
		this.posX = source.posX;
		this.posY = source.posY;
		this.hitOffsetX = source.hitOffsetX;
		this.hitOffsetY = source.hitOffsetY;
		this.hitW = source.hitW;
		this.hitH = source.hitH;
		this.moveSpeed = source.moveSpeed;
		this.facing = source.facing;
	}

	/**
	 * Builds an actor from the record of kindCode, reading fields in a fixed order; changing the
	 * order here shifts every later field.
	 */
	public Actor(int kindCode, int team, boolean cacheImage)
	{
		this.canMove = true;
		this.hasTarget = false;
		this.canFire = true;
		this.isDying = false;
		this.hitStun = 0;
		this.showEffect = false;
		this.effectX = 0;
		this.effectY = 0;
		this.effectFrame = 0;
		this.effectStep = 6;
		this.frame = 0;
		this.shotCount = 0;
		this.bobOffset = 0;
		this.chargeTicks = 0;
		this.isCharged = false;
		this.cashShift = 0;
		this.canSpawnBullet = true;
		this.isAlerted = false;
		this.directions = new byte[2];
		this.jumpOffset = 0;
		this.spinTicks = 0;
		this.sleepTicks = 2000;
		this.kindCode = kindCode;
		this.team = team;
		// Records are laid out back to back after a 2-byte header, BattleCanvas.recordStride bytes
		// each; kindCode 3 starts at 2 + 3 × stride.
		this.dataPos = 2 + kindCode * BattleCanvas.recordStride;
		// The first byte of the record is read and discarded to keep the cursor aligned.
		this.readByte();
		this.actionType = this.readByte();
		this.health = this.readUnsignedShort();
		this.maxHealth = this.readUnsignedShort();
		this.spawnTimer = this.readUnsignedShort();
		this.spawnCount = this.readUnsignedShort();
		// These single-byte fields are signed, so a stored byte above 127 arrives as a negative
		// value.
		this.spriteWidth = this.readByte();
		this.spriteHeight = this.readByte();
		this.attackRange = this.readByte();
		this.attackPower = this.readByte();
		this.moveSpeed = this.readByte();
		// Any byte other than 1 leaves isHostile at its default false.
		byte hostileFlag = this.readByte();
		if (hostileFlag == 1)
		{
			this.isHostile = true;
		}

		this.hitOffsetX = this.readByte();
		this.hitOffsetY = this.readByte();
		this.hitW = this.readByte();
		this.hitH = this.readByte();
		// The stored hitbox is moved up 4 pixels and made 2 pixels taller before any use;
		// containsPoint, the shadow and the drop tile all see the adjusted values.
		this.hitOffsetY -= 4;
		this.hitH += 2;
		this.spriteName = this.readName();
		this.secondaryName = this.readName();
		this.soundPath = this.readName();
		// The sprite is taken from mainPack when that pack exists and lists the name, otherwise
		// from commonPack.
		if (BattleCanvas.mainPack != null && BattleCanvas.mainPack.findEntry(this.spriteName) >= 0)
		{
			this.sourceBank = BattleCanvas.mainPack;
		}
		else
		{
			this.sourceBank = BattleCanvas.commonPack;
		}

		this.sprite = BattleCanvas.loadCachedImage(this.sourceBank, this.spriteName, cacheImage);
		// resetState puts the actor at 0,0 facing 1, so callers must position it afterwards.
		this.resetState();
	}

	/**
	 * Reads one signed byte and moves the cursor on; a record beyond the array end raises
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte readByte()
	{
		byte value = BattleCanvas.spriteData[this.dataPos];
		++this.dataPos;
		return value;
	}

	// 读取大端序的无符号16位整数
	private int readUnsignedShort()
	{
		// Masking each byte with 255 drops sign extension: bytes 0x01 and 0x2C give 256 + 44 =
		// 300.
		byte high = BattleCanvas.spriteData[this.dataPos];
		++this.dataPos;
		byte low = BattleCanvas.spriteData[this.dataPos];
		++this.dataPos;
		return (high & 255) << 8 | low & 255;
	}

	// 读取8字节定长名称，为空时返回null
	private String readName()
	{
		// The 8 bytes are decoded with the platform default encoding and trim also strips zero
		// padding; a stored "hero" plus padding becomes the path "/hero".
		String name = new String(BattleCanvas.spriteData, this.dataPos, 8);
		this.dataPos += 8;
		name = name.trim();
		return name.length() > 0 ? new StringBuffer().append("/").append(name)
				.toString() : null;
	}

	/**
	 * Clears target and position to 0, faces 1 and makes the actor active and visible; ageTicks
	 * and idleTicks restart at 200.
	 */
	public void resetState()
	{
		this.targetX = 0;
		this.targetY = 0;
		this.posY = 0;
		this.posX = 0;
		this.facing = 1;
		this.active = true;
		this.visible = true;
		this.ageTicks = 200;
		this.idleTicks = 200;
	}

	/**
	 * Zeroes sleepTicks, which updateState then counts up by frameDelay.
	 */
	public void resetTimer()
	{
		this.sleepTicks = 0;
	}

	/**
	 * Text is wrapped to two thirds of the screen width, so 160 pixels on a 240-wide screen;
	 * messageTimer is not reset here and keeps counting from its last value.
	 */
	public void showMessage(String text, int duration)
	{
		this.messageLines = BattleCanvas.wrapText(text,
				2 * MainCanvas.screenWidth / 3);
		this.messageDuration = duration;
		this.messageActive = true;
	}

	public boolean isMessageShowing()
	{
		return this.messageActive;
	}

	/**
	 * Besides hiding the text this sets the global BattleCanvas.gameMode to 3, so every expiring
	 * message changes the game mode.
	 */
	public void hideMessage()
	{
		this.messageActive = false;
		BattleCanvas battle = Game.battle;
		BattleCanvas.gameMode = 3;
	}

	/**
	 * Returns false and changes nothing until the current state has run its duration: from state 1
	 * (400) a call at stateTicks 350 is refused, one at 400 succeeds and restarts stateTicks,
	 * tickCount, animFrame and bobOffset.
	 */
	public boolean setState(byte newState)
	{
		if (this.stateTicks >= this.stateDurations[this.state])
		{
			this.state = newState;
			this.prevState = newState;
			this.stateTicks = 0;
			this.tickCount = 0L;
			this.animFrame = 0;
			this.bobOffset = 0;
			// A new combo in state 6 restarts the charge timer that updateState uses for phase 5.
			if (this.state == 6)
			{
				this.chargeTicks = 0;
			}

			// Entering state 7 lifts the sprite by 25 pixels, or 15 while the hero is in state 6;
			// updateState then moves jumpOffset back down or further up.
			if (this.state == 7)
			{
				BattleCanvas battle = Game.battle;
				if (BattleCanvas.hero.state == 6)
				{
					this.jumpOffset = -15;
				}
				else
				{
					this.jumpOffset = -25;
				}

				if (this.kindCode == 12)
				{
					this.frame = 1;
				}
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Called once per frame, before paint; both timers grow by frameDelay, and the first branch
	 * handles a state that has run out while the second animates the running one.
	 */
	public void updateState()
	{
		this.stateTicks += BattleCanvas.frameDelay;
		this.sleepTicks += BattleCanvas.frameDelay;
		// Team 0 triggers Game.battle.applyDamage on every update.
		if (this.team == 0)
		{
			Game.battle.applyDamage();
		}

		// Only one branch runs per call, so the state ends on the first update at or past its
		// duration and then falls to 0.
		if (this.stateTicks >= this.stateDurations[this.state])
		{
			// Ending state 6 resets the charge, but only one 10-pixel shake step is undone here
			// because the state becomes 0 on the same call.
			if (this.state == 6)
			{
				this.levelTier = 0;
				this.chargeTicks = 0;
				this.isCharged = false;
				this.bobOffset = 0;
				if (this.cashShift > 0)
				{
					Game.battle.cameraY -= 10;
					--this.cashShift;
				}
				else if (this.cashShift < 0)
				{
					Game.battle.cameraY += 10;
					++this.cashShift;
				}
			}

			if (this.state == 7)
			{
				// Animated actors (actionType not 0) and kind 12 are removed when their state 7
				// ends, run their soundPath script from mainPack and may leave a drop; other
				// actionType 0 actors just return to state 0.
				if (this.actionType != 0 || this.actionType == 0 && this.kindCode == 12)
				{
					Game.battle.removeSprite(this.team);
					if (this.soundPath != null)
					{
						BattleCanvas battle = Game.battle;
						battle.loadScript(BattleCanvas.mainPack, this.soundPath);
					}

					BattleCanvas battle = Game.battle;
					if (BattleCanvas.hero.state != 6 && this.kindCode != 12)
					{
						// Fury rises by 10 per defeat, except while the hero is in state 6 or for
						// kind 12.
						Game.battle.addFury(10);
					}

					// The drop tile is the one under the hitbox's left edge and 6 pixels below its
					// top: posX 100, hitOffsetX 8 and tileWidth 16 give column 6.
					int tileX = (this.posX + this.hitOffsetX) / Game.battle.tileWidth;
					int tileY = (this.posY + this.hitOffsetY + 6) / Game.battle.tileHeight;
					if (Game.battle.isWalkable(tileY * Game.battle.mapCols + tileX))
					{
						if (this.kindCode == 12)
						{
							// nextInt() % 10 ranges from -9 to 9, so "<= 4" holds about 75% of the
							// time, "<= 7" about 90% and "<= 9" always; kind 12 therefore always
							// spawns (8 about 75%, 6 about 22.5%, 7 about 2.5%), and other kinds
							// first need nextInt() % 3 == 0, about one time in three, then use the
							// same odds with 6 and 8 swapped.
							if (MainCanvas.random.nextInt() % 10 <= 4)
							{
								Game.battle.spawnSprite(8, 1, tileX, tileY, false);
							}
							else if (MainCanvas.random.nextInt() % 10 <= 7)
							{
								Game.battle.spawnSprite(6, 1, tileX, tileY, false);
							}
							else if (MainCanvas.random.nextInt() % 10 <= 9)
							{
								Game.battle.spawnSprite(7, 1, tileX, tileY, false);
							}
						}
						else if (MainCanvas.random.nextInt() % 3 == 0)
						{
							if (MainCanvas.random.nextInt() % 10 <= 4)
							{
								Game.battle.spawnSprite(6, 1, tileX, tileY, false);
							}
							else if (MainCanvas.random.nextInt() % 10 <= 7)
							{
								Game.battle.spawnSprite(8, 1, tileX, tileY, false);
							}
							else if (MainCanvas.random.nextInt() % 10 <= 9)
							{
								Game.battle.spawnSprite(7, 1, tileX, tileY, false);
							}
						}
					}
				}
			}

			this.prevState = 0;
			this.state = 0;
		}
		else
		{
			// State 6 is a timed combo whose sub-action changes every 800 units of stateTicks.
			if (this.state == 6)
			{
				// The phase list is picked from the hero's levelTier divided by 50; levelTier 120
				// gives 2 and the list with a phase 5 in slot 5, while tiers below 50 or from 200
				// up keep all zeros, so prevState stays 0.
				byte[] phases = new byte[10];
				BattleCanvas battle = Game.battle;
				if (BattleCanvas.hero.levelTier / 50 == 1)
				{
					phases = new byte[]{1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3};
				}
				else
				{
					battle = Game.battle;
					if (BattleCanvas.hero.levelTier / 50 == 2)
					{
						phases = new byte[]{1, 2, 3, 1, 2, 5, 3, 1, 2, 3};
					}
					else
					{
						battle = Game.battle;
						if (BattleCanvas.hero.levelTier / 50 == 3)
						{
							phases = new byte[]{1, 2, 5, 3, 1, 5, 3, 1, 2, 3};
						}
					}
				}

				// stateTicks 1700 selects slot 2; state 6 lasts 5000, so the slot never passes 6.
				this.prevState = phases[this.stateTicks / 800];
				// Phase 5 is timed with chargeTicks against stateDurations[5] (800), split at 266
				// and 533: rise, fall, then hold and shake.
				if (this.prevState == 5)
				{
					this.chargeTicks += BattleCanvas.frameDelay;
					// During the first third the body rises 20 pixels per update.
					if (this.chargeTicks < this.stateDurations[5] / 3)
					{
						this.bobOffset -= 20;
					}
					else if (this.chargeTicks >= this.stateDurations[5] / 3 && this.chargeTicks < this.stateDurations[5] * 2 / 3)
					{
						// In the second third it falls 20 per update and is marked charged as soon
						// as it is less than 20 above rest, snapping back to 0.
						this.bobOffset += 20;
						if (this.bobOffset > -20)
						{
							this.bobOffset = 0;
							this.isCharged = true;
						}
					}
					else if (this.chargeTicks >= this.stateDurations[5] * 2 / 3)
					{
						this.bobOffset = 0;
						this.isCharged = true;
						// The spark is placed from the current idle cell shift, bob and the
						// facing's base offset.
						if (this.canSpawnBullet)
						{
							this.canSpawnBullet = false;
							SparkEffect spark = new SparkEffect((byte)0, this, Game.battle, this.posX + idleShiftX[this.spriteIndex] + imageBaseX[this.facing - 1] - 7, this.posY + idleShiftY[this.spriteIndex] + this.bobOffset + imageBaseY[this.facing - 1] - 32);
							BattleCanvas.effects.addElement(spark);
						}

						// Alternating on tickCount parity moves the camera 10 pixels one way then
						// back, with cashShift tracking the net offset.
						if (this.tickCount % 2L == 0L)
						{
							Game.battle.cameraY += 10;
							++this.cashShift;
						}
						else
						{
							Game.battle.cameraY -= 10;
							--this.cashShift;
						}
					}
					else if (this.chargeTicks > this.stateDurations[5])
					{
						this.chargeTicks = 0;
						this.isCharged = false;
						if (this.cashShift > 0)
						{
							Game.battle.cameraY -= 10;
							--this.cashShift;
						}
						else if (this.cashShift < 0)
						{
							Game.battle.cameraY += 10;
							++this.cashShift;
						}
					}
				}
				else if (this.prevState != 5)
				{
					// Outside phase 5 the charge is dropped and the shake unwinds by one 10-pixel
					// step per update until cashShift reaches 0.
					this.chargeTicks = 0;
					this.isCharged = false;
					if (this.cashShift > 0)
					{
						Game.battle.cameraY -= 10;
						--this.cashShift;
					}
					else if (this.cashShift < 0)
					{
						Game.battle.cameraY += 10;
						++this.cashShift;
					}
				}
			}
			else
			{
				this.bobOffset = 0;
				// State 4 adds 1 fury on every update it lasts.
				if (this.state == 4)
				{
					Game.battle.addFury(1);
				}
				else if (this.state == 7)
				{
					// While the hero is in state 6 the actor keeps rising 5 per update; otherwise
					// it falls from -25 by 5 per update, and after 300 units jumpOffset is forced
					// to 0 and canFire cleared, which stops the knockback push in paint.
					BattleCanvas battle = Game.battle;
					if (BattleCanvas.hero.state == 6)
					{
						this.jumpOffset -= 5;
					}
					else if (this.stateTicks <= 300)
					{
						this.jumpOffset += 5;
					}
					else if (this.stateTicks > 300)
					{
						this.jumpOffset = 0;
						this.canFire = false;
					}
				}
			}

			// Kinds 4, 5 and 15 in state 1 roll about 65% per update to become alerted; the spark
			// at the sprite's centre is added once, on the rolling update.
			if (this.state == 1 && (this.kindCode == 4 || this.kindCode == 5 || this.kindCode == 15) && !this.isAlerted)
			{
				BattleCanvas battle = Game.battle;
				if (MainCanvas.random.nextInt() % 10 <= 2)
				{
					this.isAlerted = true;
				}

				if (this.isAlerted)
				{
					SparkEffect spark = new SparkEffect((byte)0, this, Game.battle, this.posX + this.spriteWidth / 2, this.posY + this.spriteHeight / 2);
					BattleCanvas.effects.addElement(spark);
				}
			}

		}
	}

	/**
	 * Does nothing unless a message is active, so messageLines is set whenever it is read here.
	 */
	public void drawMessage(Graphics g)
	{
		if (this.messageActive)
		{
			// The block starts 15 pixels per line above the actor while lines are spaced 14 apart;
			// three lines start 45 pixels up.
			int top = this.posY + Game.battle.cameraY - this.messageLines.length * 15;
			g.setColor(0);

			for (int line = 0; line < this.messageLines.length; ++line)
			{
				// Each line is centred on the screen and then moved by half of the actor centre's
				// offset from the screen centre, so text follows the actor at half its horizontal
				// distance.
				BattleCanvas.drawOutlinedString(g, this.messageLines[line], (MainCanvas.screenWidth - BattleCanvas.stringWidth(this.messageLines[line], MainCanvas.smallFont)) / 2 + (Game.battle.cameraX + this.posX + this.spriteWidth / 2 - MainCanvas.screenWidth / 2) / 2, top + line * 14, 0, 16776960);
			}
		}

	}

	/**
	 * Draws at world position plus originX/originY and advances frame counters; for animated
	 * actors it also sets spriteIndex, effectIndex and the facing on Game.battle, moves
	 * knocked-back actors and refreshes hitboxX/hitboxY.
	 */
	public void paint(Graphics g, int originX, int originY)
	{
		// The message timer counts draw calls in frameDelay units, so a message expires only while
		// the actor is being painted.
		if (this.messageActive)
		{
			this.messageTimer += BattleCanvas.frameDelay;
			if (this.messageTimer > this.messageDuration)
			{
				this.hideMessage();
				this.messageLines = null;
				this.messageTimer = 0;
			}
		}

		++this.tickCount;
		++this.idleTicks;
		++this.ageTicks;
		int barX = this.posX + originX;
		int barY = this.posY + originY;
		byte mirrored = 0;
		boolean attacking = false;
		int sparkRow = 0;
		// Static actors: kind 12 draws column frame of a 21 by 24 strip, others skip every third
		// tick to blink.
		if (this.actionType == 0)
		{
			if (this.kindCode == 12)
			{
				BattleCanvas.drawClipped(g, this.sprite, this.posX + originX, this.posY + originY, this.frame * 21, 0, 21, 24);
			}
			else if (this.tickCount % 3L != 0L)
			{
				BattleCanvas.drawImageIfPresent(g, this.sprite, this.posX + originX, this.posY + originY);
			}
		}
		else
		{
			byte[] frames;
			// Each case picks a two-cell pair for the sub-action and facing; the table stores
			// 1-based cell numbers, hence the minus one, and facing 4 is flagged mirrored.
			if (this.actionType == 1)
			{
				switch (this.prevState)
				{
					case 0:
					case 4:
					case 6:
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{1, 2};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 2:
								frames = new byte[]{13, 14};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 3:
								frames = new byte[]{5, 6};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 4:
								frames = new byte[]{24, 23};
								mirrored = 1;
								this.spriteIndex = frames[this.animFrame] - 1;
						}
						break;
					case 1:
						attacking = true;
						// The moveSpeed field itself is overwritten here; it ends at 4 after
						// sub-actions 1, 2 and 5 and is kept for later movement.
						moveSpeed = 2;
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{3, 15};
								this.spriteIndex = frames[this.animFrame] - 1;
								// Attacking also turns Game.battle to a mapped facing (1 to 3, 2
								// to 4, 3 to 1, 4 to 2) and selects the flash cell through
								// effectIndex.
								Game.battle.setFacing(3);
								this.effectIndex = 11;
								break;
							case 2:
								frames = new byte[]{14, 16};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(4);
								this.effectIndex = 1;
								break;
							case 3:
								frames = new byte[]{5, 12};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(1);
								this.effectIndex = 2;
								break;
							case 4:
								frames = new byte[]{23, 20};
								mirrored = 1;
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(2);
								this.effectIndex = 1;
						}

						moveSpeed = 4;
						break;
					case 2:
						attacking = true;
						moveSpeed = 6;
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{19, 3};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(3);
								this.effectIndex = 9;
								// sparkRow picks which star offsets paint uses if this sub-action
								// lasts past 300.
								sparkRow = 1;
								break;
							case 2:
								frames = new byte[]{10, 11};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(4);
								this.effectIndex = 8;
								sparkRow = 2;
								break;
							case 3:
								frames = new byte[]{7, 9};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(1);
								this.effectIndex = 7;
								sparkRow = 0;
								break;
							case 4:
								frames = new byte[]{22, 21};
								this.spriteIndex = frames[this.animFrame] - 1;
								mirrored = 1;
								Game.battle.setFacing(2);
								this.effectIndex = 8;
								sparkRow = 3;
						}

						moveSpeed = 4;
						break;
					case 3:
						attacking = true;
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{8, 4};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(3);
								this.effectIndex = 6;
								break;
							case 2:
								frames = new byte[]{16, 18};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(4);
								this.effectIndex = 5;
								break;
							case 3:
								frames = new byte[]{17, 12};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(1);
								this.effectIndex = 4;
								break;
							case 4:
								frames = new byte[]{20, 25};
								mirrored = 1;
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(2);
								this.effectIndex = 5;
						}
						break;
					case 5:
						moveSpeed = 1;
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{26, 27};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(3);
								this.effectIndex = 13;
								break;
							case 2:
								frames = new byte[]{28, 29};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(4);
								this.effectIndex = 14;
								break;
							case 3:
								frames = new byte[]{30, 31};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(1);
								this.effectIndex = 12;
								break;
							case 4:
								frames = new byte[]{32, 33};
								this.spriteIndex = frames[this.animFrame] - 1;
								Game.battle.setFacing(2);
								this.effectIndex = 15;
						}

						moveSpeed = 4;
				}
			}
			else if (this.actionType == 2)
			{
				switch (this.prevState)
				{
					case 0:
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{1, 2};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 2:
								frames = new byte[]{3, 4};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 3:
								frames = new byte[]{5, 6};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 4:
								frames = new byte[]{14, 13};
								this.spriteIndex = frames[this.animFrame] - 1;
						}
						break;
					case 1:
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{2, 8};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 2:
								frames = new byte[]{3, 7};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 3:
								frames = new byte[]{5, 9};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 4:
								frames = new byte[]{14, 16};
								this.spriteIndex = frames[this.animFrame] - 1;
						}
						break;
					// Knocked back: a fixed cell per facing, and while canFire is set and
					// Game.battle.collides reports a hit the actor is pushed 15 pixels per paint.
					case 7:
						switch (this.facing)
						{
							case 1:
								this.spriteIndex = 10;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posY -= 15;
								}
								break;
							case 2:
								this.spriteIndex = 9;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posX += 15;
								}
								break;
							case 3:
								this.spriteIndex = 11;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posY += 15;
								}
								break;
							case 4:
								this.spriteIndex = 14;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posX -= 15;
								}
						}
				}
			}
			else if (this.actionType == 3)
			{
				switch (this.prevState)
				{
					case 0:
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{1, 2};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 2:
								frames = new byte[]{3, 4};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 3:
								frames = new byte[]{5, 6};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 4:
								frames = new byte[]{16, 17};
								this.spriteIndex = frames[this.animFrame] - 1;
						}
						break;
					case 1:
						switch (this.facing)
						{
							case 1:
								frames = new byte[]{9, 10};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 2:
								frames = new byte[]{7, 8};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 3:
								frames = new byte[]{11, 12};
								this.spriteIndex = frames[this.animFrame] - 1;
								break;
							case 4:
								frames = new byte[]{19, 20};
								this.spriteIndex = frames[this.animFrame] - 1;
						}
						break;
					case 7:
						switch (this.facing)
						{
							case 1:
								this.spriteIndex = 13;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posY -= 15;
								}
								break;
							case 2:
								this.spriteIndex = 12;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posX += 15;
								}
								break;
							case 3:
								this.spriteIndex = 14;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posY += 15;
								}
								break;
							case 4:
								this.spriteIndex = 17;
								if (this.canFire && Game.battle.collides(this))
								{
									this.posX -= 15;
								}
						}
				}
			}

			// Black ellipse shadow under the hitbox, 6 pixels lower and 3 pixels shorter than it.
			g.setColor(0);
			g.fillArc(this.posX + originX + this.hitOffsetX, this.posY + originY + this.hitOffsetY + 6, this.hitW, this.hitH - 3, 0, 360);
			if (this.actionType == 2 || this.actionType == 3)
			{
				g.setColor(16711680);
				// Bar width is health × 20 / maxHealth, so 30 of 60 gives 10 pixels; maxHealth
				// must be non-zero for these action types.
				g.fillRect(barX - (20 - this.spriteWidth) / 2, barY - 3, this.health * 20 / this.maxHealth, 3);
				g.setColor(0);
				g.drawRect(barX - (20 - this.spriteWidth) / 2 - 1, barY - 4, 21, 4);
			}

			// The arrays of zeros are used when no table set matches actionType and kindCode,
			// which draws an empty region.
			short[] srcX = new short[25];
			short[] srcY = new short[25];
			short[] srcW = new short[25];
			short[] srcH = new short[25];
			short[] shiftX = new short[25];
			short[] shiftY = new short[25];
			if (this.actionType == 1)
			{
				srcX = idleOffsetX;
				srcY = idleOffsetY;
				srcW = idleWidth;
				srcH = idleHeight;
				shiftX = idleShiftX;
				shiftY = idleShiftY;
			}

			if (this.actionType == 2)
			{
				srcX = frameOffsetX;
				srcY = frameOffsetY;
				srcW = frameWidthTable;
				srcH = frameHeightTable;
				shiftX = frameShiftX;
				shiftY = frameShiftY;
			}

			if (this.actionType == 3)
			{
				if (this.kindCode == 2)
				{
					srcX = gunOffsetX;
					srcY = gunOffsetY;
					srcW = gunWidth;
					srcH = gunHeight;
					shiftX = gunShiftX;
					shiftY = gunShiftY;
				}

				if (this.kindCode == 3)
				{
					srcX = bladeOffsetX;
					srcY = bladeOffsetY;
					srcW = bladeWidth;
					srcH = bladeHeight;
					shiftX = bladeShiftX;
					shiftY = bladeShiftY;
				}

				if (this.kindCode == 4)
				{
					srcX = wingOffsetX;
					srcY = wingOffsetY;
					srcW = wingWidth;
					srcH = wingHeight;
					shiftX = wingShiftX;
					shiftY = wingShiftY;
				}

				if (this.kindCode == 5)
				{
					srcX = tailOffsetX;
					srcY = tailOffsetY;
					srcW = tailWidth;
					srcH = tailHeight;
					shiftX = tailShiftX;
					shiftY = tailShiftY;
				}

				if (this.kindCode == 15)
				{
					srcX = crownOffsetX;
					srcY = crownOffsetY;
					srcW = crownWidth;
					srcH = crownHeight;
					shiftX = crownShiftX;
					shiftY = crownShiftY;
				}
			}

			// Body cell, shifted by the table's offset plus jumpOffset and bobOffset.
			BattleCanvas.drawClipped(g, this.sprite, this.posX + originX + shiftX[this.spriteIndex], this.posY + originY + shiftY[this.spriteIndex] + this.jumpOffset + this.bobOffset, srcX[this.spriteIndex], srcY[this.spriteIndex], srcW[this.spriteIndex], srcH[this.spriteIndex]);
			int weaponX;
			int weaponY;
			if (mirrored != 0)
			{
				Image.createImage(srcW[this.spriteIndex], srcH[this.spriteIndex]).getGraphics();
				if (this.state == 6 || this.state == 4)
				{
					// In states 4 and 6 a glare is drawn from 29 by 48 cells, two cells here and
					// three in the unmirrored branch.
					BattleCanvas.drawClipped(g, BattleCanvas.glareImage, this.posX + originX - 3, this.posY + originY - 10 + this.bobOffset, (int)(this.tickCount % 2L) * 29, 0, 29, 48);
				}

				weaponX = this.posX + originX;
				weaponY = this.posY + originY + shotOffsetY[this.effectIndex];
				if (this.effectIndex == 1)
				{
					weaponX = this.posX + originX - 16;
				}

				Image buffer;
				// Flashes appear on odd ticks after the first frame of an attack; the mirrored
				// flash is copied to a buffer and drawn flipped.
				if (attacking && this.animFrame >= 1 && this.tickCount % 2L == 1L)
				{
					buffer = Image.createImage(bulletW[this.effectIndex], bulletH[this.effectIndex]);
					BattleCanvas.drawClipped(buffer.getGraphics(), BattleCanvas.lightImage, 0, 0, bulletSrcX[this.effectIndex], bulletSrcY[this.effectIndex], bulletW[this.effectIndex], bulletH[this.effectIndex]);
					BattleCanvas.flipImageHorizontal(g, buffer, weaponX, weaponY);
					for (int n = 0; n <= 4; ++n)
					{
						// Collision points are mirrored across the flash width: effectIndex 1 is
						// 56 wide with first point x 5, so posX + 51, then 16 less for effectIndex
						// 1, giving posX + 35.
						this.hitboxX[n] = this.posX + (bulletW[this.effectIndex] - collideX[this.effectIndex][n]);
						if (this.effectIndex == 1)
						{
							this.hitboxX[n] = this.posX - 16 + (bulletW[this.effectIndex] - collideX[this.effectIndex][n]);
						}

						this.hitboxY[n] = this.posY + shotOffsetY[this.effectIndex] + collideY[this.effectIndex][n];
					}
				}

				// In state 6 the plate appears on even ticks, alternating with the flash.
				if (this.state == 6 && this.animFrame >= 1 && this.tickCount % 2L == 0L)
				{
					buffer = Image.createImage(effectW[this.effectIndex], effectH[this.effectIndex]);
					BattleCanvas.drawClipped(buffer.getGraphics(), BattleCanvas.plateImage, 0, 0, effectSrcX[this.effectIndex], effectSrcY[this.effectIndex], effectW[this.effectIndex], effectH[this.effectIndex]);
					BattleCanvas.flipImageHorizontal(g, buffer, weaponX - 13, weaponY);
				}
			}
			else
			{
				if (this.state == 6 || this.state == 4)
				{
					BattleCanvas.drawClipped(g, BattleCanvas.glareImage, this.posX + originX - 3, this.posY + originY - 10 + this.bobOffset, (int)(this.tickCount % 3L) * 29, 0, 29, 48);
				}

				weaponX = this.posX + originX + shotOffsetX[this.effectIndex];
				weaponY = this.posY + originY + shotOffsetY[this.effectIndex];
				// Unmirrored flash at the table offset, with collision points added directly to
				// the same offset.
				if (attacking && this.animFrame >= 1 && this.tickCount % 2L == 1L)
				{
					BattleCanvas.drawClipped(g, BattleCanvas.lightImage, weaponX, weaponY, bulletSrcX[this.effectIndex], bulletSrcY[this.effectIndex], bulletW[this.effectIndex], bulletH[this.effectIndex]);
					for (int n = 0; n <= 4; ++n)
					{
						this.hitboxX[n] = this.posX + shotOffsetX[this.effectIndex] + collideX[this.effectIndex][n];
						this.hitboxY[n] = this.posY + shotOffsetY[this.effectIndex] + collideY[this.effectIndex][n];
					}
				}

				// Once phase 5 is charged the plate is drawn every frame at its own offsets and
				// replaces the collision points.
				if (this.state == 6 && this.prevState == 5 && this.isCharged)
				{
					BattleCanvas.drawClipped(g, BattleCanvas.plateImage, this.posX + originX + hitOffsetXTable[this.effectIndex], this.posY + originY + hitOffsetYTable[this.effectIndex], effectSrcX[this.effectIndex], effectSrcY[this.effectIndex], effectW[this.effectIndex], effectH[this.effectIndex]);
					for (int n = 0; n <= 4; ++n)
					{
						this.hitboxX[n] = this.posX + hitOffsetXTable[this.effectIndex] + collideX[this.effectIndex][n];
						this.hitboxY[n] = this.posY + hitOffsetYTable[this.effectIndex] + collideY[this.effectIndex][n];
					}
				}

				if (this.state == 6 && this.prevState != 5 && this.animFrame >= 1 && this.tickCount % 2L == 0L)
				{
					BattleCanvas.drawClipped(g, BattleCanvas.plateImage, this.posX + originX + shotOffsetX[this.effectIndex] - 2, this.posY + originY + shotOffsetY[this.effectIndex] - 2, effectSrcX[this.effectIndex], effectSrcY[this.effectIndex], effectW[this.effectIndex], effectH[this.effectIndex]);
				}
			}

			// Sub-action 2 lasting past 300 shows three stars from a row that advances every 300
			// and stops at row 2: stateTicks 950 gives (950 − 300) / 300 = 2.
			if (this.prevState == 2 && this.stateTicks >= 300)
			{
				int starRow = (this.stateTicks - 300) / 300;
				if (starRow >= 3)
				{
					starRow = 2;
				}

				BattleCanvas.drawClipped(g, BattleCanvas.starImage, weaponX + sparkOffsetX[sparkRow][0], weaponY + sparkOffsetY[sparkRow][0], 0, starRow * 14, 14, 14);
				BattleCanvas.drawClipped(g, BattleCanvas.starImage, weaponX + sparkOffsetX[sparkRow][1], weaponY + sparkOffsetY[sparkRow][1], 14, starRow * 14, 14, 14);
				BattleCanvas.drawClipped(g, BattleCanvas.starImage, weaponX + sparkOffsetX[sparkRow][2], weaponY + sparkOffsetY[sparkRow][2], 28, starRow * 14, 14, 14);
			}

			if (this.actionType == 3 && this.showEffect)
			{
				// effectFrame is 1-based here; 20 is the Graphics TOP | LEFT anchor.
				g.drawImage(BattleCanvas.effectImages[this.effectFrame - 1], this.effectX + originX + this.hitOffsetX, this.effectY + originY + this.hitOffsetY - 10, 20);
				if (BattleCanvas.state == 11)
				{
					// While BattleCanvas.state is 11 the overlay drifts each paint, with
					// effectFrame used as the direction for shiftPosition.
					this.shiftPosition(this.effectFrame);
				}
			}

			// In phase 5 the cell follows the charge: cell 0 up to 400 chargeTicks, then 1;
			// otherwise animFrame is bumped and held at 1, so frame 0 shows only on the first
			// paint after a reset unless step sets it back.
			if (this.prevState == 5)
			{
				if (this.chargeTicks <= this.stateDurations[5] / 2)
				{
					this.animFrame = 0;
				}
				else
				{
					this.animFrame = 1;
				}
			}
			else if (++this.animFrame >= 2)
			{
				this.animFrame = 1;
			}

			// The position after any knockback push is kept as the last drawn position.
			this.lastX = this.posX;
			this.lastY = this.posY;
		}
	}

	/**
	 * Forces state 0 at once and sets stateTicks high so a following setState is accepted.
	 */
	public void resetAnimation()
	{
		this.stateTicks = 9999;
		this.prevState = 0;
		this.state = 0;
	}

	/**
	 * Moves the target point one step if it is still inside the given bounds and then steps the
	 * actor the same way.
	 */
	public void moveToward(int direction, int minY, int minX, int maxY, int maxX)
	{
		// Rough terrain (terrainLevel above 4) halves the speed with integer division: moveSpeed 5
		// becomes 2; directions 2 and 4 use the full moveSpeed.
		int speed = this.moveSpeed;
		if (this.terrainLevel > 4)
		{
			speed /= 2;
		}

		switch (direction)
		{
			case 1:
				if (this.targetX > minX)
				{
					this.targetX -= speed;
					this.step(direction);
				}
				break;
			case 2:
				if (this.targetY < maxY)
				{
					this.targetY += this.moveSpeed;
					this.step(direction);
				}
				break;
			case 3:
				if (this.targetX < maxX)
				{
					this.targetX += speed;
					this.step(direction);
				}
				break;
			case 4:
				if (this.targetY > minY)
				{
					this.targetY -= this.moveSpeed;
					this.step(direction);
				}
		}

	}

	/**
	 * In state 0 the walk cell toggles between 0 and 1 on every even tick.
	 */
	public void step(int direction)
	{
		if (this.state == 0)
		{
			if (this.tickCount % 2L == 0L)
			{
				++this.animFrame;
			}

			if (this.animFrame >= 2)
			{
				this.animFrame = 0;
			}
		}

		// Only the vertical moves of directions 1 and 3 use the halved speed; horizontal moves
		// always use moveSpeed.
		int speed = this.moveSpeed;
		if (this.terrainLevel > 4)
		{
			speed /= 2;
		}

		switch (direction)
		{
			case 1:
				this.posY -= speed;
				break;
			case 2:
				this.posX += this.moveSpeed;
				break;
			case 3:
				this.posY += speed;
				break;
			case 4:
				this.posX -= this.moveSpeed;
		}

	}

	/**
	 * Inclusive test against the adjusted hitbox; an inactive actor never contains a point.
	 */
	public boolean containsPoint(int x, int y)
	{
		return this.active && x >= this.posX + this.hitOffsetX && y >= this.posY + this.hitOffsetY && x <= this.posX + this.hitOffsetX + this.hitW && y <= this.posY + this.hitOffsetY + this.hitH;
	}

	/**
	 * Same inclusive test against the full sprite rectangle from posX/posY.
	 */
	public boolean containsRect(int x, int y)
	{
		return this.active && x >= this.posX && y >= this.posY && x <= this.posX + this.spriteWidth && y <= this.posY + this.spriteHeight;
	}

	public void setFacing(int direction)
	{
		// Slot offsets are cleared first, so an unknown direction leaves facing as it was but the
		// offsets at 0.
		this.slotOffsetY = 0;
		this.slotOffsetX = 0;
		switch (direction)
		{
			case 1:
				this.facing = 1;
				if (this.orientation == 1)
				{
					this.slotOffsetY = 2;
				}
				else
				{
					this.slotOffsetY = 4;
				}
				break;
			case 2:
				this.facing = 2;
				if (this.orientation == 1)
				{
					this.slotOffsetX = -2;
				}
				else
				{
					this.slotOffsetX = -4;
				}
				break;
			case 3:
				this.facing = 3;
				if (this.orientation == 1)
				{
					this.slotOffsetY = -2;
				}
				else
				{
					this.slotOffsetY = -4;
				}
				break;
			case 4:
				this.facing = 4;
				if (this.orientation == 1)
				{
					this.slotOffsetX = 2;
				}
				else
				{
					this.slotOffsetX = 4;
				}
				break;
			case 5:
				this.facing = 5;
				this.slotOffsetX = -2;
				this.slotOffsetY = -2;
				break;
			case 6:
				this.facing = 6;
				this.slotOffsetX = 2;
				this.slotOffsetY = -2;
				break;
			case 7:
				this.facing = 7;
				this.slotOffsetX = -2;
				this.slotOffsetY = 2;
				break;
			case 8:
				this.facing = 8;
				this.slotOffsetX = 2;
				this.slotOffsetY = 2;
				break;
			default:
				return;
		}

	}

	/**
	 * Maps a direction to a facing (1 to 3, 2 to 4, 3 to 1, 4 to 2, 5 to 8, 6 to 7, 7 to 6, 8 to
	 * 5); diagonals also store their two straight components in directions.
	 */
	public void setDirection(int direction)
	{
		switch (direction)
		{
			case 1:
				this.setFacing(3);
				break;
			case 2:
				this.setFacing(4);
				break;
			case 3:
				this.setFacing(1);
				break;
			case 4:
				this.setFacing(2);
				break;
			case 5:
				this.setFacing(8);
				this.directions[0] = 1;
				this.directions[1] = 4;
				break;
			case 6:
				this.setFacing(7);
				this.directions[0] = 1;
				this.directions[1] = 2;
				break;
			case 7:
				this.setFacing(6);
				this.directions[0] = 3;
				this.directions[1] = 4;
				break;
			case 8:
				this.setFacing(5);
				this.directions[0] = 3;
				this.directions[1] = 2;
				break;
			default:
				return;
		}

	}

	/**
	 * Moves the effect overlay, not the actor; cardinal moves use effectStep (6 unless changed).
	 */
	public void shiftPosition(int direction)
	{
		// Diagonal moves go effectStep − 2 along each axis, 4 pixels with the default, so a
		// diagonal moves about as far as a straight step.
		int diagonalStep = this.effectStep - 2;
		switch (direction)
		{
			case 1:
				this.effectY += this.effectStep;
				break;
			case 2:
				this.effectX -= this.effectStep;
				break;
			case 3:
				this.effectY -= this.effectStep;
				break;
			case 4:
				this.effectX += this.effectStep;
				break;
			case 5:
				this.effectX -= diagonalStep;
				this.effectY -= diagonalStep;
				break;
			case 6:
				this.effectX += diagonalStep;
				this.effectY -= diagonalStep;
				break;
			case 7:
				this.effectX -= diagonalStep;
				this.effectY += diagonalStep;
				break;
			case 8:
				this.effectX += diagonalStep;
				this.effectY += diagonalStep;
		}

	}
}
