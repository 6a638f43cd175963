/*
 * Reads a packed resource archive from the classpath into memory and hands out its entries as
 * images or byte streams. The constructor reads a 12-byte header of three big-endian ints: total
 * size, index size and entry count. It then reads the index and the entry data, and parseIndex
 * turns the index into parallel name, size and offset arrays. findEntry maps a path to an entry
 * position. loadImage builds an image straight from the stored bytes, while openStream goes
 * through readEntry, which decompresses entries that start with signatureA. decodeUtf8 is a
 * separate helper for one- to three-byte UTF-8 sequences.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PakArchive {
    /**
     * An entry is compressed when its first four bytes match signatureA. An entry whose first
     * three bytes match but whose fourth byte equals signatureB's is kept as stored.
     */
    private static byte[] signatureA = {10, 11, 12, 33};
    private static byte[] signatureB = {10, 11, 12, 46};
    private byte[][] entryNames;
    private int[] entrySizes;
    private int[] entryOffsets;
    private byte[] data;
    private int indexSize;
    private int entryCount;
    private int totalSize;

    /**
     * If the resource is missing or reading fails, the exception is swallowed and the fields stay
     * unset; findEntry then finds no entry.
     */
    public PakArchive(String path) {
        try {
            // The resource is looked up through the String class, so a path without a leading
            // slash would resolve relative to that class's package.
            InputStream stream = "o".getClass().getResourceAsStream(path);
            if (stream != null) {
                try {
                    // readFully, as one read may return fewer bytes than asked for
                    DataInputStream in = new DataInputStream(stream);
                    byte[] header = new byte[4];
                    in.readFully(header);
                    totalSize = readInt(header);
                    in.readFully(header);
                    indexSize = readInt(header);
                    in.readFully(header);
                    entryCount = readInt(header);
                    byte[] index = new byte[indexSize];
                    in.readFully(index);
                    parseIndex(index);
                    // the header takes 12 bytes, the rest after the index is entry data
                    data = new byte[totalSize - indexSize - 12];
                    in.readFully(data);
                } catch (IOException e) {}
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final Image loadImage(String name) {
        int index;
        if ((index = findEntry(name)) == -1) {
            return null;
        }
        try {
            // The bytes are passed as stored, and nothing is decompressed on this path.
            return Image.createImage(data, entryOffsets[index], entrySizes[index]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final InputStream openStream(String name) {
        try {
            // A name not in the archive makes readEntry fail at index -1. That exception is caught
            // here, and null is returned.
            return new ByteArrayInputStream(readEntry(name));
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] readEntry(String name) {
        int index = findEntry(name);
        byte[] bytes = new byte[entrySizes[index]];
        System.arraycopy(data, entryOffsets[index], bytes, 0, bytes.length);
        int status = 0;
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] header = new byte[4];
            in.read(header);
            // Any mismatch in the first three bytes sets status 1. Only if they all match is the
            // fourth byte checked, giving 0 for signatureA, 2 for signatureB and 1 otherwise.
            for (int i = 2; i >= 0; i--) {
                if (header[i] != signatureA[i]) {
                    status = 1;
                }
            }
            if (status == 0 && header[3] != signatureA[3]) {
                if (header[3] == signatureB[3]) {
                    status = 2;
                } else {
                    status = 1;
                }
            }
            // only entries carrying signatureA are compressed
            if (status == 0) {
                // The four signature bytes have already been read, so decoding starts right after
                // them. Entries with status 1 or 2 are returned as copied.
                decompress(in, out, 0);
                bytes = out.toByteArray();
            }
            in.close();
            out.close();
        } catch (Exception e) {}
        return bytes;
    }

    /**
     * LZSS decoding with a zero-filled 4096-byte window whose write position starts at 4078. It
     * returns the number of bytes written, or -1 when none were written.
     */
    public static final int decompress(ByteArrayInputStream in, ByteArrayOutputStream out, int unused) {
        int mode = 0;
        int copyIndex = 0;
        int copyLength = 0;
        int copyOffset = 0;
        byte[] window = new byte[4113];
        int written = 0;
        int pos = 4078;
        int flags = 0;
        while (true) {
            // A back-reference copies copyLength + 1 bytes, because copyIndex runs from 0 through
            // copyLength. It reads from the window while writing to it, so an overlapping copy
            // repeats recent output.
            if (mode == 2 && copyIndex <= copyLength) {
                byte b = window[copyOffset + copyIndex & 0xfff];
                window[pos++] = b;
                out.write(b);
                pos &= 0xfff;
                copyIndex++;
                written++;
                continue;
            }
            // the high byte marks how many flag bits are left
            if (((flags >>>= 1) & 0x100) == 0) {
                int read;
                if ((read = in.read()) == -1) {
                    break;
                }
                // OR-ing in 0xff00 keeps bit 8 set through seven more shifts, so a new flag byte
                // is read after every eight items.
                flags = read | 0xff00;
            }
            // A set bit means one literal byte follows, and a clear bit means a two-byte
            // back-reference.
            if ((flags & 1) == 1) {
                int read;
                if ((read = in.read()) != -1) {
                    window[pos++] = (byte) read;
                    pos &= 0xfff;
                    out.write((byte) read);
                    written++;
                    mode = 1;
                    continue;
                }
            } else {
                int low;
                int high;
                if ((low = in.read()) != -1 && (high = in.read()) != -1) {
                    // The offset takes 12 bits, the low byte plus the high nibble of the second
                    // byte. For example, bytes 0x45 and 0x23 give offset 0x245 and copyLength 5,
                    // so 6 bytes are copied.
                    copyOffset = low | (high & 0xf0) << 4;
                    copyLength = (high & 0xf) + 2;
                    copyIndex = 0;
                    mode = 2;
                    continue;
                }
            }
            // End of input inside a literal or a reference ends decoding.
            break;
        }
        if (written == 0) {
            return -1;
        }
        return written;
    }

    private int findEntry(String name) {
        if (entryOffsets == null) {
            return -1;
        }
        // The bytes come from the platform default encoding, and the first matching entry wins if
        // names repeat. For example, "/HKN_LOGO.png" matches a stored name of HKN_LOGO.png.
        byte[] key = name.trim().getBytes();
        for (int i = 0; i < entryOffsets.length; i++) {
            boolean match;
            // the first byte of the key (the leading slash) is not stored
            if (key.length - 1 == entryNames[i].length) {
                int j = 1;
                while (true) {
                    if (j >= key.length) {
                        match = true;
                        break;
                    }
                    if (key[j] != entryNames[i][j - 1]) {
                        match = false;
                        break;
                    }
                    j++;
                }
            } else {
                match = false;
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    private void parseIndex(byte[] index) {
        entryNames = new byte[entryCount][];
        entryOffsets = new int[entryCount];
        entrySizes = new int[entryCount];
        new String(index);
        int start = 0;
        int entry = 0;
        int offset = 0;
        // each record is a 4-byte size followed by the name, terminated by CR
        for (int pos = 0; pos < index.length; pos++) {
            // A record closes at a CR or at the last index byte, but only if it holds more than
            // its 4 size bytes.
            if ((index[pos] == 13 || pos == index.length - 1) && pos - start - 4 > 0) {
                entrySizes[entry] = (index[start] & 0xff) << 24 | (index[start + 1] & 0xff) << 16
                        | (index[start + 2] & 0xff) << 8 | index[start + 3] & 0xff;
                // Offsets are running totals of the sizes, so entry data lies in index order with
                // no gaps.
                entryOffsets[entry] = offset;
                offset += entrySizes[entry];
                // the last record may end without a CR, its last byte then belongs to the name
                int nameLength = index[pos] == 13 ? pos - start - 4 : pos - start - 3;
                entryNames[entry] = new byte[nameLength];
                for (int j = 0; j < nameLength; j++) {
                    entryNames[entry][j] = index[start + 4 + j];
                }
                start = pos + 1;
                entry++;
            }
        }
    }

    /**
     * Big-endian: bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    public static String decodeUtf8(byte[] bytes, int offset, int length) {
        // Each input byte yields at most one char, so count never goes past this buffer.
        char[] chars = new char[length << 1];
        int pos = offset;
        int count = 0;
        while (pos < offset + length) {
            try {
                char c;
                if ((bytes[pos] & 0x80) != 0) {
                    // Bit 0x20 selects a three-byte sequence, otherwise two bytes are used. For
                    // example, 0xC3 0xA9 give (3 << 6) + 0x29 = 0xE9.
                    if ((bytes[pos] & 0x20) != 0) {
                        c = (char) (((bytes[pos] & 0xf) << 12) + ((bytes[pos + 1] & 0x3f) << 6)
                                + (bytes[pos + 2] & 0x3f));
                        pos += 3;
                    } else {
                        c = (char) (((bytes[pos] & 0x1f) << 6) + (bytes[pos + 1] & 0x3f));
                        pos += 2;
                    }
                } else {
                    c = (char) bytes[pos];
                    pos++;
                }
                chars[count++] = c;
            } catch (Exception e) {
                // a sequence cut short by the end of the bytes ends the text
                break;
            }
        }
        return new String(chars, 0, count);
    }
}
