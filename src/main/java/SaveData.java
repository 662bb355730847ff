import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps score, level, stage and 12 times as a single record in the "RallyDrive" record store.
 */
public final class SaveData {

    private RecordStore store = null;
    public static int savedScore = 0;
    public static int savedLevel = 1;
    public static int savedStage = 1;
    public static int[] savedTimes = new int[12];

    public SaveData() {
        try {
            // A fresh store gets default values written to it; otherwise the saved values
            // overwrite the static defaults.
            store = RecordStore.openRecordStore("RallyDrive", true);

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
        byte[] adata;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            store = RecordStore.openRecordStore("RallyDrive", false);
            // Record layout is 15 big-endian ints (60 bytes); load() has to read them in the same
            // order.
            dataoutputstream.writeInt(savedScore);
            dataoutputstream.writeInt(savedLevel);
            dataoutputstream.writeInt(savedStage);
            for (int i = 0; i < savedTimes.length; i++) {
                dataoutputstream.writeInt(savedTimes[i]);
            }
            adata = bytearrayoutputstream.toByteArray();
            // The first save adds the record, which gets ID 1; later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(adata, 0, adata.length);
            } else {
                store.setRecord(1, adata, 0, adata.length);
            }
            bytearrayoutputstream.reset();
            dataoutputstream.flush();
        } catch (Exception exception) {
            System.out.println("rms write   " + exception);
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception3) {
                System.out.println("close record   " + exception3);
            }
        }
    }

    private void load() {
        // The 400-byte buffer is much larger than the 60-byte record; getRecord throws if the
        // record does not fit.
        byte[] b1 = new byte[400];
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(b1);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            store = RecordStore.openRecordStore("RallyDrive", false);

            if (store.getNumRecords() > 0) {
                // The stream wraps b1 directly, so the bytes copied in here are what the reads
                // below return.
                store.getRecord(1, b1, 0);
                savedScore = datainputstream.readInt();
                savedLevel = datainputstream.readInt();
                savedStage = datainputstream.readInt();
                for (int j = 0; j < savedTimes.length; j++) {
                    savedTimes[j] = datainputstream.readInt();
                }
                bytearrayinputstream.reset();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("RMSSTORE rms read1111111");
        } finally {
            try {
                bytearrayinputstream.close();
                datainputstream.close();
                store.closeRecordStore();
            } catch (Exception exception3) {
                exception3.printStackTrace();
            }
        }
    }
}
