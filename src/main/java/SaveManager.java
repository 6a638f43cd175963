/*
 * Writes the player profile and best records into one record of a separate record store, and reads
 * them back in the same field order. save writes the bestRecords rows, the name, the counters, the
 * unlocked bytes and the total score through a DataOutputStream, then replaces record 1 or adds
 * it. load reads them in that order into the same static fields. A change to the order or type of
 * any field has to be made in both methods, or a stored record misreads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {

    public static void save() {
        byte[] data = null;
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outStream);
            // load reads every element of each row, so the two agree only while rows hold 3
            // entries.
            for (int i = 0; i < ScoreScreen.bestRecords.length; i++) {
                out.writeInt(ScoreScreen.bestRecords[i][0]);
                out.writeInt(ScoreScreen.bestRecords[i][1]);
                out.writeInt(ScoreScreen.bestRecords[i][2]);
            }
            out.writeUTF(PeopleScreen.defaultName);
            out.writeInt(PeopleScreen.level);
            out.writeInt(PeopleScreen.experience);
            // unlocked is written raw with no length prefix; load fills the same array, so its
            // size must not change between saves.
            out.write(PeopleScreen.unlocked);
            out.writeInt(PeopleScreen.bonusFlags[0]);
            out.writeInt(PeopleScreen.baseValue);
            out.writeInt(PurchaseScreen.hitCount);
            out.writeInt(PeopleScreen.selectedIndex);
            out.writeInt(PeopleScreen.multiplier);
            out.writeInt(PeopleScreen.minValue);
            out.writeInt(MainCanvas.progress);
            out.writeInt(PeopleScreen.titleIndex);
            out.writeLong(RhythmGame.totalScore);
            // If anything above throws, data stays null and the store step below fails inside its
            // own catch, so nothing is written.
            data = outStream.toByteArray();
            outStream.close();
            out.close();
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("JiTa_YYKC", true);
            // Record ids start at 1, so the first addRecord creates id 1 and later saves overwrite
            // it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e2) {
        } finally {
            RecordStoreUtil.close(store);
        }
    }

    public static boolean load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("JiTa_YYKC", true);
            // No record means no save yet; returning false leaves the fields untouched.
            if (store.getNumRecords() <= 0) {
                return false;
            }
            store.getNumRecords();
            byte[] data = store.getRecord(1);
            ByteArrayInputStream inStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(inStream);
            for (int i = 0; i < ScoreScreen.bestRecords.length; i++) {
                for (int field = 0; field < ScoreScreen.bestRecords[i].length; field++) {
                    ScoreScreen.bestRecords[i][field] = in.readInt();
                }
            }
            PeopleScreen.defaultName = in.readUTF();
            PeopleScreen.level = in.readInt();
            PeopleScreen.experience = in.readInt();
            in.read(PeopleScreen.unlocked);
            PeopleScreen.bonusFlags[0] = in.readInt();
            PeopleScreen.baseValue = in.readInt();
            PurchaseScreen.hitCount = in.readInt();
            PeopleScreen.selectedIndex = in.readInt();
            PeopleScreen.multiplier = in.readInt();
            PeopleScreen.minValue = in.readInt();
            MainCanvas.progress = in.readInt();
            PeopleScreen.titleIndex = in.readInt();
            RhythmGame.totalScore = in.readLong();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            RecordStoreUtil.close(store);
        }
    }
}
