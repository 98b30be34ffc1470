/*
 * Keeps six category slots of service entries in record stores moto1 to moto6, plus per-slot
 * update dates and logs in a store named option, and drives the screens that show them. A startup
 * thread loads every store, or seeds them from bundled /data/motoN.txt resources when stores are
 * missing or unreadable, then sets ready. Opening a slot filters its raw entries, splits them into
 * nine-field rows and shows a menu. An item can then be ordered by SMS, or the slot refreshed by
 * HTTP download, which rewrites its store and log. Shared fields selectedSlot, selectedItem and
 * records tie these steps together, so openSlot must run before showSelection or sendSms.
 */
package com.a.ui;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Methods run on UI callbacks and on three kinds of worker thread (startup, download, SMS);
 * openSlot, showSelection, replaceRecords and setScreen lock this object, while the other shared
 * fields are used without a lock.
 */
public class ContentManager {

    /**
     * Set by the constructor and cleared by closeConnections, but only when no close failed.
     */
    public static ContentManager instance = null;

    /**
     * Screen last passed to setScreen; message forms are shown without touching it, so their
     * return command goes back here.
     */
    private Displayable displayable = null;
    private CategoryCanvas progressCanvas = null;
    private MenuList menuList = null;
    private ServiceInfoForm serviceInfoForm = null;
    private UpdatePromptForm updatePromptForm = null;
    private UpdateRecordForm updateRecordForm = null;

    /**
     * Index of the open slot, 0 to 5, used to pick the store name, the category name and the
     * download file.
     */
    int selectedSlot = 0;
    /**
     * Row of records chosen in the menu; sendSms reads its fields.
     */
    int selectedItem = 0;

    /**
     * One HTTP connection per slot, held while that slot's DownloadTask runs so closeConnections
     * can close it.
     */
    private HttpConnection[] connections = { null, null, null, null, null, null };

    private DownloadTask downloader = null;
    /**
     * True while no download runs for the slot; DownloadTask clears it at start and its finally
     * block sets it back, so startDownload refuses a second concurrent download of the same slot.
     */
    private boolean[] downloadIdle = { true, true, true, true, true, true };

    private MessageConnection smsConnection = null;
    private SmsSender smsSender = null;

    /**
     * Per-slot switch checked last in isUpdateDue; a false entry suppresses the stale-data prompt
     * for that slot.
     */
    boolean[] promptUpdate = { true, true, true, true, true, true };

    /**
     * Date of each slot's last logged update in yyMMdd form, paired by index with updateLogs; both
     * are stored as option records 1 to 6 and 7 to 12.
     */
    String[] updateDates;
    String[] updateLogs;

    /**
     * Field 2 of each parsed row of the open slot, filled by parseRecords.
     */
    String[] slotNames;
    /**
     * Raw entries of the open slot after filterRecords; recordCount is its length and records its
     * parsed form, one row of nine fields per entry.
     */
    String[] slotRecords;
    int recordCount;
    String[][] records;

    /**
     * Raw entry strings of each slot as last read from its store or resource; each starts with '|'
     * and ends with '||', with field 8 holding a yyMMdd date.
     */
    private String[][] slotData = null;

    /**
     * openSlot does nothing until StartupTask sets this.
     */
    public boolean ready = false;
    /**
     * A successful startup adds 10 for the option store and 10 per slot, 10 + 6 × 10 = 70, which
     * equals maxProgress.
     */
    public int progress = 0;
    public int maxProgress = 70;

    public ContentManager() {
        instance = this;
        ready = false;

        // The progress canvas is shown before any data exists; the startup thread repaints it as
        // progress grows.
        progressCanvas = new CategoryCanvas(this);
        showLoadingScreen();

        // loadSlot replaces this array with one sized to the slot's entry count.
        slotRecords = new String[20];
        recordCount = 0;
        records = null;

        updateDates = new String[6];
        updateLogs = new String[6];
        // writeUTF throws on null, so empty strings give saveOptions(true) something to write
        // before any option store exists.
        for (int i = 0; i < 6; i++) {
            updateDates[i] = new String("");
            updateLogs[i] = new String("");
        }

        // Filled per slot by loadAll or saveAll on the startup thread.
        slotData = new String[6][];

        // Store access runs off the UI thread; until it finishes, ready stays false.
        new Thread(new StartupTask()).start();
    }

    public void refresh() {
        showLoadingScreen();
    }

    /**
     * StartupTask calls this once ready is set, so the canvas is shown and repainted again.
     */
    public void showLoadingScreen() {
        setScreen(progressCanvas);
        progressCanvas.repaint();
    }

    public void showUpdateRecord() {
        updateRecordForm = new UpdateRecordForm(this);
        setScreen(updateRecordForm);
    }

