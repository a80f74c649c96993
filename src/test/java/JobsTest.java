/*
 * Plays the game on a fresh emulated phone in each test: it presses keys, then reads the game's
 * fields, record stores and screen pixels through Phone to check what a player would see. The
 * tests cover menus, help and settings, new and continued games, walking, the minimap, attacks,
 * items, level-up, game over, the next level and pausing. The game loop runs on its own thread, so
 * any check that depends on it polls with waitFor instead of reading once. Screens are told apart
 * by the int in state: 101 the title, 104 the main menu, 14 a message, 18 the game menu, and 11
 * with scriptState 5 play.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One short test a job of the player, each from the start of the MIDlet X in the emulator.
 */
public class JobsTest {

  /**
   * Made anew for each test, so every test begins at the title.
   */
  Phone phone;

  @Before
  public void start() {
    phone = new Phone();
  }

  @After
  public void stop() {
    // paid is static, so a paid test would otherwise leave the next unpaid test paying.
    org.microemu.cldc.sms.Connection.paid = false;
    // Ends the game loop thread so it does not keep running beside the next test's game.
    phone.stop();
  }

  String message() {
    // The message screen's lines, joined without separators, so text wrapped over several lines
    // compares as one string.
    return String.join("", (String[]) Phone.get(phone.get("showMessageMenu"), "items"));
  }

  int hp(Object sprite) {
    return Phone.getInt(sprite, "hp");
  }

  @Test
  public void titleAndMainMenu() {
    assertNotNull(phone.get("mainImg"));
    // '1' leaves the title for the main menu.
    phone.press('1');
    assertEquals(104, phone.state());
    assertEquals("开始游戏", ((String[]) Phone.get(phone.get("menuList"), "items"))[0]);
    phone.press(Phone.DOWN);
    // DOWN moves the selection from the first item to the second.
    assertEquals(1, Phone.call(phone.get("menuList"), "getIndex"));
    // The right soft key goes back from the main menu to the title.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(101, phone.state());
  }

  @Test
  public void helpScreens() {
    phone.press('1');
    phone.press(Phone.DOWN);
    // The second main-menu item opens a submenu in state 41; its first and third items both show
    // state 102 and helpList, each with different text.
    phone.press(Phone.FIRE);
    assertEquals(41, phone.state());
    phone.press(Phone.FIRE);
    assertEquals(102, phone.state());
    assertTrue(String.join("", (String[]) Phone.get(phone.get("helpList"), "items")).contains("烽火连天"));
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(41, phone.state());
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(103, phone.state());
    assertTrue(String.join("", (String[]) Phone.get(phone.get("operationList"), "items")).contains("0键"));
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(41, phone.state());
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(102, phone.state());
    assertTrue(String.join("", (String[]) Phone.get(phone.get("helpList"), "items")).contains("版本号"));
    phone.press(Phone.RIGHT_SOFT);
    // Two steps back: from the help text to the submenu, then to the main menu.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(104, phone.state());
  }

  @Test
  public void settingsAreToggledAndKeptInSG1() {
    // SG1 before any setting changes; its fourth byte stays 0 all through this test.
    assertArrayEquals(new byte[] {1, 1, 1, 0}, Phone.record("SG1"));
    phone.press('1');
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(48, phone.state());
    // Each FIRE flips the selected setting and writes SG1 at once, while the screen stays in state
    // 48.
    phone.press(Phone.FIRE);
    assertArrayEquals(new byte[] {0, 1, 1, 0}, Phone.record("SG1"));
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertArrayEquals(new byte[] {0, 0, 0, 0}, Phone.record("SG1"));
    assertEquals(48, phone.state());
    // FIRE again on the third setting flips it back from 0 to 1.
    phone.press(Phone.FIRE);
    assertArrayEquals(new byte[] {0, 0, 1, 0}, Phone.record("SG1"));
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(104, phone.state());
  }

  @Test
  public void quit() {
    phone.press('1');
    // UP from the first item wraps to the last one, which ends the MIDlet.
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertTrue(phone.ended());
  }

