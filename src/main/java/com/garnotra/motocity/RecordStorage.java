/*
 * Persists application state in two RMS record stores. The main store holds the settings record
 * (id 1), a default-values record (id 2), two records seeded with an empty c element (ids 3 and
 * 4), and one entry per saved layer from id 5 up. The parts store holds each layer's data,
 * referenced from its entry by part id. Each method that touches a store opens it and closes it
 * again on success. The static fields mirror the settings record and are written back only through
 * saveSettings, and most errors are swallowed, leaving defaults or returning null, false or a
 * negative code.
 */
package com.garnotra.motocity;

import com.garnotra.motocity.screens.LayerInfo;
import com.garnotra.xml.XmlParser;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStorage {
    public static boolean firstRun = true;
    public static String userName = "";
    public static String password = "";
    public static boolean rememberPassword = false;

    private static String mainStoreName = "MOTO3";
    private static String partsStoreName = "PARTS3";

    private static RecordStore mainStore = null;
    private static RecordStore partsStore = null;

    /**
     * Copied into a fresh store as record 2; restoreDefaults overwrites this array in place from
     * that record and saveDefaults writes it back, so all callers share one mutable array.
     */
    public static byte[] defaultRecord = { 
        0, 0, 0, 0,
        0, 0, 0, 0,
        0, 1, 1,
        10, 8, 3,
        10, 10, 10, 10,
        0
    };

    private static final void openMainStore() throws RecordStoreException {
        if (null == mainStore)
            mainStore = RecordStore.openRecordStore(mainStoreName, true);
    }

    private static final void closeMainStore() throws RecordStoreException {
        if (null != mainStore)
            mainStore.closeRecordStore();
        mainStore = null;
    }

    private static final void openPartsStore() throws RecordStoreException {
        if (null == partsStore)
            partsStore = RecordStore.openRecordStore(partsStoreName, true);
    }
    
    private static final void closePartsStore() throws RecordStoreException {
        if (null != partsStore)
            partsStore.closeRecordStore();
        partsStore = null;
    }

    public static final void initStorage() {
        try {
            openMainStore();
            
            // An empty store means the first launch: the four fixed records are added in order so
            // they get ids 1 to 4, and the static fields keep their initial values, including
            // firstRun true.
            if (mainStore.getNumRecords() == 0) {
                byte[] buf = buildSettingsRecord();
                
                mainStore.addRecord(buf, 0, buf.length);
                mainStore.addRecord(defaultRecord, 0, defaultRecord.length);
                buf = "<c></c>".getBytes();
                mainStore.addRecord(buf, 0, 7);
                mainStore.addRecord(buf, 0, 7);
            } else 
                loadSettings(mainStore.getRecord(1));
            
            closeMainStore();
        } catch (RecordStoreException e) {
        }
    }
    
    public static void saveSettings() {
        writeRecord(1, buildSettingsRecord());
    }
    
    /**
     * Little-endian: 0x01020304 becomes {4, 3, 2, 1}; bytesToInt reads the bytes back from the
     * highest offset down to rebuild the value.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];        
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value & 255);
            value >>>= 8;            
        }        
        return bytes;        
    }
    
    public static int bytesToInt(byte[] bytes, int offset, int length)
    {
        int value = 0;
        for (int i = (offset + length) - 1; i >= offset; i--)
          value = (value << 8) | (bytes[i] & 255);
        return value;        
    }
    
    // Layout: name length, name, password length, password, two flag bytes
    public static void loadSettings(byte[] data) {
        if (0 == data[0])
            userName = "";
        else
            userName = XmlParser.decodeText(data, 1, data[0]);
        
        // Offsets advance by each length byte: for a 2-byte name the password length sits at index
        // 3 and its bytes start at index 4.
        int offset = 1 + data[0];
        if (0 == data[offset])
            password = "";
        else
            password = XmlParser.decodeText(data, offset + 1, data[offset]);

        offset += 1 + data[offset];
        rememberPassword = data[offset] == 1;
        firstRun = data[offset + 1] == 1;
    }
    
    /**
     * Builds the layout that loadSettings reads; the extra 4 bytes hold the two length bytes and
     * two flags. Example: a 2-byte escaped name and an empty password give 6 bytes {2, n0, n1, 0,
     * remember, firstRun}.
     */
    public static byte[] buildSettingsRecord() {
        byte[] nameBytes = XmlParser.escapeXml(userName);
        byte[] passBytes = XmlParser.escapeXml(password);
        // A null escape result is treated as an empty string.
        int nameLen = null == nameBytes ? 0 : nameBytes.length;
        int passLen = null == passBytes ? 0 : passBytes.length;
        byte[] buf = new byte[4 + nameLen + passLen];

        buf[0] = (byte) nameLen;
        buf[1 + nameLen] = (byte) passLen;
        buf[buf.length - 2] = (byte) (rememberPassword ? 1 : 0);
        buf[buf.length - 1] = (byte) (firstRun ? 1 : 0);

        if (0 < nameLen)
            System.arraycopy(nameBytes, 0, buf, 1, nameLen);
        if (0 < passLen)
            System.arraycopy(passBytes, 0, buf, nameLen + 2, passLen);

        return buf;
    }

    public static final void restoreDefaults() {
        try {
            openMainStore();
            // Reads record 2 into defaultRecord in place rather than allocating a new array.
            mainStore.getRecord(2, defaultRecord, 0);
            closeMainStore();
        } catch (RecordStoreException e) { }
    }

    public static final void saveDefaults() {
        writeRecord(2, defaultRecord);
    }

    public static final void writeRecord(int id, byte[] data) {
        try {
            openMainStore();
            mainStore.setRecord(id, data, 0, data.length);
            closeMainStore();
        } catch (RecordStoreException e) { 
        }
    }
    
    /**
     * Returns null when the store cannot be opened or the id is not present.
     */
    public static final byte[] readRecord(int id) {
        byte[] buf = null;
        
        try {
            openMainStore();
            buf = mainStore.getRecord(id);
            closeMainStore();
        } catch (RecordStoreException e) {
        }
        
        return buf;
    }
    
    // Entries past the first four records whose part is missing are deleted,
    // as are parts that no entry refers to.
    public static final Vector loadParts() {
        // Runs in three passes: collect every part id, then walk main-store entries above id 4,
        // matching each entry's partId and marking the matched part, then delete the unmatched
        // parts. Matched entries are returned as LayerInfo objects with recordId set.
        int[] ids = null;
        boolean[] matchStatus = null;
        Vector list = new Vector();

        try {
            openPartsStore();
            RecordEnumeration re = partsStore.enumerateRecords(null, null, false);
            int recs = re.numRecords();
            
            // With no parts the arrays stay null; the loops below then skip, every entry past id 4
            // is deleted, and the cleanup pass does nothing.
            if (recs > 0) {
                ids = new int[recs];
                matchStatus = new boolean[recs];
            }
            
            int i = recs;
            while (--i >= 0) {
                ids[i] = 0;
                matchStatus[i] = false;
            }
            
            i = 0;
            while (i < recs && re.hasNextElement()) {
                ids[i] = re.nextRecordId();
                i++;
            }
            
            closePartsStore();
        } catch (RecordStoreException e) {
            // If the parts store fails, the main store is left untouched and an empty list is
            // returned.
            return list;
        }

        try {
            openMainStore();
            RecordEnumeration re = mainStore.enumerateRecords(null, null, false); 

            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                boolean itemStatus = false;

                if (id > 4) {
                    LayerInfo li = new LayerInfo(mainStore.getRecord(id));
                    li.recordId = id; // need id for delete
                    int i = 0;
                    
                    // Linear search stops at the first part with the same id.
                    while (ids != null && i < ids.length && !itemStatus) {
                        if (ids[i] == li.partId) {
                            itemStatus = true;
                            matchStatus[i] = itemStatus;
                        }
                        i++;
                    }
                    
                    if (itemStatus)
                        list.addElement(li);
                    else
                        mainStore.deleteRecord(li.recordId);
                }
            }
            
            closeMainStore();
        } catch (RecordStoreException e) {
        }
       
        try {
            openPartsStore();
            for (int i = 0; null != matchStatus && i < matchStatus.length; i++)
                if (!matchStatus[i])
                    partsStore.deleteRecord(ids[i]);
            closePartsStore();
        } catch (RecordStoreException e) {
        }
        
        return list; 
    }
    
    public static final byte[] readPart(int partId) {
        // Stays null when the part is absent or the store fails.
        byte[] part = null;

        try {
            openPartsStore();
            part = partsStore.getRecord(partId);
            closePartsStore();
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        }

        return part;
    }
    
    public static final void deletePart(int partId) {
        try {
            openPartsStore();
            partsStore.deleteRecord(partId);
            closePartsStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns false only when the entry cannot be removed; failures deleting its part are ignored,
     * and the part is not touched if the entry delete fails.
     */
    public static final boolean deleteEntry(LayerInfo li) {
        try {
            openMainStore();
            mainStore.deleteRecord(li.recordId);
            closeMainStore();
        } catch (RecordStoreException e) { 
            return false;
        }

        deletePart(li.partId);
        return true;
    }
    
    public static final int saveEntry(LayerInfo li, byte[] data) {
        // Result codes: a positive part id on success, -1 when a store is full, -2 for any other
        // failure.
        int id = -2;
        
        try {
            openPartsStore();
            id = partsStore.addRecord(data, 0, data.length);
            closePartsStore();
        } catch (RecordStoreFullException e) {
            id = -1;
        } catch (RecordStoreException e) {
            id = -2;
        }
        
        if (0 < id) {
            try {
                li.partId = id;
                openMainStore();
                // The entry's own id is read before adding so it can be stored inside the record;
                // this relies on addRecord using that next id.
                li.recordId = mainStore.getNextRecordID();
                byte[] name = li.fileName.getBytes();
                // Entry layout: x, y, a top flag byte, recordId and partId as 4 little-endian
                // bytes each, then the file name bytes from offset 11.
                byte[] buf = new byte[11 + name.length];
                buf[0] = li.x;
                buf[1] = li.y;
                buf[2] = (byte) (li.coversTop ? 1 : 0);
                System.arraycopy(intToBytes(li.recordId), 0, buf, 3, 4);
                System.arraycopy(intToBytes(li.partId), 0, buf, 7, 4);
                System.arraycopy(name, 0, buf, 11,
                        buf.length - 11);
                mainStore.addRecord(buf, 0, buf.length);
                closeMainStore();
            } catch (RecordStoreFullException e) {
                id = -1; 
            } catch (RecordStoreException e) {
                id = -2; 
            } catch (Exception e) {
                id = -2; 
            }
            
            // Rolls back the part just added so no orphan part remains, and clears both ids on the
            // LayerInfo.
            if (id < 0) {
                deletePart(li.partId);
                li.recordId = 0;
                li.partId = 0;
            }
        }
        
        return id;
    }
}
