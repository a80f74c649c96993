/*
 * Checks the game's lower-level rules directly, calling its methods and setting its fields by
 * reflection on one shared game started in scene 1 with its enemies frozen. The rules cover how
 * Pack finds, unpacks and decodes entries, the List grid's wrapping, the script interpreter's
 * conditions, parameters, jumps and variables, map cells and walls, sound volume, and the save
 * round trip. Because the game is shared, a test that changes its variables, command list or
 * Pack's static index restores them before it ends. Script lines are passed as text to runCommand,
 * and their first character picks the command.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * The rules the jobs rest on: pack reading, the script interpreter, map passability, and the
 * save in S1. One game, started from X and frozen in play in scene 1, serves them all.
 */
public class RulesTest {

  /**
   * Shared by all tests from start to stop.
   */
  static Phone phone;
  static Object game;

  @BeforeClass
  public static void start() {
    phone = new Phone();
    phone.newGame();
    phone.freezeEnemies();
    game = phone.game;
  }

  @AfterClass
  public static void stop() {
    phone.stop();
  }

  Object pack(String name) throws Exception {
    // Opens a pack in data.pak by name through Pack's (String, boolean) constructor.
    return phone.cls("Pack").getConstructor(String.class, boolean.class).newInstance(name, true);
  }

  static Object call(String method, Object... args) {
    return Phone.call(game, method, args);
  }

  @Test
  public void packIndexAndPlainEntries() throws Exception {
    Object co = pack("/co.pak");
    int start = (Integer) Phone.call(co, "getIndex", "/start.s");
    assertTrue(start >= 0);
    // The first character of a requested name is skipped, whatever it is.
    assertEquals(start, Phone.call(co, "getIndex", "xstart.s"));
    // So "start.s" is looked up as "tart.s", which does not exist.
    assertEquals(-1, Phone.call(co, "getIndex", "start.s"));
    // Text entries come back with their CRLF line ends.
    assertEquals("M/s1.pak\r\n6/1.s\r\n", Phone.call(co, "loadString", "/start.s"));
    assertNotNull(Phone.call(co, "loadImage", "/hero.png"));
    byte[] spr = (byte[]) Phone.call(pack("/oe.pak"), "getBytes", "/x.spr");
    // An entry of 2 + 16*44 = 706 bytes whose second byte is 16.
    assertEquals(2 + 16 * 44, spr.length);
    assertEquals(16, spr[1]);
  }

  @Test
  public void lzssEntryIsUnpackedOtherEntriesAreNot() throws Exception {
    Object p = pack("/ma.pak");
    byte[] lzss = {0x0A, 0x0B, 0x0C, 0x21, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF0};
    byte[] plain = {0x0A, 0x0B, 0x0C, 0x2E, 'a'};
    // The two entries sit back to back in one array: the first at offset 0 for 10 bytes, the
    // second at offset 10 for 5.
    byte[] data = Arrays.copyOf(lzss, lzss.length + plain.length);
    System.arraycopy(plain, 0, data, lzss.length, plain.length);
    // With its index fields replaced, the pack holds only these two entries, named z and p and
    // found as /z and /p.
    phone.set(p, "fileNameByte", new byte[][] {{'z'}, {'p'}});
    phone.set(p, "fileSize", new int[] {lzss.length, plain.length});
    phone.set(p, "offStart", new int[] {0, lzss.length});
    phone.set(p, "data", data);
    // getBytes unpacks the first entry's 10 bytes to the 6 of abcabc and returns the second
    // unchanged.
    assertEquals("abcabc", new String((byte[]) Phone.call(p, "getBytes", "/z")));
    assertArrayEquals(plain, (byte[]) Phone.call(p, "getBytes", "/p"));
  }

