/*
 * Reads a packed resource file: a 12-byte header of three big-endian ints, an entry table of
 * lengths and names, and, optionally, the whole data block held in memory. Each entry's offset
 * into that block is the running sum of the lengths before it. Every lookup goes through findEntry
 * by name. Images, UTF-8 strings and raw or LZSS-decoded bytes are then copied out of the
 * in-memory block, which exists only when the pack was built with dump set to true.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Packed resource file: an entry table followed by a data block.
 * Entries may be LZSS compressed.
 */

public class ResourcePack {

    static ResourcePack instance = null;

    /**
     * Stored without the leading byte that lookup names carry; see nameMatches.
     */
    private byte[][] entryNames;

    private int[] entryLengths;
    /**
     * Start of each entry within data, in table order.
     */
    public int[] entryOffsets;

    private byte[] data;
    private int dataSize;
    private int entryCount;
    private int fileSize;

    private static final int HEADER_SIZE = 12; // size of length and filename length fields
    /**
     * When an entry's first four bytes equal PLAIN_MAGIC, readDecompressed LZSS-decodes the bytes
     * after them. COMPRESSED_MAGIC differs only in the last byte, and such an entry is returned as
     * stored.
     */
    public static final byte[] PLAIN_MAGIC = {0x0a, 0x0b, 0x0c, 0x21};
    public static final byte[] COMPRESSED_MAGIC = {0x0a, 0x0b, 0x0c, 0x2e};