    /**
     * Rebuilds rows only when none are cached or another slot is asked for; replaceRecords clears
     * records to force a rebuild of the same slot. On a filter or parse failure the current screen
     * stays.
     */
    public synchronized void openSlot(int slot) {
        if (!ready) {
            return;
        }
        if (records == null || slot != selectedSlot) {
            if (loadSlot(slot) < 0) {
                return;
            }

            if (parseRecords() < 0) {
                return;
            }
        }

        // Set only after both loading steps succeed.
        selectedSlot = slot;

        if (menuList != null) {
            menuList = null;
        }
        menuList = new MenuList(this);
        setScreen(menuList);
        // The stale-data prompt replaces the menu on screen, and displayable then points at the
        // prompt.
        if (isUpdateDue(selectedSlot)) {
            showUpdatePrompt(selectedSlot);
        }
    }

    /**
     * Returns true only when every row of the currently parsed records has a field-8 date more
     * than 30 days old and the slot's promptUpdate flag is set. It reads records and recordCount,
     * so the slot argument selects only the flag.
     */
    public boolean isUpdateDue(int slot) {
        int expiredCount = 0;
        Date expireDate = new Date();
        // 30 days ago
        expireDate.setTime(expireDate.getTime() - 2592000000l);
        // Dates become yyMMdd integers such as 240305, so within one century a larger number is a
        // later day and plain subtraction compares them.
        String expireDateStr = formatDate(expireDate);
        int expire = 0;
        int date = 0;

        try {
            expire = Integer.parseInt(expireDateStr);
        } catch (NumberFormatException e) {
        }

        for (int i = 0; i < recordCount; i++) {
            try {
                // A field that fails to parse keeps the previous row's value, or 0 for the first
                // row, and 0 counts as expired.
                date = Integer.parseInt(records[i][8]);
            } catch (NumberFormatException e) {
            }

            // Example: expire 240214 and date 240110 give 104 > 0, so the row is stale; a row
            // dated 240214 or later is not.
            if (expire - date > 0) {
                expiredCount++;
            }
        }

        // Only when every record is older than 30 days
        if (expiredCount < recordCount) {
            // With no rows, expiredCount 0 is not below 0, so only the flag decides.
            return false;
        }

        if (!promptUpdate[slot]) {
            return false;
        }

        return true;
    }

    public void showUpdatePrompt(int slot) {
        updatePromptForm = new UpdatePromptForm(this);
        setScreen(updatePromptForm);
    }

    public synchronized void showSelection(int item) {
        // Stores the chosen row index for sendSms before the info form opens.
        selectedItem = item;
        serviceInfoForm = new ServiceInfoForm(this);
        setScreen(serviceInfoForm);
    }

    public void startDownload() {
        // DownloadTask reads selectedSlot when its thread starts, so the slot checked here is the
        // one downloaded only if the selection has not changed meanwhile.
        if (downloadIdle[selectedSlot]) {
            downloader = new DownloadTask();
            new Thread(downloader).start();
        } else {
            showMessage(Strings.warningLabel, Strings.updatingMsg);
        }
    }

    public void sendSms() {
        // Takes field 7 as message text, 6 as address, 5 as provider, 4 as hotline and 2 as name
        // from the chosen row; the send and its outcome message happen on a separate thread.
        smsSender = new SmsSender(records[selectedItem][7],
                records[selectedItem][6], // number
                records[selectedItem][5],
                records[selectedItem][4],
                records[selectedItem][2], // name
                Strings.categoryNames[selectedSlot]);
        new Thread(smsSender).start();
    }

    public void showMessage(String title, String msg) {
        // Shows the form without setScreen, so displayable still names the screen the form returns
        // to.
        MCMidlet.show(new MessageForm(this, title, msg));
    }