  @Test
  public void newGameReachesPlayInSceneOne() {
    phone.newGame();
    assertEquals("/map1.png", phone.get("mapName"));
    // Scene one starts with 12 sprites and the role at hp 100.
    assertEquals(12, ((Vector) phone.get("vSprite")).size());
    assertEquals(100, phone.role("hp"));
    // Starting a new game already writes S1, before any save from the menu.
    assertNotNull(Phone.record("S1"));
  }

  @Test
  public void continueFromS1() {
    phone.newGame();
    phone.freezeEnemies();
    // Walking right for 300 ms changes mapx, so getting the same value back after continuing shows
    // that the load worked.
    phone.hold(Phone.RIGHT, 300);
    int mapx = phone.role("mapx");
    // Game menu, then UP wraps to its last item, and FIRE saves and returns to the title, as
    // inGameMenuAndSaveAndQuit shows too.
    phone.press(Phone.RIGHT_SOFT);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.waitFor("the title", () -> phone.state() == 101);
    // Main menu, its first item, then the second entry there continues from S1.
    phone.press('1');
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitForPlay();
    assertEquals(mapx, phone.role("mapx"));
    // Continuing also restores the pack the game reads from.
    assertEquals("/s1.pak", phone.get("loadGamePackName"));
  }

  @Test
  public void continueWithoutSaveSaysSo() {
    phone.press('1');
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    // With no S1, continuing shows a message in state 14.
    assertEquals(14, phone.state());
    assertEquals("没有保存数据！", message());
    // No key is pressed: the message closes by itself and leads to state 51.
    phone.waitFor("the start menu", () -> phone.state() == 51);
  }

  @Test
  public void walking() {
    phone.newGame();
    phone.freezeEnemies();
    int mapx = phone.role("mapx");
    int mapy = phone.role("mapy");
    // Holding RIGHT raises mapx and sets currentDir to 4.
    phone.hold(Phone.RIGHT, 300);
    assertTrue(phone.role("mapx") > mapx);
    assertEquals(4, phone.role("currentDir"));
    // '8' moves the role so that mapy grows, and currentDir becomes 1.
    phone.hold('8', 300);
    assertTrue(phone.role("mapy") > mapy);
    assertEquals(1, phone.role("currentDir"));
  }

  @Test
  public void minimapShowsTheRoleAmongTheCells() {
    phone.newGame();
    phone.freezeEnemies();
    // The pause gives the loop time to run with the role on cell (8,6) before '0' is pressed.
    phone.moveRoleTo(8, 6);
    Phone.sleep(300);
    // '0' toggles the minimap, and isShowSMap follows at once.
    phone.press('0');
    assertEquals(true, phone.get("isShowSMap"));
    // The map shows at 2 px a cell, centred, then 40 px right and 70 px up: the trigger cell (17,3)
    // is a yellow dot, the role's cell (8,6) a red square in a black outline, on one scale. The
    // loop draws it into its back buffer on its next frame, over whatever the scene shows there.
    int left = (176 - phone.getInt("width") * 2) / 2 + 40;
    // The screen is 176 px wide: for a map 20 cells wide, left = (176-40)/2+40 = 108.
    int top = (208 - phone.getInt("height") * 2) / 2 - 70;
    // Pixels are stored row by row, 176 to a row, so cell (cx,cy) starts at index (top+2cy)*176 +
    // left+2cx.
    int yellow = (top + 3 * 2) * 176 + left + 17 * 2;
    int outline = (top + 6 * 2) * 176 + left + 8 * 2;
    phone.waitFor("the minimap", () -> {
      int[] screen = phone.screen();
      // The mask drops alpha; the pixel one down and one right of the outline's corner lies inside
      // the red square.
      return (screen[yellow] & 0xffffff) == 0xffff00 && (screen[outline] & 0xffffff) == 0
          && (screen[outline + 176 + 1] & 0xffffff) == 0xff0000;
    });
    phone.press('0');
    assertEquals(false, phone.get("isShowSMap"));
  }

  @Test
  public void chop() {
    phone.newGame();
    // Enemy 7 is frozen 28 px right of the role, with the role turned towards it.
    Object enemy = phone.enemyAtRight(7);
    phone.press('5');
    // Its hp starts at 30, so any drop means a hit.
    phone.waitFor("a hit", () -> hp(enemy) < 30);
    assertEquals(1, phone.role("actionID"));
    Phone.sleep(500);
    // After the action, the loss is a whole number of 5-point hits: 30 to 20 passes, 30 to 22
    // would fail.
    assertEquals(0, (30 - hp(enemy)) % 5);
  }