    /**
     * Any failure, such as an unknown name, yields null instead of an exception.
     */
    public InputStream openStream(String name) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(readDecompressed(name));
        } catch (Exception e) {
        }

        return is;
    }

    /**
     * Reads fileSize, the table size and the entry count, then the table itself. With dump set it
     * also reads the remaining fileSize - tableSize - 12 bytes as the data block. An IOException
     * is swallowed and leaves whatever fields were already set.
     */
    public ResourcePack(String name, boolean dump) {
        try {

            // dump is true -> load all resrouces into RAM
            DataInputStream r = new DataInputStream("o".getClass().getResourceAsStream(name));

            byte[] tmp = new byte[4];

            r.readFully(tmp);
            fileSize = readInt(tmp);

            r.readFully(tmp);
            dataSize = readInt(tmp);

            r.readFully(tmp);
            entryCount = readInt(tmp);

            byte[] entryArray = new byte[dataSize];
            r.readFully(entryArray);

            entryNames = new byte[entryCount][];
            entryOffsets = new int[entryCount];
            entryLengths = new int[entryCount];

            int z = 0;
            int prevZ = 0;
            int entryNum = 0;
            int offset = 0;
            // The loop runs one index past the end so that a final record without a trailing 0x0D
            // is still closed. Example: 00 00 00 64 'a' 'b' 'c' 0D at the start gives len 3,
            // length 100 and offset 0, and the next entry then starts at offset 100.
            for (z = 0; z <= entryArray.length; ++z) {

                // A table record is a 4-byte big-endian length followed by the name, ended by
                // 0x0D or by the end of the table.
                if (z == entryArray.length || entryArray[z] == 0x0D) {
                    int len = z - prevZ - 4;
                    // A record of four bytes or fewer, such as the empty tail after a final 0x0D,
                    // is skipped without moving prevZ.
                    if (len <= 0) {
                        continue;
                    }

                    entryLengths[entryNum] = ((entryArray[prevZ] & 0xFF) << 24) | ((entryArray[prevZ + 1] & 0xFF) << 16) |
                                ((entryArray[prevZ + 2] & 0xFF) << 8) | (entryArray[prevZ + 3] & 0xFF);
                    entryOffsets[entryNum] = offset;

                    offset += entryLengths[entryNum];

                    entryNames[entryNum] = new byte[len];
                    for (int x = 0; x < len; ++x) {
                        entryNames[entryNum][x] = entryArray[prevZ + 4 + x];
                    }
                    prevZ = z + 1;

                    ++entryNum;
                }
            }

            if (dump) {
                data = new byte[fileSize - dataSize - HEADER_SIZE];
                r.readFully(data);
            }

            r.close();
            System.gc();

        } catch (IOException ioe) {
        }
    }


    /**
     * Big-endian: 00 00 01 02 gives 258.
     */
    private int readInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * An unknown name returns null, and a decoding failure is caught and also returns null.
     */
    public Image loadRawImage(String entryName) {
        Image i = null;

        int id = findEntry(entryName);
        if (id == -1) {
            return null;
        }

        try {
            i = Image.createImage(data, entryOffsets[id], entryLengths[id]);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Works on a copy of the entry so the palette can be patched without touching the shared data
     * block.
     */
    public Image loadImagePalette(String entryName, boolean tryPalette) {
        Image i = null;

        int id = findEntry(entryName);
        if (id == -1) {
            return null;
        }

        try {

            byte[] entryData = new byte[entryLengths[id]];
            System.arraycopy(data, entryOffsets[id], entryData, 0, entryData.length);
            if (tryPalette) {
                final String[] IEND_STR = {"50", "4c", "54", "45"};
	            // look for PLTE in entry and overwrite it
	            int z;
	            int hits = 0;
	            // At each start position the loop counts how many of the four bytes match the tag
	            // "PLTE" in order, and it stops at the first position where all four match.
	            // Integer.toHexString sign-extends negative bytes to eight digits, so bytes of
	            // 0x80 and above never match.
	            for (z = 0; z < entryData.length - IEND_STR.length + 1; ++z) {
	                for (int k = 0; k < IEND_STR.length; ++k) {
	                    if (Integer.toHexString(entryData[z + k]).equals(IEND_STR[k])) {
	                        ++hits;
	                    }
	                }
	
	                if (hits >= IEND_STR.length) {
	                    break;
	                }
	
	                hits = 0;
	            }
	
	            // The replacement palette is the separate entry named with an _plt suffix and is
	            // written over the bytes right after the tag. If it runs past the copy's end, the
	            // exception is caught and null is returned.
	            byte[] palette = new byte[entryLengths[findEntry(entryName + "_plt")]];
	            System.arraycopy(data, entryOffsets[findEntry(entryName + "_plt")], palette, 0, palette.length);
	
	            // skip past the PLTE tag, now overwrite
	            z += IEND_STR.length;
	            // When no tag was found, hits was reset to 0, so the image is built unpatched.
	            if (hits == IEND_STR.length) {
	                for (int k = 0; k < palette.length; ++k) {
	                    entryData[z + k] = palette[k]; // overwrite
	                }
	            }
            }

            i = Image.createImage(entryData, 0, entryLengths[id]);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Decodes the entry straight from the data block, without the LZSS step of readDecompressed.
     */
    public String readString(String entryName) {
        int id = findEntry(entryName);

        int off = entryOffsets[id];
        int len = entryLengths[id];

        return decodeUtf8(data, off, len);
    }

    /**
     * Picks the sequence width from the lead byte's 0x80 and 0x20 bits, and each sequence yields
     * one char, so len * 2 chars is more room than needed. The first decoded char is left out of
     * the result, so bytes 'X', 'A', 'B' return "AB".
     */
    public static String decodeUtf8(byte[] array, int init, int len) {
        int c, i;

        char[] char_array = new char[len * 2];

        i = 0;
        int num = 0;
        while (i < len) {
            try {
                if ((array[i + init] & 0x80) == 0) { // not multibyte
                    c = array[i + init];
                    ++i;
                } else if ((array[i + init] & 0x20) != 0) { // three multi-byte
                    // Example: E2 82 AC gives (2 << 12) + (2 << 6) + 0x2C = 0x20AC.
                    c = ((array[i + init] & 0x0f) << 12) + ((array[1 + i + init] & 0x3f) << 6) + (array[2 + i + init] & 0x3f);
                    i += 3;
                } else { // two multi-byte
                    c = ((array[i + init] & 0x1f) << 6) + (array[1 + i + init] & 0x3f);
                    i += 2;
                }

                char_array[num++] = (char)c;
            } catch (Exception e) {
                // a sequence cut off at the end of the data ends the text
                break;
            }
        }

        return new String(char_array, 1, num - 1);
    }

    /**
     * Works on a copy of the entry. Reading the 4-byte header advances the stream, so decoding
     * starts at the fifth byte. Any entry not marked PLAIN_MAGIC, or one whose decoding throws,
     * comes back unchanged with its header.
     */
    public byte[] readDecompressed(String name) {
        int id = findEntry(name);

        byte[] entryData = new byte[entryLengths[id]];
        System.arraycopy(data, entryOffsets[id], entryData, 0, entryData.length);
        byte[] input = entryData;
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte type = 1;
        try {
            // get header
            byte[] hdrb = new byte[4];
            bais.read(hdrb);

            boolean isPlain = true;
            // isPlain stays true only if all three shared first bytes match; the fourth byte then
            // tells the two magic values apart.
            for (int k = 2; k >= 0; --k) { // compare first 3 bytes
                if (hdrb[k] != PLAIN_MAGIC[k]) {
                    isPlain = false;
                }
            }

            if (isPlain && hdrb[3] == PLAIN_MAGIC[3]) {
                type = 0;
            } else if (isPlain && hdrb[3] == COMPRESSED_MAGIC[3]) {
                type = 2;
            }

            // uncompress
            if (type == 0) {
                lzssDecode(bais, baos, 0, 1);

                input = baos.toByteArray();
            }
        } catch (Exception e) {
        }

        return input;
    }

    /**
     * Linear search in table order, so the first of any duplicate names wins. A miss prints the
     * name and returns -1.
     */
    public int findEntry(String entryName) {
        if (entryName == null) {
            return -1;
        }

        int i = -1;

        byte[] filenameb = entryName.getBytes();
        for (i = 0; i < entryOffsets.length; ++i) {
            if (nameMatches(i, filenameb)) {
                break;
            }
        }

        if (i == entryOffsets.length) {
            System.out.println(entryName + " not found");

            return -1;
        }
        return i;
    }

    /**
     * The lookup name must be exactly one byte longer than the stored one, and its first byte is
     * ignored: "/a.png" matches a stored "a.png".
     */
    private boolean nameMatches(int id, byte[] filenameb) {
        if (entryNames[id].length != filenameb.length - 1) {
            return false;
        }

        for (int k = 1; k < filenameb.length; ++k) {
            if (entryNames[id][k - 1] != filenameb[k]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decodes until the input runs out. Each flag byte supplies eight bits, low bit first: a 1 bit
     * copies one literal byte, and a 0 bit reads a two-byte reference into a 4096-byte ring
     * buffer. Every output byte is also stored in the ring at r, which starts at 4078 and wraps.
     * Returns the count written, or -1 if nothing was written.
     */
    public final int lzssDecode(ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream, int inputSize, int size) {
        int encodePosition, encodeLength, state, bitMask, i, j, r, c;
        byte[] textBuffer;

        int N = 4096;
        int F = 18;
        int THRESHOLD = 2;

        state = 0;
        bitMask = 0;
        encodePosition = 0;
        encodeLength = 0;
        textBuffer = new byte[N + F - 1];
        r = 0;
        i = 0;
        if (state == 0) {
            r = N - F;
            bitMask = 0;
        }

        int outCount = 0;

        while (true) {
            // copy a back reference from the ring buffer
            if (state == 2 && i <= encodeLength) {
                c = textBuffer[encodePosition + (i) & N - 1];
                textBuffer[r++] = (byte)c;
                outputStream.write((byte)c);
                ++inputSize;
                r &= N - 1;
                ++i;
                ++outCount;
                continue;
            }

            // A loaded flag byte is stored as c | 0xFF00, and the ones in the high byte act as a
            // counter: bit 8 stays set through seven more shifts, so a new flag byte is read after
            // every eight items. The initial 0 forces a read on the first pass.
            bitMask = bitMask >>> 1;

            if ((bitMask & 0x100) == 0) {
                if ((c = inputStream.read()) == -1) {
                    break;
                }
                bitMask = c | 0xff00;
            }

            if ((bitMask & 1) == 1) {
                if ((c = inputStream.read()) == -1) {
                    break;
                }
                textBuffer[r++] = (byte)c;
                r &= N - 1;
                outputStream.write((byte)c);
                ++inputSize;
                ++outCount;
                state = 1;
            } else {
                if ((c = inputStream.read()) == -1) {
                    break;
                }
                if ((j = inputStream.read()) == -1) {
                    break;
                }
                // The position takes 12 bits, the low 8 from the first byte and the high 4 from
                // the second byte's top nibble; the length is the low nibble plus 2. Example: 34
                // 52 gives position 0x534 and encodeLength 4, so five bytes are copied.
                encodePosition = c | (j & 0xF0) << 4;
                encodeLength = (j & 0x0F) + THRESHOLD;
                i = 0;
                state = 2;
            }
        }

        if (outCount == 0) {
            return -1;
        }

        return outCount;
    }
}
