/*
 * Checks layer rules: which items a CycleList visits for each gender, when LayerSet writes its
 * choices into RecordStorage.defaultRecord, and which downloaded parts RecordStorage.loadParts
 * returns. Only the last test needs the emulated phone. In these cases the first digit of a name
 * decides gender: 0 shows for male, 1 for female and 2 for both.
 */
package com.garnotra.motocity.screens;

import static org.junit.Assert.*;

import com.garnotra.motocity.Phone;
import com.garnotra.motocity.RecordStorage;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LayerRulesTest {
    static CycleList list(LayerSet set, String... names) {
        CycleList list = new CycleList(set);
        for (String name : names)
            list.addItem(new LayerInfo(name, (byte) 1, (byte) 2, false));
        return list;
    }

    /**
     * Six calls cover at least one full round of the four items, whatever the starting point.
     */
    static Set<String> visited(CycleList list, boolean backward) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 6; i++)
            names.add(list.findNext(backward).fileName);
        return names;
    }

    @Test
    public void cycleListStepsOnlyThroughItemsOfTheGender() {
        LayerSet set = new LayerSet(false);
        CycleList list = list(set, "00501", "10501", "20502", "00503");
        assertEquals(new HashSet<>(java.util.Arrays.asList("00501", "20502", "00503")), visited(list, false));
        set.setFemale(true);
        assertEquals(new HashSet<>(java.util.Arrays.asList("10501", "20502")), visited(list, true));
        assertTrue(list.current().isFemaleItem());

        // step passes over the four items made by list, which have no recordId set, and stops only
        // on the one given recordId 7, in either direction.
        assertNull(list.step(false));
        LayerInfo downloaded = new LayerInfo("10512", (byte) 1, (byte) 2, false);
        downloaded.recordId = 7;
        list.addItem(downloaded);
        assertSame(downloaded, list.step(true));
        assertSame(downloaded, list.step(false));
        list.removeItem(downloaded);
        assertNull(list.step(false));
    }

    @Test
    public void choicesAreStoredOnlyWhenChanged() {
        // defaultRecord is shared static state that saveIfChanged writes, so it is copied here and
        // restored at the end.
        byte[] kept = RecordStorage.defaultRecord.clone();
        LayerSet set = new LayerSet(false);
        // Nine slots each hold six male and six female items. Slot i takes its selection from
        // bytes i and i + 9, so for slot 4 these are bytes 4 and 13; byte 18 holds the flag
        // checked below.
        for (int i = 0; i < 9; i++) {
            set.setSlot(i, list(set, "00001", "00002", "00003", "00004", "00005", "00006",
                    "10001", "10002", "10003", "10004", "10005", "10006"));
            set.getSlot(i).setSelection(RecordStorage.defaultRecord[i], RecordStorage.defaultRecord[i + 9]);
        }
        set.saveIfChanged();
        assertFalse(set.saveIfChanged());
        set.toggle(false, 4);
        assertTrue(set.saveIfChanged());
        assertEquals(set.getSlot(4).maleIndex, RecordStorage.defaultRecord[4]);
        assertFalse(set.saveIfChanged());
        set.toggle(true, 1);
        assertTrue(set.saveIfChanged());
        assertEquals(1, RecordStorage.defaultRecord[18]);
        System.arraycopy(kept, 0, RecordStorage.defaultRecord, 0, kept.length);
    }

    @Test
    public void entryWhosePartIsGoneIsDropped() throws Exception {
        Phone.start();
        LayerInfo item = new LayerInfo("00512", (byte) 63, (byte) 53, false);
        assertTrue(RecordStorage.saveEntry(item, new byte[] {1, 2, 3}) > 0);
        assertEquals(1, RecordStorage.loadParts().size());
        RecordStorage.deletePart(item.partId);
        assertEquals(0, RecordStorage.loadParts().size());
        assertTrue(RecordStorage.saveEntry(item, new byte[] {4}) > 0);
        assertEquals(1, RecordStorage.loadParts().size());

        // a parts store that cannot be read keeps the entries
        Field parts = RecordStorage.class.getDeclaredField("partsStore");
        parts.setAccessible(true);
        // With createIfNecessary false, openRecordStore throws if the store is absent, so PARTS3
        // must already exist from the saveEntry calls above.
        RecordStore closed = RecordStore.openRecordStore("PARTS3", false);
        closed.closeRecordStore();
        parts.set(null, closed);
        assertEquals(0, RecordStorage.loadParts().size());
        parts.set(null, null);
        assertEquals(1, RecordStorage.loadParts().size());
    }
}