  @Test
  public void raise() {
    phone.newGame();
    Object enemy = phone.enemyAtRight(7);
    // '3' attacks with actionID 2, and the enemy loses hp in steps of 8.
    phone.press('3');
    phone.waitFor("a hit", () -> hp(enemy) < 30);
    assertEquals(2, phone.role("actionID"));
    Phone.sleep(900);
    assertEquals(0, (30 - hp(enemy)) % 8);
  }

  @Test
  public void sweepOnTheFourthQuickPress() {
    phone.newGame();
    Object enemy = phone.enemyAtRight(7);
    // High hp keeps the enemy alive through every hit the loop deals.
    phone.set(enemy, "hp", 1000);
    // Presses '5' until the game's keyPresses reaches 2; the bound of 20 stops the loop if the
    // count never rises, and the asserts then fail.
    for (int i = 0; i < 20 && phone.getInt("keyPresses") < 2; i++) {
      phone.press('5');
    }
    int before = hp(enemy);
    phone.press('5');
    assertEquals(3, phone.role("actionID"));
    Phone.sleep(900);
    assertTrue(hp(enemy) < before);
    // The loss is measured from before the sweep, so it counts only the sweep's own 10-point hits.
    assertEquals(0, (before - hp(enemy)) % 10);
  }

  @Test
  public void chargeByHoldingFive() {
    phone.newGame();
    phone.freezeEnemies();
    int mp = phone.role("mp");
    // down without up holds the key: charging shows as actID 4 and raises mp, and releasing sets
    // actID back to 0.
    phone.down('5');
    phone.waitFor("charge", () -> phone.role("actID") == 4);
    Phone.sleep(400);
    phone.up('5');
    assertTrue(phone.role("mp") > mp);
    assertEquals(0, phone.role("actID"));
  }

  @Test
  public void specialAttack() {
    phone.newGame();
    Object enemy = phone.enemyAtRight(7);
    phone.set(enemy, "hp", 1000);
    // With the mp a new game has, '#' leaves play as it is; after '*' sets mp to 50, '#' opens
    // state 50.
    phone.press('#');
    assertEquals(11, phone.state());
    phone.press('*');
    assertEquals(50, phone.role("mp"));
    phone.press('#');
    assertEquals(50, phone.state());
    // The power attack runs in play: actID is 6 while state is back at 11.
    phone.waitFor("the power attack", () -> phone.role("actID") == 6);
    assertEquals(11, phone.state());
    phone.waitFor("a power hit", () -> hp(enemy) < 1000);
    // iDecHp holds the damage of the last hit, and the power hit deals at least 15.
    assertTrue(Phone.getInt(enemy, "iDecHp") >= 15);
    phone.waitFor("its end", () -> phone.role("actID") != 6);
    // The attack uses up all 50 mp.
    assertEquals(0, phone.role("mp"));
  }

  @Test
  public void enemyHurtsThePlayer() {
    phone.newGame();
    Object enemy = phone.enemyAtRight(6);
    // currentDir is a byte field, so the value must be a Byte: Field.set does not narrow an
    // Integer.
    phone.set(enemy, "currentDir", (byte) 2);
    // 'C6,true' lets enemy 6 move again, now facing the role beside it.
    phone.run("C6,true");
    phone.waitFor("a hit on the role", () -> phone.role("hp") < 100);
    // The role loses hp in steps of 5.
    assertEquals(0, (100 - phone.role("hp")) % 5);
  }

  /** Walks right into the next item, NPC 2, 3 or 4 on the role's row, until its script took it. */
  void takeItem(int npc) {
    phone.down(Phone.RIGHT);
    // phone.npc returns null once the item's script has removed it, and only then is RIGHT
    // released.
    phone.waitFor("item " + npc, () -> phone.npc(npc) == null);
    phone.up(Phone.RIGHT);
  }