  @Test(timeout = 5000)
  public void textDropsItsFirstCharacter() {
    // In UTF-8, U+FEFF takes three bytes, é two, 中 three and a one, 9 in all; the first character
    // is dropped.
    byte[] b = "\uFEFFé中a".getBytes(StandardCharsets.UTF_8);
    assertEquals("é中a", Phone.call(phone.cls("Pack"), "toUTF", b, 0, b.length));
    // A character cut off at the end of the data ends the text.
    byte[] cut = Arrays.copyOf(b, b.length + 2);
    // E4 B8 starts a three-byte character that lacks its last byte; the timeout fails the test if
    // reading it never ends.
    cut[b.length] = (byte) 0xE4;
    cut[b.length + 1] = (byte) 0xB8;
    assertEquals("é中a", Phone.call(phone.cls("Pack"), "toUTF", cut, 0, cut.length));
  }

  /** A pack of one entry, its index record left without the closing 0x0D. */
  static byte[] pak(String name, byte[] entry) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // For pak("big", 40000 bytes) this is 12+4+3+40000 = 40019, and for the outer pak("a.pak",
    // ...) 12+4+5+40019 = 40040; writeBytes keeps one byte per char, so names must be ASCII.
    out.writeInt(12 + 4 + name.length() + entry.length);
    out.writeInt(4 + name.length());
    out.writeInt(1);
    out.writeInt(entry.length);
    out.writeBytes(name);
    out.write(entry);
    return bytes.toByteArray();
  }

  @Test
  public void packsAndEntriesOver32KBAndALastNameWithoutItsEnd() throws Exception {
    // 40000 is past 32767, the largest short, and a last byte of 7 shows the whole entry was read.
    byte[] big = new byte[40000];
    big[39999] = 7;
    // The inner pack is the only entry of the outer one, as data.pak holds packs.
    byte[] data = pak("a.pak", pak("big", big));
    ClassLoader real = MIDletResourceLoader.classLoader;
    // Pack's static index is saved here and restored in finally, so later tests read the real
    // packs again.
    Object pakInfo = Phone.get(phone.cls("Pack"), "pakInfo");
    // data.pak is loaded through this class loader, so answering that one name with the test bytes
    // makes initPakInfo read them.
    MIDletResourceLoader.classLoader = new ClassLoader(real) {
      public InputStream getResourceAsStream(String name) {
        return name.equals("data.pak") ? new ByteArrayInputStream(data) : super.getResourceAsStream(name);
      }
    };
    try {
      Phone.call(phone.cls("Pack"), "initPakInfo");
      byte[] read = (byte[]) Phone.call(pack("/a.pak"), "getBytes", "/big");
      assertEquals(40000, read.length);
      assertEquals(7, read[39999]);
    }
    finally {
      MIDletResourceLoader.classLoader = real;
      phone.set(phone.cls("Pack"), "pakInfo", pakInfo);
    }
  }

  @Test
  public void missingName() throws Exception {
    Object co = pack("/co.pak");
    assertEquals(-1, Phone.call(co, "getIndex", "/none.png"));
    // A missing name gives -1, a null image and a null stream, but loadString throws.
    assertNull(Phone.call(co, "loadImage", "/none.png"));
    assertNull(Phone.call(co, "getInputStream", "/none.png"));
    try {
      Phone.call(co, "loadString", "/none.s");
      fail();
    }
    catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
    }
  }

  @Test
  public void aGridListWrapsOntoItsLastLine() throws Exception {
    // Three items in two columns make two lines, all shown in four rows.
    Object list = phone.cls("List").getConstructor(String.class, String[].class, int.class, int.class,
        int.class, int.class, int.class).newInstance(null, new String[] {"a", "b", "c"}, 0, 0, 4, 2, 30);
    // UP from a, index 0, wraps to c, index 2, on the second line, and lineIndex stays 0.
    Phone.call(list, "keyPressed", Phone.UP);
    assertEquals(2, Phone.call(list, "getIndex"));
    assertEquals(0, Phone.getInt(list, "lineIndex"));
    Phone.call(list, "keyPressed", Phone.DOWN);
    // DOWN from the last line wraps back to a.
    assertEquals(0, Phone.call(list, "getIndex"));
    Phone.call(list, "keyPressed", Phone.LEFT);
    // LEFT from a also wraps to c, the last item.
    assertEquals(2, Phone.call(list, "getIndex"));
    assertEquals(0, Phone.getInt(list, "lineIndex"));
  }

  @Test
  public void conditionsWithEachOperator() {
    // kills is 3 for every condition below.
    phone.run("8kills,3");
    assertEquals(true, call("ifProcess", "kills<4"));
    assertEquals(false, call("ifProcess", "kills<3"));
    // Names match in any case, and '!' means not equal.
    assertEquals(true, call("ifProcess", "KILLS=3"));
    assertEquals(true, call("ifProcess", "kills>2"));
    assertEquals(false, call("ifProcess", "kills>3"));
    assertEquals(false, call("ifProcess", "kills!3"));
    assertEquals(true, call("ifProcess", "kills!2"));
    // A bare name with no operator is false, and an unknown variable reads as 0, so unknown=0 is
    // true.
    assertEquals(false, call("ifProcess", "kills"));
    assertEquals(true, call("ifProcess", "unknown=0"));
  }

  @Test
  public void stringParamFields() {
    // The command character is skipped and fields are split at commas: field 1 is /m.map, field 2
    // /map1.png, one past the last field is empty and two past it null.
    assertEquals("/m.map", call("getStringParam", "3/m.map,/map1.png", 1));
    assertEquals("/map1.png", call("getStringParam", "3/m.map,/map1.png", 2));
    assertEquals("", call("getStringParam", "3/m.map,/map1.png", 3));
    assertNull(call("getStringParam", "3/m.map,/map1.png", 4));
    // Spaces inside a field are kept.
    assertEquals(" 2", call("getStringParam", "01, 2", 2));
    // Field 1 of 0x,2 is x, which reads as 0.
    assertEquals(0, call("getIntParam", "0x,2", 1));
  }

  @Test
  public void falseConditionSkipsToA() {
    Vector lines = (Vector) phone.get("vCommand");
    // Four lines at indexes 0 to 3, with a at index 2.
    lines.addAll(Arrays.asList("9kills=5", "4没有,1000", "a", "i1"));
    phone.run("8kills,5");
    phone.set(game, "point", 0);
    phone.run("9kills=5");
    // kills is 5, so the condition holds and point stays at 0.
    assertEquals(0, phone.getInt("point"));
    phone.run("8kills,0");
    phone.run("9kills=5");
    // kills is 0, so point moves to 2, the index of the a line.
    assertEquals(2, phone.getInt("point"));
    // Emptied again for the other tests.
    lines.clear();
  }

  @Test
  public void newAndSetVariables() {
    Vector variables = (Vector) phone.get("vVariable");
    int size = variables.size();
    phone.run("7Gold,4");
    // '7' creates gold with the value 4, and lookups ignore case.
    assertEquals(4, call("getValue", "gold"));
    phone.run("8gold,9");
    assertEquals(9, call("getValue", "GOLD"));
    phone.run("7gold,1");
    // A second '7' for a known name leaves its value at 9.
    assertEquals(9, call("getValue", "gold"));
    // Unknown names read as 0, but '8' on one fails with ArrayIndexOutOfBoundsException.
    assertEquals(0, call("getValue", "nothing"));
    try {
      phone.run("8nothing,1");
      fail();
    }
    catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
    }
    // Drops the variables this test made.
    variables.setSize(size);
  }

  @Test
  public void aListRunOnTheKeyThreadRunsEachLineOnceBesideTheLoop() {
    // As startGame does with var.s, this thread runs a list while the game loop runs lines too.
    Vector variables = (Vector) phone.get("vVariable");
    int size = variables.size();
    Vector lines = new Vector();
    String names = "";
    for (int i = 0; i < 1000; i++) {
      lines.addElement("7v" + i + ",0");
      names += "v" + i + " ";
    }
    phone.set(game, "vCommand", lines);
    phone.set(game, "point", 0);
    // The 1000 '7' lines, point 0 and scriptState 3 set up what gameStartScript runs on this
    // thread while the loop keeps ticking.
    phone.set(game, "scriptState", 3);
    call("gameStartScript");
    String made = "";
    for (int i = size; i < variables.size(); i++) {
      made += Phone.get(variables.elementAt(i), "name") + " ";
    }
    variables.setSize(size);
    // The names made, in order, must be exactly v0 to v999: none skipped and none made twice.
    assertEquals(names, made);
  }

  @Test
  public void aPlayerWithoutVolumeControlKeepsItsLevelAndStillPlays() throws Exception {
    // MicroEmulator's WAV player, made where a sound device exists, offers no controls.
    Class playerType = phone.cls("javax.microedition.media.Player");
    Vector calls = new Vector();
    // The proxy answers every call with null, so getControl reports no volume control.
    Object player = java.lang.reflect.Proxy.newProxyInstance(playerType.getClassLoader(),
        new Class[] {playerType}, (proxy, method, args) -> {
          calls.addElement(method.getName());
          return null;
        });
    Object sound = phone.cls("SoundThread").getConstructor(String.class, String.class)
        .newInstance("/chop.wav", "audio/x-wav");
    phone.set(sound, "player", player);
    Phone.call(sound, "setVolume", 80);
    Phone.call(sound, "start");
    // Only getControl and start reach the player: setVolume changes nothing on it, and start still
    // plays.
    assertEquals(Arrays.asList("getControl", "start"), calls);
  }

  @Test
  public void mapPassability() {
    // getCellID takes pixels, 16 to a cell: (0,16) is column 0, row 1, and (275,63) is column 17,
    // row 3.
    assertEquals(0, call("getCellID", 5, 5));
    assertEquals(20, call("getCellID", 0, 16));
    assertEquals(77, call("getCellID", 17 * 16 + 3, 3 * 16 + 15));
    // isCellPass decides by cell ID.
    assertEquals(false, call("isCellPass", 0));
    assertEquals(true, call("isCellPass", 21));
    assertEquals(true, call("isCellPass", 77));
    assertEquals(false, call("isCellPass", 1000));
    // Walking into the west wall stops the role's feet at its edge.
    phone.moveRoleTo(1, 2);
    phone.hold(Phone.LEFT, 500);
    // From cell (1,2) the role walks left into the wall and stops with mapx 12.
    assertEquals(12, phone.role("mapx"));
  }

  @Test
  public void saveAndLoadRoundTrip() {
    Object role = phone.role();
    phone.run("8kills,7");
    phone.set(role, "hp", 42);
    phone.set(role, "mp", 77);
    phone.set(role, "attack", 13);
    // save writes S1; the values are then spoiled, so startLoad must bring them back.
    call("save");
    byte[] saved = Phone.record("S1");
    phone.set(role, "hp", 1);
    phone.set(role, "mp", 1);
    phone.set(role, "attack", 1);
    phone.run("8kills,0");
    // startLoad also names the scene's pack and queues its start lines.
    call("startLoad", saved);
    assertEquals(42, phone.role("hp"));
    assertEquals(77, phone.role("mp"));
    assertEquals(13, phone.role("attack"));
    assertEquals(7, call("getValue", "kills"));
    assertEquals("/s1.pak", phone.get("loadGamePackName"));
    assertEquals(Arrays.asList("M/s1.pak", "6/1.s"), phone.get("vCommand"));
    ((Vector) phone.get("vCommand")).clear();
    // Clearing vCommand and isLoad keeps the shared game from acting on this load later.
    phone.set(game, "isLoad", false);
  }
}
