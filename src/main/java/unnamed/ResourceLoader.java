package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Reads the images, the tune and the saved record. A packed resource file at the jar's root holds
 * its entries back to back, each a 4-byte big-endian length and then that many bytes; the offset
 * tables give where each entry starts.
 */
public final class ResourceLoader
{
    public static final int[] logoOffsets = { 0, 174 };
    public static final int[] mainMenuOffsets = { 0, 496 };
    public static final int[] gameMenuOffsets = { 0, 209, 418, 506, 716, 1060, 1301 };
    public static final int[] bgOffsets = { 0, 497 };
    public static final int[] ingameOffsets = { 0, 183, 298, 413, 528, 643, 726, 873, 1004 };

    private static final String RECORD_STORE = "save";

    /**
     * One PNG from the jar's root.
     */
    public static Image loadImage(String file)
    {
        try {
            return Image.createImage("/" + file);
        } catch (IOException e) {
            throw new RuntimeException(file + ": " + e);
        }
    }

    public static Image loadImage(String archive, int offset)
    {
        byte[] entry = readEntry(archive, offset);
        return Image.createImage(entry, 0, entry.length);
    }

    public static ByteArrayInputStream openStream(String archive, int offset)
    {
        return new ByteArrayInputStream(readEntry(archive, offset));
    }

    private static byte[] readEntry(String archive, int offset)
    {
        InputStream stream = ResourceLoader.class.getResourceAsStream("/" + archive);
        if (stream == null) {
            throw new RuntimeException(archive + ": not found");
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            try {
                in.skipBytes(offset);
                byte[] entry = new byte[in.readInt()];
                in.readFully(entry);
                return entry;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(archive + ": " + e);
        }
    }

    /**
     * Keeps the values in the record store's one record, replacing what an earlier save kept.
     */
    public static void saveRecord(int[] values)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(RECORD_STORE + ": " + e);
        }
    }

    /**
     * The count values of the last save; count zeros while nothing has been saved.
     */
    public static int[] loadRecord(int count)
    {
        int[] values = new int[count];
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    for (int i = 0; i < count; ++i) {
                        values[i] = in.readInt();
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(RECORD_STORE + ": " + e);
        }
        return values;
    }
}