  @Test
  public void itemsLightFireDropStonesAndShootArrows() {
    phone.newGame();
    phone.freezeEnemies();
    takeItem(2);
    // Taking item 2 starts the fire, which shows as bFired.
    phone.waitFor("fire", () -> (Boolean) phone.get("bFired"));
    // Two enemies, each in a fire of its own, each take that fire's 5 alone.
    int[] fireX = (int[]) phone.get("fireX");
    int[] fireY = (int[]) phone.get("fireY");
    // Clearing both arrays leaves only the two fires set below, at cells (10,8) and (13,8).
    java.util.Arrays.fill(fireX, 0);
    java.util.Arrays.fill(fireY, 0);
    fireX[0] = 10;
    fireX[1] = 13;
    fireY[0] = fireY[1] = 8;
    Object first = phone.npc(6);
    Object second = phone.npc(7);
    for (Object enemy : new Object[] {first, second}) {
      phone.set(enemy, "hp", 1000);
      // Positions are in pixels, 16 to a cell: cell (10,8) is at (160,128).
      phone.set(enemy, "mapy", 8 * 16);
    }
    phone.set(first, "mapx", 10 * 16);
    phone.set(second, "mapx", 13 * 16);
    phone.waitFor("both burn", () -> hp(first) < 1000 && hp(second) < 1000);
    // The pause lets more ticks burn before iDecHp is read.
    Phone.sleep(200);
    assertEquals(5, Phone.getInt(first, "iDecHp"));
    assertEquals(5, Phone.getInt(second, "iDecHp"));
    takeItem(3);
    phone.waitFor("stones", () -> (Boolean) phone.get("bStoneGeted"));
    // The stones bring mp to 50, and the arrows then bring it to 150.
    assertEquals(50, phone.role("mp"));
    takeItem(4);
    phone.waitFor("arrows", () -> (Boolean) phone.get("bArrowGeted"));
    assertEquals(150, phone.role("mp"));
  }

  @Test
  public void signShowsItsMessage() {
    phone.newGame();
    phone.freezeEnemies();
    phone.down(Phone.DOWN);
    // Holding DOWN walks the role to the sign, and the key is held until its message appears.
    phone.waitFor("the sign's message", () -> phone.state() == 14);
    phone.up(Phone.DOWN);
    assertEquals("先打败一个敌人吧！", message());
    // The sign's message closes by itself and play resumes.
    phone.waitForPlay();
  }

  @Test
  public void killingTheFirstEnemyLevelsUp() {
    phone.newGame();
    Object enemy = phone.enemyAtRight(6);
    // hp 5 lets one chop kill the enemy; the role's hp of 40 makes the refill to 100 visible.
    phone.set(enemy, "hp", 5);
    phone.set(phone.role(), "hp", 40);
    phone.press('5');
    phone.waitFor("the level-up message", () -> phone.state() == 14);
    assertEquals("升级了！", message());
    // getValue reads the script variable kills, which the kill raised to 1.
    assertEquals(1, Phone.call(phone.game, "getValue", "kills"));
    assertEquals(100, phone.role("hp"));
    // After the level-up, S1 holds 100 as the big-endian int in bytes 24 to 27.
    assertEquals(100, java.nio.ByteBuffer.wrap(Phone.record("S1")).getInt(24));
  }

  @Test
  public void inGameMenuAndSaveAndQuit() {
    phone.newGame();
    phone.press(Phone.RIGHT_SOFT);
    // The right soft key opens the game menu (18), and FIRE on its first item returns to play.
    assertEquals(18, phone.state());
    phone.press(Phone.FIRE);
    assertEquals(11, phone.state());
    phone.press(Phone.RIGHT_SOFT);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.waitFor("the title", () -> phone.state() == 101);
    // After saving and quitting, the fourth SG1 byte, which the settings never change, is 1.
    assertEquals(1, Phone.record("SG1")[3]);
    assertNotNull(Phone.record("S1"));
  }

  @Test
  public void buyHpUnpaidThenPaid() {
    phone.newGame();
    phone.freezeEnemies();
    phone.set(phone.role(), "hp", 40);
    phone.press('9');
    // '9' opens state 53, and FIRE there goes through the emulator's SMS Connection, whose paid
    // flag decides the outcome.
    assertEquals(53, phone.state());
    phone.press(Phone.FIRE);
    assertEquals(11, phone.state());
    // Unpaid: back in play with hp still at 40.
    assertEquals(40, phone.role("hp"));
    org.microemu.cldc.sms.Connection.paid = true;
    phone.press('9');
    phone.press(Phone.FIRE);
    assertEquals(11, phone.state());
    // Paid: hp is filled to 100.
    assertEquals(100, phone.role("hp"));
  }

