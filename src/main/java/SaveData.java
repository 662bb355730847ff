/*
 * Stores the settings as int fields in a fixed order: language, cars, stage, then each cup, all
 * written big-endian by DataOutputStream. The constructor creates the store, writes the defaults
 * when it is empty and loads the record otherwise. save and load each reopen the store and close
 * it around their work.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps language, cars, stage and 12 cups as one record in the "RallyDrive" record store.
 */
public final class SaveData {

    private RecordStore store = null;
    public static int savedLanguage = 0;
    public static int savedCars = 1;
    public static int savedStage = 1;
    public static int[] savedCups = new int[12];

    public SaveData() {
        try {
            store = RecordStore.openRecordStore("RallyDrive", true);

            // An empty store gets the default static values written as its first record, which
            // load then reads from record 1.
            if (store.getNumRecords() == 0) {
                save();
            } else {
                load();
            }

        } catch (Exception ex) {
            System.out.println("rms write11111111   " + ex);
        }
    }

    public final void save() {
        byte[] record;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            // MIDP counts opens, so the close in finally matches this open and leaves the
            // constructor's open in place.
            store = RecordStore.openRecordStore("RallyDrive", false);
            output.writeInt(savedLanguage);
            output.writeInt(savedCars);
            output.writeInt(savedStage);
            for (int i = 0; i < savedCups.length; i++) {
                output.writeInt(savedCups[i]);
            }
            record = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                // Record IDs start at 1 and only one record is kept, so later saves overwrite
                // record 1.
                store.setRecord(1, record, 0, record.length);
            }
            bytes.reset();
            output.flush();
        } catch (Exception exception) {
            System.out.println("rms write   " + exception);
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception closeException) {
                System.out.println("close record   " + closeException);
            }
        }
    }

    private void load() {
        // 400 bytes is more than the 60 bytes that a record of 15 ints needs; the reads stop after
        // those 15.
        byte[] record = new byte[400];
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream input = new DataInputStream(bytes);
        try {
            store = RecordStore.openRecordStore("RallyDrive", false);

            if (store.getNumRecords() > 0) {
                // The stream wraps record directly, so the bytes copied in here are what the reads
                // below return.
                store.getRecord(1, record, 0);
                // Fields are read in the order save writes them; the buffer is zero-filled beyond
                // the record, so a shorter record yields zeros for the missing fields.
                savedLanguage = input.readInt();
                savedCars = input.readInt();
                savedStage = input.readInt();
                for (int j = 0; j < savedCups.length; j++) {
                    savedCups[j] = input.readInt();
                }
                bytes.reset();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("RMSSTORE rms read1111111");
        } finally {
            try {
                bytes.close();
                input.close();
                store.closeRecordStore();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
        }
    }
}
