package app.pet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved progress: one RMS record store, each key one record holding the key and its value.
 * save changes the value at once and flush writes the changed keys to RMS.
 */
public class GameStore {
    private static final String STORE_NAME = "pet_save";

    /**
     * Keys and their values at the first start.
     */
    private static final String[] FIRST_VALUES = new String[]{"exp", "0", "money", "0", "b_money", "0", "gk_curr", "0",
            "gk_jh", "0", "mj_zc_m", "0", "mj_m_jh", "0", "fys", "6", "g0_g", "0", "g1_g", "0", "g2_g", "0", "g3_g", "0",
            "g4_g", "0", "g5_g", "0", "g6_g", "0", "g7_g", "0", "g8_g", "0", "g9_g", "0"};

    private RecordStore records;
    private Hashtable values = new Hashtable();
    /**
     * Record id of each key already written.
     */
    private Hashtable recordIds = new Hashtable();
    /**
     * Keys saved since the last flush.
     */
    private Vector changed = new Vector();

    /**
     * Reads every record, then gives each key that has none its first-start value.
     */
    public void open() {
        try {
            this.records = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration all = this.records.enumerateRecords(null, null, false);
            while (all.hasNextElement()) {
                int id = all.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.records.getRecord(id)));
                String key = in.readUTF();
                this.values.put(key, in.readUTF());
                this.recordIds.put(key, new Integer(id));
            }
            all.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < FIRST_VALUES.length; i += 2) {
            if (!this.values.containsKey(FIRST_VALUES[i])) {
                save(FIRST_VALUES[i], FIRST_VALUES[i + 1]);
            }
        }
        flush();
    }

    /**
     * Returns {value, key}, or null for a key that was never saved.
     */
    public String[] load(String key) {
        String value = (String) this.values.get(key);
        if (value == null) {
            return null;
        }
        return new String[]{value, key};
    }

    public void save(String key, String value) {
        this.values.put(key, value);
        if (!this.changed.contains(key)) {
            this.changed.addElement(key);
        }
    }

    /**
     * Writes every key saved since the last flush to its record.
     */
    public void flush() {
        if (this.records == null) {
            return;
        }
        try {
            for (int i = 0; i < this.changed.size(); ++i) {
                String key = (String) this.changed.elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(key);
                out.writeUTF((String) this.values.get(key));
                out.close();
                byte[] data = bytes.toByteArray();
                Integer id = (Integer) this.recordIds.get(key);
                if (id == null) {
                    this.recordIds.put(key, new Integer(this.records.addRecord(data, 0, data.length)));
                } else {
                    this.records.setRecord(id.intValue(), data, 0, data.length);
                }
            }
            this.changed.removeAllElements();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes and closes the record store.
     */
    public void close() {
        flush();
        try {
            this.records.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        this.records = null;
    }
}
