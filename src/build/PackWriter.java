/*
 * Builds one archive from a data directory: each subfolder's files become a pack made by pack, and
 * those packs become the entries of data.pak in the output directory. Folders and files are sorted
 * first, so index order follows name order and every run gives the same bytes. All data stays in
 * memory until the single write at the end.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: writes each folder of the data directory as a pack in the format Pack reads, then
 * /data.pak holding those packs. Usage: java PackWriter.java <data dir> <output dir>
 */
public class PackWriter {

  public static void main(String[] args) throws IOException {
    File[] dirs = new File(args[0]).listFiles(File::isDirectory);
    Arrays.sort(dirs);
    String[] names = new String[dirs.length];
    byte[][] packs = new byte[dirs.length][];
    for (int i = 0; i < dirs.length; i++) {
      File[] files = dirs[i].listFiles();
      Arrays.sort(files);
      String[] fileNames = new String[files.length];
      byte[][] entries = new byte[files.length][];
      for (int j = 0; j < files.length; j++) {
        fileNames[j] = files[j].getName();
        entries[j] = Files.readAllBytes(files[j].toPath());
      }
      // A folder s1 becomes the entry s1.pak, which a lookup that skips the first character of its
      // name finds as /s1.pak.
      names[i] = dirs[i].getName() + ".pak";
      packs[i] = pack(fileNames, entries);
    }
    new File(args[1]).mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(args[1], "data.pak"))) {
      out.write(pack(names, packs));
    }
  }

  /**
   * Header (total size, index size, entry count), then one index record per entry (4-byte size,
   * name without the leading '/', 0x0D), then the entries stored plain in index order.
   */
  static byte[] pack(String[] names, byte[][] entries) throws IOException {
    ByteArrayOutputStream index = new ByteArrayOutputStream();
    DataOutputStream info = new DataOutputStream(index);
    int dataSize = 0;
    for (int i = 0; i < names.length; i++) {
      info.writeInt(entries[i].length);
      // US-ASCII turns any other character into '?', so names should be plain ASCII.
      info.write(names[i].getBytes("US-ASCII"));
      // Names carry no length of their own, so 0x0D ends each one.
      info.write(0x0D);
      dataSize += entries[i].length;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The total counts the 12-byte header too: one entry named a of 3 bytes gives an index of
    // 4+1+1=6 bytes and a total of 12+6+3=21, the length of the returned array.
    out.writeInt(12 + index.size() + dataSize);
    out.writeInt(index.size());
    out.writeInt(names.length);
    index.writeTo(out);
    for (int i = 0; i < entries.length; i++) {
      out.write(entries[i]);
    }
    return bytes.toByteArray();
  }
}