  void dies() {
    phone.newGame();
    // hp below zero leads to the game-over form checked below.
    phone.set(phone.role(), "hp", -1);
    // Each tick until the canvas is hidden makes a new form; only the last one answers.
    phone.waitFor("the game-over form", () -> phone.current() == phone.get("gameOverForm") && phone.state() == 18);
    assertEquals("游戏结束", phone.current().getTitle());
  }

  @Test
  public void gameOverReviveUnpaidEndsTheMIDlet() {
    dies();
    // An unpaid revive ends the MIDlet instead of restoring play.
    phone.command("复活");
    assertTrue(phone.ended());
  }

  @Test
  public void gameOverRevivePaid() {
    dies();
    org.microemu.cldc.sms.Connection.paid = true;
    phone.command("复活");
    assertSame(phone.game, phone.current());
    // A paid revive shows the canvas again with hp at 100.
    assertEquals(100, phone.role("hp"));
  }

  @Test
  public void gameOverQuitSavesAndGoesToTheTitle() {
    dies();
    phone.command("退出");
    // Quitting from game over goes to the title, and S1 then holds 100 at byte 24, not the hp of
    // -1.
    phone.waitFor("the title", () -> phone.state() == 101);
    assertSame(phone.game, phone.current());
    assertEquals(100, java.nio.ByteBuffer.wrap(Phone.record("S1")).getInt(24));
  }

  void reachTheNextLevel() {
    phone.newGame();
    phone.freezeEnemies();
    // From cell (16,2), holding RIGHT reaches the next-level form.
    phone.moveRoleTo(16, 2);
    phone.down(Phone.RIGHT);
    phone.waitFor("the next-level form", () -> phone.current() instanceof Form);
    // The canvas hears it is hidden a moment later; its hideNotify drops the held direction.
    phone.waitFor("the canvas hidden", () -> !(Boolean) phone.get("kRIGHT"));
    // RIGHT is released only after the canvas has cleared the flag itself, so the release arrives
    // while the form is shown.
    phone.up(Phone.RIGHT);
    assertEquals("进入下一关！", phone.current().getTitle());
  }

  @Test
  public void nextLevelUnpaidEndsTheMIDlet() {
    reachTheNextLevel();
    // Unpaid, confirming ends the MIDlet.
    phone.command("确定");
    assertTrue(phone.ended());
  }

  @Test
  public void nextLevelPaidPlaysSceneTwo() {
    reachTheNextLevel();
    org.microemu.cldc.sms.Connection.paid = true;
    phone.command("确定");
    assertSame(phone.game, phone.current());
    // Scene two's two enemies spawn on random cells, perhaps beside the role: they are stopped.
    phone.waitFor("scene two's enemies", () -> phone.getInt("npcMax") == 2);
    phone.run("C1,false");
    phone.run("C2,false");
    // The scene loads behind the form: if it was ready when the form hid the canvas, the game
    // menu stands open over it.
    phone.waitFor("scene two", () -> phone.state() == 18
                  || phone.state() == 11 && phone.getInt("scriptState") == 5);
    if (phone.state() == 18) {
      // FIRE on the game menu's first item returns to play, as in inGameMenuAndSaveAndQuit.
      phone.press(Phone.FIRE);
    }
    phone.waitForPlay();
    assertEquals("/map2.png", phone.get("mapName"));
    assertEquals("/s2.pak", phone.get("loadGamePackName"));
  }

  @Test
  public void pauseAndResume() {
    phone.press('1');
    // Showing any Form hides the canvas; from the main menu this leads to state 52.
    phone.display.setCurrent(new Form("来电"));
    phone.waitFor("the pause screen", () -> phone.state() == 52);
    // The canvas is back, and the right soft key takes state 52 to the main menu.
    phone.display.setCurrent((javax.microedition.lcdui.Displayable) phone.game);
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(104, phone.state());
    // The first item, then a new game.
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    phone.waitForPlay();
    // Hidden during play, the game opens its menu (18) instead of state 52.
    phone.display.setCurrent(new Form("来电"));
    phone.waitFor("the game menu", () -> phone.state() == 18);
  }
}