    /**
     * Closes the connection of each slot with a download in progress; an IOException on any close
     * returns at once, leaving later slots open and instance set.
     */
    public void closeConnections() {
        for (int i = 0; i < 6; i++) {
            if (!downloadIdle[i]) {
                if (connections[i] != null) {
                    try {
                        connections[i].close();
                        downloadIdle[i] = false;
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }
        instance = null;
    }

    /**
     * Closes downloads first, then hands the display back to the main menu.
     */
    public void exit() {
        closeConnections();
        System.gc();
        MenuCanvas.instance.showMenu();
    }

    /**
     * Seeds all six slot stores from bundled resources: for each slot it reads the resource into
     * slotData, recreates the store empty and adds each entry as writeUTF bytes, so record ids run
     * from 1 in entry order as readRecords expects. Each finished slot adds 10 to progress.
     */
    private int saveAll() {
        InputStream in = null;
        RecordStore recordStore = null;

        try {
            for (int slot = 0; slot < 6; slot++) {
                slotData[slot] = readSlotFile(slot);
                // an interrupted first start may have left part of the entries
                try {
                    // Deleting first drops any partial store; a missing store is the normal
                    // first-run case.
                    RecordStore.deleteRecordStore("moto" + (slot + 1));
                } catch (RecordStoreNotFoundException e) {
                }
                recordStore = RecordStore.openRecordStore("moto" + (slot + 1), true);
                for (int i = 0; i < slotData[slot].length; i++) {
                    byte[] raw = toBytes(slotData[slot][i]);
                    if (raw != null) {
                        recordStore.addRecord(raw, 0, raw.length);
                    } else {
                        // An entry that cannot be encoded stops seeding with no message shown.
                        recordStore.closeRecordStore();
                        return -1;
                    }
                }

                recordStore.closeRecordStore();

                progress += 10;
                progressCanvas.repaint();
            }
        } catch (RecordStoreException e) {
            // The store may still be open when the exception hits, so it is closed before the
            // failure message.
            closeStore(recordStore);
            showMessage(Strings.failLabel, Strings.storageFailMsg);
            return -1;
        }
        return 0;
    }

    /**
     * Selects the entries of one slot by the second byte of each entry, the first character after
     * the leading '|'. Subtracting 1 and keeping the low nibble maps both 0x31..0x36 and
     * 0x41..0x46 to slots 0..5; for example 0x43 gives 0x42 & 0x0F = 2.
     */
    private String[] filterRecords(int slot, String rawRecords[]) {
        String[] result = null;
        int Ncount = 0;
        byte[] buf;
        int k = 0;

        // First pass only counts, to size the result.
        for (int i = 0; i < rawRecords.length; i++) {
            buf = rawRecords[i].getBytes();
            if (((buf[1] - 1) & 0x0F) == slot) {
                Ncount++;
            }
        }

        // Sized by the low-nibble test; the two passes below fill it in order.
        result = new String[Ncount];

        // Entries with high nibble 0x40 come first, then those with 0x30
        for (int i = 0; i < rawRecords.length; i++) {
            buf = rawRecords[i].getBytes();
            if (((buf[1] - 1) & 0x0F) == slot) {
                // Example: 0x41 has high nibble 0x40 and goes in this pass, while 0x31 has 0x30
                // and waits for the next one, so within a slot the 0x40 group precedes the 0x30
                // group and each keeps file order.
                if ((buf[1] & 0xF0) == 0x40) {
                    result[k++] = rawRecords[i];
                }
            }
        }

        for (int i = 0; i < rawRecords.length; i++) {
            buf = rawRecords[i].getBytes();
            if (((buf[1] - 1) & 0x0F) == slot) {
                if ((buf[1] & 0xF0) == 0x30) {
                    result[k++] = rawRecords[i];
                }
            }
        }

        return result;
    }

    /**
     * Caches the filtered entries and their count; parseRecords must follow before records matches
     * them.
     */
    private int loadSlot(int slot) {
        slotRecords = filterRecords(slot, slotData[slot]);
        if (slotRecords == null) {
            return -1;
        }
        recordCount = slotRecords.length;
        return 0;
    }

    /**
     * Overwrites 1-based record id in an existing slot store; opening with create false makes a
     * missing store fail as a RecordStoreException. If the text cannot be encoded nothing is
     * written, yet 0 is returned.
     */
    private int updateRecord(int slot, int id, String record) {
        RecordStore recodeStore = null;
        String recordStoreName;
        byte[] raw;

        recordStoreName = storeName(slot);
        if (recordStoreName == null) {
            return -1;
        }

        try {
            recodeStore = RecordStore.openRecordStore(recordStoreName, false);
            raw = toBytes(record);
            if (raw != null) {
                recodeStore.setRecord(id, raw, 0, raw.length);
            }
            recodeStore.closeRecordStore();
        } catch (RecordStoreException e) {
            closeStore(recodeStore);
            showMessage(Strings.failLabel, Strings.storageFailMsg);
            return -1;
        }

        return 0;
    }

    /**
     * Appends one entry to an existing slot store, with the same failure handling as updateRecord.
     */
    private int addRecord(int slot, String record) {
        RecordStore recodeStore = null;
        String recordStoreName;
        byte[] raw;

        recordStoreName = storeName(slot);
        if (recordStoreName == null) {
            return -1;
        }

        try {
            recodeStore = RecordStore.openRecordStore(recordStoreName, false);
            raw = toBytes(record);
            if (raw != null) {
                recodeStore.addRecord(raw, 0, raw.length);
            }
            recodeStore.closeRecordStore();
        } catch (RecordStoreException e) {
            closeStore(recodeStore);
            showMessage(Strings.failLabel, Strings.storageFailMsg);
            return -1;
        }

        return 0;
    }

    /**
     * Parses slotRecords into nine-field rows; recordCount from loadSlot already equals the row
     * count.
     */
    private int parseRecords() {
        records = parseEntries(slotRecords);
        if (records == null) {
            return -1;
        }

        slotNames = new String[recordCount];
        for (int i = 0; i < recordCount; i++) {
            slotNames[i] = records[i][2]; // name
        }

        return 0;
    }

    /**
     * Rewrites a slot store with the new entries, logs the update in the option store and, when
     * that slot's menu is on screen, reloads it. Deleting a store that does not exist throws and
     * lands in the failure branch, so the store must already exist; startup creates all six.
     */
    private synchronized int replaceRecords(int slot, String[] newRecords) {
        RecordStore recodeStore = null;
        String recordStoreName;

        recordStoreName = storeName(slot);
        if (recordStoreName == null) {
            return -1;
        }

        // Delete all records & add new records
        try {
            RecordStore.deleteRecordStore(recordStoreName);
            recodeStore = RecordStore.openRecordStore(recordStoreName, true);
            for (int i = 0; i < newRecords.length; i++) {
                byte[] raw = toBytes(newRecords[i]);
                if (raw != null) {
                    recodeStore.addRecord(raw, 0, raw.length);
                } else {
                    recodeStore.closeRecordStore();
                    return -1;
                }
            }
            recodeStore.closeRecordStore();
        } catch (RecordStoreException e) {
            closeStore(recodeStore);
            showMessage(Strings.failLabel, Strings.storageFailMsg);
            return -1;
        }

        // The log line is recorded under today's date; appendLog starts a fresh log when the date
        // differs from the stored one.
        appendLog(slot, formatDate(new Date()), Strings.updateMenuLabel + Strings.categoryNames[slot]
                                + Strings.columnMenusLabel);

        // Reload current Category
        if (slot == selectedSlot && displayable == menuList) {
            recordStoreName = storeName(selectedSlot);
            if (recordStoreName == null) {
                return -1;
            }
            String[] rawData = readRecords(recordStoreName);
            if (rawData == null) {
                return -1;
            }

            slotData[selectedSlot] = rawData;
            // Clearing records forces openSlot to refilter and reparse although the slot is
            // unchanged; openSlot's lock is already held here, and Java monitors are reentrant.
            records = null;
            openSlot(selectedSlot);
        }

        return 0;
    }

    /**
     * Closes quietly; used in catch blocks where the store may be closed already or never opened.
     */
    private void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Maps slot 0..5 to moto1..moto6; any other slot yields null, which callers treat as failure.
     */
    private String storeName(int slot) {
        String recordStoreName;

        switch (slot) {
        case 0:
            recordStoreName = new String("moto1");
            break;
        case 1:
            recordStoreName = new String("moto2");
            break;
        case 2:
            recordStoreName = new String("moto3");
            break;
        case 3:
            recordStoreName = new String("moto4");
            break;
        case 4:
            recordStoreName = new String("moto5");
            break;
        case 5:
            recordStoreName = new String("moto6");
            break;
        default:
            return null;
        }

        return recordStoreName;
    }

    /**
     * Reads every record of the named store in id order 1..n and decodes each with fromBytes, so
     * ids must be contiguous from 1, which holds for stores filled by adds right after creation.
     * On any store error it creates the store empty, so it exists on later calls, and returns
     * null.
     */
    private String[] readRecords(String recordStoreName) {
        RecordStore recodeStore = null;
        int i = 0;
        String name = null;
        byte[] rawData;

        try {
            if (recordStoreName.equals("option")) {
                name = Strings.paramConfigLabel;
            }

            if (recordStoreName.equals("moto1")) {
                name = Strings.categoryNames[0];
            }
            if (recordStoreName.equals("moto2")) {
                name = Strings.categoryNames[1];
            }
            if (recordStoreName.equals("moto3")) {
                name = Strings.categoryNames[2];
            }
            if (recordStoreName.equals("moto4")) {
                name = Strings.categoryNames[3];
            }
            if (recordStoreName.equals("moto5")) {
                name = Strings.categoryNames[4];
            }
            if (recordStoreName.equals("moto6")) {
                name = Strings.categoryNames[5];
            }

            recodeStore = RecordStore.openRecordStore(recordStoreName, false);
            String[] record = new String[recodeStore.getNumRecords()];
            for (i = 0; i < record.length; i++) {
                rawData = recodeStore.getRecord(i + 1); // Record id start
                                                        // with 1
                record[i] = fromBytes(rawData);
            }
            recodeStore.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            closeStore(recodeStore);
            try {
                RecordStore.openRecordStore(recordStoreName, true).closeRecordStore();
            } catch (RecordStoreException e2) {
            }

            return null;
        }
    }

    // Splits each entry into nine '|'-separated fields
    private String[][] parseEntries(String entries[]) {
        int itemid = 0, fieldid = 0;
        int count = 0;
        int pos0 = 0, pos1 = 0;
        int fieldNum = 9;
        String[][] records;

        count = entries.length;
        records = new String[count][fieldNum];

        itemid = 0;
        while (itemid < count) {
            pos0 = 0;
            pos1 = 0;
            // Fields start after the first '|'; each following '|' closes one field, whose text
            // between the two bars is trimmed. Example: "|a| b |c|d|e|f|g|h|i||" yields a, b, c
            // through i; the last bar is not read.
            while (entries[itemid].charAt(pos0) != '|') {
                pos0++;
            }
            pos1 = pos0;
            pos0++;
            fieldid = 0;
            while (fieldid < fieldNum) {
                if (entries[itemid].charAt(pos0) == '|') {
                    records[itemid][fieldid] = entries[itemid].substring(pos1 + 1, pos0);
                    records[itemid][fieldid] = records[itemid][fieldid].trim();
                    pos1 = pos0;
                    pos0++;

                    fieldid++;
                    continue;
                }
                pos0++;
                // Running off the end before nine fields are closed makes the whole parse return
                // null, which callers report as failure.
                if (pos0 >= entries[itemid].length()) {
                    return null;
                }
            }

            itemid++;
        }

        return records;
    }

    /**
     * Formats as yyMMdd: 5 March 2024 gives year 24, month 2 + 1 = 3 since Calendar months start
     * at 0, day 5, hence "240305".
     */
    private String formatDate(Date currentDate) {
        int year, month, date;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        year = calendar.get(Calendar.YEAR) - 2000;
        month = calendar.get(Calendar.MONTH) + 1;
        date = calendar.get(Calendar.DATE);

        String dateString = (year < 10 ? "0" : "") + Integer.toString(year)
                + (month < 10 ? "0" : "") + Integer.toString(month)
                + (date < 10 ? "0" : "") + Integer.toString(date);

        return dateString;
    }

    /**
     * Option records 1 to 6 hold the dates and 7 to 12 the logs; fewer than 12 records means the
     * store is incomplete, and -1 sends startup to the seeding path.
     */
    public int loadOptions() {
        String[] rawData = readRecords("option");
        if (rawData == null) {
            return -1;
        }

        if (rawData.length < 12) {
            return -1;
        }

        for (int i = 0; i < 6; i++) {
            updateDates[i] = rawData[i];
        }

        for (int i = 0; i < 6; i++) {
            updateLogs[i] = rawData[6 + i];
        }

        return 0;
    }

    /**
     * Rewrites one slot's date and log in place at record ids id + 1 and id + 7; the store must
     * already hold 12 records, otherwise setRecord throws and the error text is shown.
     */
    public int saveOption(int id) {
        RecordStore recordStore = null;
        byte[] raw;

        try {
            recordStore = RecordStore.openRecordStore("option", true);
            raw = toBytes(updateDates[id]);
            recordStore.setRecord(id + 1, raw, 0, raw.length);
            raw = toBytes(updateLogs[id]);
            recordStore.setRecord(6 + id + 1, raw, 0, raw.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            closeStore(recordStore);
            showMessage("error", e.toString());
            return -1;
        }

        return 0;
    }

    /**
     * With true the 12 records are appended, getting ids 1..12 only when the store starts empty;
     * with false ids 1..12 are overwritten. Both branches open with create true.
     */
    public int saveOptions(boolean isNewCrete) {
        RecordStore recordStore = null;
        byte[] raw;

        try {
            if (isNewCrete) {
                recordStore = RecordStore.openRecordStore("option", true);
            } else {
                recordStore = RecordStore.openRecordStore("option", true);
            }

            for (int i = 0; i < 6; i++) {
                raw = toBytes(updateDates[i]);
                if (raw != null) {
                    if (isNewCrete) {
                        recordStore.addRecord(raw, 0, raw.length);
                    } else {
                        recordStore.setRecord(i + 1, raw, 0, raw.length);
                    }
                } else {
                    recordStore.closeRecordStore();
                    return -1;
                }
            }

            for (int i = 0; i < 6; i++) {
                raw = toBytes(updateLogs[i]);
                if (raw != null) {
                    if (isNewCrete) {
                        recordStore.addRecord(raw, 0, raw.length);
                    } else {
                        recordStore.setRecord(6 + i + 1, raw, 0, raw.length);
                    }
                } else {
                    recordStore.closeRecordStore();
                    return -1;
                }
            }

            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            closeStore(recordStore);
            showMessage("error", Strings.storageFailMsg);
            return -1;
        }
        return 0;
    }

    /**
     * writeUTF output is a two-byte big-endian length followed by modified UTF-8, the framing
     * fromBytes and readSlotFile rely on; text over 65535 encoded bytes throws and yields null.
     */
    public byte[] toBytes(String msg) {
        ByteArrayOutputStream bs = null;
        DataOutputStream ds;
        try {
            bs = new ByteArrayOutputStream();
            ds = new DataOutputStream(bs);
            ds.writeUTF(msg);
            return bs.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reverses toBytes; a length prefix that does not match the bytes that follow gives null.
     */
    public String fromBytes(byte[] b) {
        ByteArrayInputStream bs;
        DataInputStream ds;
        try {
            bs = new ByteArrayInputStream(b, 0, b.length);
            ds = new DataInputStream(bs);
            return ds.readUTF();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Keeps one day's log per slot: a new date resets the log before the line is added, so stored
     * date 240304 and date 240305 discard the old text. The result of saveOption is ignored, so 0
     * is returned even if writing failed.
     */
    private int appendLog(int slot, String date, String msg) {
        if (!date.equals(updateDates[slot])) {
            updateLogs[slot] = new String("");
            updateDates[slot] = date;
        }
        updateLogs[slot] = updateLogs[slot] + msg + "\n";

        saveOption(slot);

        return 0;
    }

    /**
     * Reads the option store and all six slot stores into memory, adding 10 to progress after
     * each; the first failure returns false so startup reseeds.
     */
    private boolean loadAll() {
        if (loadOptions() < 0) {
            return false;
        }

        progress += 10;
        progressCanvas.repaint();

        for (int slot = 0; slot < 6; slot++) {
            String recordStoreName = storeName(slot);
            if (recordStoreName == null) {
                return false;
            }

            String[] rawData = readRecords(recordStoreName);
            if (rawData == null) {
                return false;
            }

            slotData[slot] = rawData;

            progress += 10;
            progressCanvas.repaint();
        }

        return true;
    }

    /**
     * Creates the option store with empty dates and logs, then seeds the slot stores from
     * resources.
     */
    private boolean loadFallback() {
        if (saveOptions(true) < 0) {
            return false;
        }

        progress += 10;
        progressCanvas.repaint();

        if (saveAll() < 0) {
            return false;
        }

        return true;
    }

    /**
     * Shares the lock with openSlot and showSelection, so displayable and the shown screen change
     * together.
     */
    public synchronized void setScreen(Displayable newCanvas) {

        displayable = newCanvas;
        MCMidlet.show(newCanvas);
    }

    /**
     * Loads a bundled slot resource, splits it into entries and returns them rebuilt with today's
     * date in field 8; null when the resource is absent, empty or has no '|'.
     */
    public String[] readSlotFile(int slot) {
        String fileName = "/data/moto" + (slot + 1) + ".txt";
        InputStream in = getClass().getResourceAsStream(fileName);
        // Reads 1024-byte chunks into a 10240-byte buffer; a chunk that would pass the buffer end
        // throws, and the catch keeps the bytes already read. A missing resource leaves in null,
        // and that exception is caught the same way with recordSize still 0.
        final int BUF_SIZE = 10240;
        byte[] buffer = new byte[BUF_SIZE];

        final int RECORD_LENGTH = 1024;
        int recordSize = 0;
        int start = 0;
        int length = 0;

        try {
            while ((length = in.read(buffer, recordSize, RECORD_LENGTH)) > 0) {
                recordSize += length;
            }

            in.close();
            in = null;
        } catch (IOException ex) {
        } catch (Exception ex) {
        }

        if (recordSize == 0) {
            return null;
        }

        // Find first occurrence '|'
        int pos = 0;
        for (pos = 0; pos < recordSize; pos++) {
            if (buffer[pos] == '|') {
                start = pos;
                break;
            }
        }
        if (pos == recordSize) {
            return null;
        }

        // Search record, identified by '||'
        final int MAX_ENTRY_COUNT = 20;
        // Row n holds the offsets of entry n's opening '|' and of the second bar of the '||' that
        // closes it; at most 20 entries are taken and the rest of the data is ignored.
        int[][] entryPosition = new int[MAX_ENTRY_COUNT][2];
        for (int i = 0; i < MAX_ENTRY_COUNT; i++) {
            entryPosition[i][0] = -1;
            entryPosition[i][1] = -1;
        }

        int entryNum = 0;
        for (pos = start; pos < recordSize; pos++) {
            if (buffer[pos] == '|' && entryPosition[entryNum][0] == -1) {
                entryPosition[entryNum][0] = pos;
            }
            // A bar preceded by a bar ends the current entry, so an empty field inside an entry
            // would end it there too.
            if (pos > 0 && buffer[pos] == '|' && buffer[pos - 1] == '|'
                                    && entryPosition[entryNum][1] == -1) {
                entryPosition[entryNum][1] = pos;
                entryNum += 1;
                if (entryNum >= MAX_ENTRY_COUNT) {
                    break;
                }
            }
        }

        // An entry that opened but never reached '||' is dropped.
        if (entryPosition[entryNum - 1][1] == -1) {
            entryNum -= 1;
        }

        String[] result = new String[entryNum];

        for (int i = 0; i < entryNum; i++) {
            // Example: an entry from offset 10 to 49 has len 40, so b becomes 0x00, 0x28 and those
            // 40 bytes, the framing writeUTF produces, and fromBytes decodes the raw bytes as
            // modified UTF-8.
            int len = entryPosition[i][1] - entryPosition[i][0] + 1;
            byte[] b = new byte[len + 2];
            for (int j = 0; j < len; j++) {
                b[j + 2] = buffer[j + entryPosition[i][0]];
            }

            b[0] = (byte) ((len >> 8) & 0xff);
            b[1] = (byte) (len & 0xff);

            result[i] = fromBytes(b);
        }

        buffer = null;

        String[][] records = parseEntries(result);
        if (records == null) {
            return null;
        }

        // Rebuilds each entry with trimmed fields 0..7 and today's date in field 8, so freshly
        // seeded entries count as current in isUpdateDue.
        for (int i = 0; i < entryNum; i++) {
            result[i] = "|" + records[i][0] + "|" + records[i][1] + "|"
                                    + records[i][2] + "|" + records[i][3] + "|"
                                    + records[i][4] + "|" + records[i][5] + "|"
                                    + records[i][6] + "|" + records[i][7] + "|"
                                    + formatDate(new Date()) + "||";
        }

        return result;
    }

    /**
     * Sends one SMS on its own thread and reports the result with a message form; the connection
     * is kept in the outer smsConnection field.
     */
    class SmsSender implements Runnable {

        private String message;
        private String address;
        private String provider;
        private String hotline;
        private String serviceName;
        private String category;

        public SmsSender(String message, String address, String provider,
                                String hotline, String serviceName, String category) {
            this.message = message;
            this.address = address;
            this.provider = provider;
            this.hotline = hotline;
            this.serviceName = serviceName;
            this.category = category;
        }

        public void run() {
            try {
                // SecurityException covers a refused messaging permission; each failure here ends
                // the run before any message is built.
                smsConnection = (MessageConnection) Connector.open("sms://" + address);
            } catch (IOException e) {
                showMessage(Strings.warningLabel, Strings.smsFailMsg);
                return;
            } catch (SecurityException e) {
                showMessage(Strings.warningLabel, Strings.smsPermissionMsg);
                return;
            } catch (NullPointerException e) {
                showMessage(Strings.warningLabel, e.toString());
                return;
            }

            try {
                TextMessage textMsg = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                textMsg.setPayloadText(message);
                textMsg.setAddress("sms://" + address);
                smsConnection.send(textMsg);
                smsConnection.close();

                // The success text is assembled from category, service name, provider twice and
                // hotline.
                showMessage(Strings.thanksMsg, Strings.subscribedMsg + category
                                        + Strings.columnOfLabel + serviceName
                                        + Strings.infoTextLong + provider
                                        + Strings.serviceNoticeText + provider
                                        + Strings.serviceLabel + hotline);
            } catch (IOException e) {
                showMessage(Strings.failLabel, Strings.sendLabel + category
                                        + Strings.columnOfLabel + serviceName
                                        + Strings.orderFailMsg);
            } catch (Exception e) {
                showMessage(Strings.failLabel,
                                        Strings.sendLabel + category + Strings.columnOfLabel
                                                                + serviceName + Strings.orderFailMsg);
            } finally {
                // Runs after the close in the try as well, so a second close, or one after a
                // failed send, throws into the empty handlers.
                try {
                    smsConnection.close();
                } catch (IOException closeException) {
                } catch (Exception closeException) {
                }
            }
        }
    }

    /**
     * Downloads the selected slot's data file, parses it like readSlotFile and replaces the slot
     * store through replaceRecords. The slot is captured once at start, so every later index uses
     * the same slot even if the selection changes.
     */
    class DownloadTask implements Runnable {

        InputStream input = null;
        int slot = 0;

        public void run() {
            slot = selectedSlot;
            try {
                downloadIdle[slot] = false;
                // The URL is the gateway, '/', the user agent and the slot's data file name; the
                // X-Online-Host header carries the server host.
                connections[slot] = (HttpConnection) Connector.open(MCMidlet.instance.getGateway() + "/"
                                        + MCMidlet.instance.getUserAgent()
                                        + Strings.dataFileNames[slot]);
                connections[slot].setRequestMethod(HttpConnection.GET);
                connections[slot].setRequestProperty("X-Online-Host", Strings.serverHost);
                connections[slot].setRequestProperty("Accept", "*");
                connections[slot].setRequestProperty("Accept-Charset", "utf-8");
                connections[slot].setRequestProperty("User-Agent", "MotoCity-"
                                        + MCMidlet.instance.getUserAgent() + "/1.0");
                connections[slot].setRequestProperty("Connection", "Close");
                if (connections[slot].getResponseCode() == HttpConnection.HTTP_OK) {
                    input = connections[slot].openInputStream();
                    // This local progress counts bytes read and shadows the manager's progress
                    // field, so the loading bar is untouched.
                    int length = (int) connections[slot].getLength();
                    int progress = 0;
                    byte[] buf = new byte[Math.max(length, 0)];
                    int size = 0;
                    // getLength returns -1 when no length is known; then the whole stream is read
                    // byte by byte and progress equals length, so the loop below is skipped.
                    if (length < 0) {
                        // no length given: read to the end of the stream
                        ByteArrayOutputStream all = new ByteArrayOutputStream();
                        for (size = input.read(); size >= 0; size = input.read()) {
                            all.write(size);
                        }
                        buf = all.toByteArray();
                        length = progress = buf.length;
                    }
                    // Reads what available() reports, or the remaining bytes when it reports 0;
                    // end of stream stops early, which the length check below turns into an error.
                    while (progress < length) {
                        int available = input.available();
                        if (available > 0) {
                            size = input.read(buf, progress, available);
                        } else {
                            size = input.read(buf, progress, length - progress);
                        }
                        if (size < 0) {
                            break;
                        }
                        progress += size;
                    }

                    input.close();
                    input = null;

                    if (progress != length) {
                        downloadIdle[slot] = true;
                        showMessage(Strings.failLabel, Strings.categoryNames[slot]
                                                + Strings.columnUpdateErrMsg);
                        return;
                    }

                    // Search for '|'
                    int pos = 0;
                    // An empty body gives length 0 and pos 0, which also takes this error branch.
                    for (pos = 0; pos < length; pos++) {
                        if (buf[pos] == '|') {
                            break;
                        }
                    }
                    if (pos == length) {
                        showMessage(Strings.failLabel, Strings.categoryNames[slot]
                                                + Strings.columnUpdateErrMsg);
                        downloadIdle[slot] = true;
                        return;
                    }

                    // Search record, identified by '||'
                    final int MAX_ENTRY_COUNT = 20;
                    int[][] entryPosition = new int[MAX_ENTRY_COUNT][2];
                    for (int i = 0; i < MAX_ENTRY_COUNT; i++) {
                        entryPosition[i][0] = -1;
                        entryPosition[i][1] = -1;
                    }

                    int entryNum = 0;
                    // Same entry scan as readSlotFile, starting at offset 0; bytes before the
                    // first '|' match neither test.
                    for (pos = 0; pos < length; pos++) {
                        if (buf[pos] == '|' && entryPosition[entryNum][0] == -1) {
                            entryPosition[entryNum][0] = pos;
                        }
                        if (pos > 0 && buf[pos] == '|' && buf[pos - 1] == '|'
                                                && entryPosition[entryNum][1] == -1) {
                            entryPosition[entryNum][1] = pos;
                            entryNum += 1;
                            if (entryNum >= MAX_ENTRY_COUNT) {
                                break;
                            }
                        }
                    }

                    if (entryPosition[entryNum - 1][1] == -1) {
                        entryNum -= 1;
                    }

                    String[] result = new String[entryNum];

                    for (int i = 0; i < entryNum; i++) {
                        int len = entryPosition[i][1] - entryPosition[i][0] + 1;
                        byte[] b = new byte[len + 2];
                        for (int j = 0; j < len; j++) {
                            b[j + 2] = buf[j + entryPosition[i][0]];
                        }

                        b[0] = (byte) ((len >> 8) & 0xff);
                        b[1] = (byte) (len & 0xff);

                        result[i] = fromBytes(b);
                    }

                    buf = null;

                    String[][] records = parseEntries(result);
                    if (records == null) {
                        downloadIdle[slot] = true;
                        showMessage(Strings.failLabel, Strings.categoryNames[slot]
                                                + Strings.columnUpdateErrMsg);
                        return;
                    }

                    for (int i = 0; i < entryNum; i++) {
                        result[i] = "|" + records[i][0] + "|" + records[i][1]
                                                + "|" + records[i][2] + "|" + records[i][3]
                                                + "|" + records[i][4] + "|" + records[i][5]
                                                + "|" + records[i][6] + "|" + records[i][7]
                                                + "|" + formatDate(new Date()) + "||";
                    }

                    // On failure replaceRecords has already shown its message; finally still marks
                    // the slot idle.
                    if (replaceRecords(slot, result) < 0) {
                        return;
                    }

                    downloadIdle[slot] = true;
                    showMessage(Strings.successLabel, Strings.categoryNames[slot]
                                                + Strings.columnUpdateOkMsg);
                } else {
                    // For a status other than 200 the server's response message is appended to the
                    // error text; the connection is closed and nulled here so finally skips it.
                    downloadIdle[slot] = true;
                    String responseMessage = connections[slot].getResponseMessage();
                    connections[slot].close();
                    connections[slot] = null;
                    showMessage(Strings.failLabel, Strings.categoryNames[slot]
                                                + Strings.columnUpdateErrMsg
                                                + responseMessage);

                }
            } catch (IOException e) {
                downloadIdle[slot] = true;
                showMessage(Strings.failLabel,
                                        Strings.categoryNames[slot] + Strings.columnUpdateErrMsg);
            } catch (Exception e) {
                // Any other exception, including a SecurityException when network access is
                // refused, gets the permission hint appended.
                downloadIdle[slot] = true;
                showMessage(Strings.failLabel,
                                        Strings.categoryNames[slot] + Strings.columnUpdateErrMsg
                                                                + Strings.networkPermissionMsg);
            } finally {
                // Cleans up on every path, including early returns, and marks the slot idle again.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ce) {
                    }
                    input = null;
                }
                if (connections[slot] != null) {
                    try {
                        connections[slot].close();
                    } catch (IOException ce) {
                    }
                    connections[slot] = null;
                }
                downloadIdle[slot] = true;
            }
        }
    }

    /**
     * Loads existing stores or seeds them, then sets ready and redraws.
     */
    class StartupTask implements Runnable {

        public StartupTask() {
        }

        public void run() {
            String[] recordStores = RecordStore.listRecordStores();
            boolean loaded = true;
            // Fewer than seven stores (six slots plus option), or none, means a first or
            // interrupted run, so stores are seeded from resources; a failed load of existing
            // stores is reseeded the same way.
            if (recordStores == null || recordStores.length < 7) {
                loaded = loadFallback();
            } else {
                if (!loadAll()) {
                    loaded = loadFallback();
                }
            }
            if (!loaded) {
                return; // the failure message stays shown
            }

            // Short pause before marking the content ready
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            ready = true;
            showLoadingScreen(); // Refresh current displayable
        }
    }

    /**
     * Message screen whose return command goes back to the owner's last screen set through
     * setScreen, or to the loading canvas if none has been set.
     */
    static class MessageForm
                    extends Form
                    implements CommandListener {

        private Command okCommand;
        private final ContentManager owner;

        MessageForm(ContentManager owner, String title, String message) {
            super(title);
            this.owner = owner;
            append(new StringItem(null, message));

            okCommand = new Command(Strings.returnLabel, Command.BACK, 1);
            addCommand(okCommand);
            setCommandListener(this);
        }

        public void commandAction(Command c, Displayable s) {
            if (c == okCommand) {
                if (owner.displayable != null) {
                    owner.setScreen(owner.displayable);
                } else {
                    owner.showLoadingScreen();
                }
            }
        }
    }
}
