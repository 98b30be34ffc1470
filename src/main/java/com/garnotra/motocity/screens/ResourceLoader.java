/*
 * Builds the avatar layer model for AvatarCanvas as a NetworkTask. It fills a LayerSet with nine
 * CycleLists of LayerInfo entries, applies the parts and selections stored in RecordStorage, then
 * starts image loading with this task. The steps in run depend on their order: defaults are
 * restored before any defaultRecord value is read, every slot exists before parts and selections
 * are applied, and loadImages comes last. Progress is reported at rising values from 1 to 20.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.RecordStorage;
import com.garnotra.picture.NetworkTask;
import java.util.Vector;

class ResourceLoader extends NetworkTask {
	/*********************************************************************
	 * Instance Variables
	 */
	private LayerSet resourceTable = null;
	/**
	 * The constructor passes this to setMessage, so the task carries the text from the moment it
	 * is created.
	 */
	private String loadingText = "正在装载资源......";

	/**
	 * Creates the loader with its loading text.
	 */
	public ResourceLoader() {
		super();
		setMessage(loadingText);
	}

	/**
	 * Builds the avatar layer lists and restores the stored selections.
	 */
	public final void run() {
		// Status and the first progress value are set before any record or list work starts.
		setStatus(2);
		setProgress(1);

		// Must stay ahead of every read of RecordStorage.defaultRecord below: index 18 is read on
		// the next line, and indices 0 to 17 are read at the end of run.
		RecordStorage.restoreDefaults();
		// The boolean is true only when defaultRecord[18] is exactly 1; 0 or any other value gives
		// false. Index 18 is the entry just after the two nine-entry blocks, 0–8 and 9–17, that
		// the selection loop reads.
		resourceTable = new LayerSet(RecordStorage.defaultRecord[18] == 1);
		// The canvas receives the set while it is still empty; the same reference is handed over
		// again at the end, once the lists and selections are filled.
		AvatarCanvas.instance.setModel(resourceTable);
		setProgress(3);

		// Each list is registered with setSlot before its entries are added, and slots 0 to 8 are
		// each filled once. The selection loop at the end calls getSlot(i) for all nine with no
		// null check, so every slot must be set here.
		CycleList uh = new CycleList(resourceTable);
		resourceTable.setSlot(0, uh);
		// LayerInfo takes an id string, two byte values and a flag. Every byte value in this
		// method lies between 0 and 100, inside the byte range of -128 to 127, so no cast changes
		// a number.
		uh.addItem(new LayerInfo("20601", (byte) 0, (byte) 0, false));
		uh.addItem(new LayerInfo("20602", (byte) 0, (byte) 0, false));
		uh.addItem(new LayerInfo("20603", (byte) 0, (byte) 0, false));
		uh.addItem(new LayerInfo("20604", (byte) 0, (byte) 0, false));
		uh.addItem(new LayerInfo("20605", (byte) 0, (byte) 0, false));
		uh.addItem(new LayerInfo("20606", (byte) 0, (byte) 0, false));
		uh.addItem(new LayerInfo("20607", (byte) 0, (byte) 0, false));
		// Progress is not reported after every slot: it is 4 here, then 5 after slot 2, 6 after
		// slot 4, 7 after slot 7 and 8 after slot 8.
		setProgress(4);
        
        CycleList bu = new CycleList(resourceTable);
		resourceTable.setSlot(1, bu);
		bu.addItem(new LayerInfo("00",(byte) 39, (byte) 55, false));
		bu.addItem(new LayerInfo("10",(byte) 59, (byte) 54, false));
		
		CycleList lo = new CycleList(resourceTable);
		resourceTable.setSlot(2, lo);
		lo.addItem(new LayerInfo("00501", (byte) 67, (byte) 92, false));
		lo.addItem(new LayerInfo("00502", (byte) 70, (byte) 98, false));
		// Slot 2 is the only slot with entries whose flag is true: four of its seventeen entries
		// (00503, 00508, 10501, 10505).
		lo.addItem(new LayerInfo("00503", (byte) 42, (byte) 60, true));
		lo.addItem(new LayerInfo("00504", (byte) 68, (byte) 94, false));
		lo.addItem(new LayerInfo("00505", (byte) 70, (byte) 94, false));
		lo.addItem(new LayerInfo("00506", (byte) 71, (byte) 93, false));
		lo.addItem(new LayerInfo("00507", (byte) 74, (byte) 97, false));
		lo.addItem(new LayerInfo("00508", (byte) 59, (byte) 56, true));
		lo.addItem(new LayerInfo("00509", (byte) 71, (byte) 95, false));
		lo.addItem(new LayerInfo("10501", (byte) 48, (byte) 55, true));
		lo.addItem(new LayerInfo("10502", (byte) 68, (byte) 99, false));
		lo.addItem(new LayerInfo("10503", (byte) 49, (byte) 99, false));
		lo.addItem(new LayerInfo("10504", (byte) 64, (byte) 97, false));
		lo.addItem(new LayerInfo("10505", (byte) 51, (byte) 55, true));
		lo.addItem(new LayerInfo("10506", (byte) 71, (byte) 99, false));
		lo.addItem(new LayerInfo("10507", (byte) 66, (byte) 100, false));
		lo.addItem(new LayerInfo("10508", (byte) 68, (byte) 96, false));
		setProgress(5);
		
		CycleList st = new CycleList(resourceTable);
		resourceTable.setSlot(3, st);
		st.addItem(new LayerInfo("00401", (byte) 53, (byte) 54, false));
		st.addItem(new LayerInfo("00402", (byte) 71, (byte) 62, false));
		st.addItem(new LayerInfo("00403", (byte) 73, (byte) 60, false));
		st.addItem(new LayerInfo("00404", (byte) 55, (byte) 57, false));
		st.addItem(new LayerInfo("00405", (byte) 61, (byte) 58, false));
		st.addItem(new LayerInfo("00406", (byte) 62, (byte) 51, false));
		st.addItem(new LayerInfo("00407", (byte) 73, (byte) 60, false));
		st.addItem(new LayerInfo("10401", (byte) 60, (byte) 54, false));
		st.addItem(new LayerInfo("10402", (byte) 63, (byte) 57, false));
		st.addItem(new LayerInfo("10403", (byte) 60, (byte) 55, false));
		st.addItem(new LayerInfo("10404", (byte) 55, (byte) 55, false));
		st.addItem(new LayerInfo("10405", (byte) 60, (byte) 54, false));
		st.addItem(new LayerInfo("10406", (byte) 59, (byte) 56, false));
		st.addItem(new LayerInfo("10407", (byte) 63, (byte) 57, false));
		st.addItem(new LayerInfo("10408", (byte) 69, (byte) 58, false));
		
		CycleList ma = new CycleList(resourceTable);
		resourceTable.setSlot(4, ma);
		ma.addItem(new LayerInfo("2010", (byte)71, (byte)14, false));
		ma.addItem(new LayerInfo("2011", (byte)71, (byte)14, false));
		ma.addItem(new LayerInfo("2012", (byte)71, (byte)14, false));
		setProgress(6);
		
		// Slot 5 is the longest list, with 28 entries; slot 1 is the shortest, with 2.
		CycleList ch = new CycleList(resourceTable);
		resourceTable.setSlot(5, ch);
		ch.addItem(new LayerInfo("00201",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("00202",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("00203",(byte)76, (byte) 30, false));
		ch.addItem(new LayerInfo("00204",(byte)77, (byte) 32, false));
		ch.addItem(new LayerInfo("00205",(byte)76, (byte) 31, false));
		ch.addItem(new LayerInfo("00206",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("00207",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("00208",(byte)75, (byte) 28, false));
		ch.addItem(new LayerInfo("00209",(byte)77, (byte) 32, false));
		ch.addItem(new LayerInfo("00210",(byte)77, (byte) 29, false));
		ch.addItem(new LayerInfo("00211",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("00212",(byte)77, (byte) 32, false));
		ch.addItem(new LayerInfo("00213",(byte)75, (byte) 32, false));
		ch.addItem(new LayerInfo("00214",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("10201",(byte)77, (byte) 30, false));
		ch.addItem(new LayerInfo("10202",(byte)76, (byte) 32, false));
		ch.addItem(new LayerInfo("10203",(byte)78, (byte) 31, false));
		ch.addItem(new LayerInfo("10204",(byte)78, (byte) 33, false));
		ch.addItem(new LayerInfo("10205",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("10206",(byte)78, (byte) 34, false));
		ch.addItem(new LayerInfo("10207",(byte)77, (byte) 32, false));
		ch.addItem(new LayerInfo("10208",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("10209",(byte)78, (byte) 34, false));
		ch.addItem(new LayerInfo("10210",(byte)75, (byte) 32, false));
		ch.addItem(new LayerInfo("10211",(byte)76, (byte) 32, false));
		ch.addItem(new LayerInfo("10212",(byte)75, (byte) 31, false));
		ch.addItem(new LayerInfo("10213",(byte)76, (byte) 30, false));
		ch.addItem(new LayerInfo("10214",(byte)75, (byte) 29, false));
		
		CycleList fa = new CycleList(resourceTable);
		resourceTable.setSlot(6, fa);
		fa.addItem(new LayerInfo("00301", (byte)84, (byte)43, false));
		fa.addItem(new LayerInfo("00302", (byte)85, (byte)43, false));
		fa.addItem(new LayerInfo("00303", (byte)82, (byte)43, false));
		fa.addItem(new LayerInfo("00304", (byte)86, (byte)44, false));
		fa.addItem(new LayerInfo("00305", (byte)81, (byte)42, false));
		fa.addItem(new LayerInfo("00306", (byte)76, (byte)43, false));
		fa.addItem(new LayerInfo("00307", (byte)87, (byte)43, false));
		fa.addItem(new LayerInfo("00308", (byte)84, (byte)42, false));
		fa.addItem(new LayerInfo("00309", (byte)85, (byte)43, false));
		fa.addItem(new LayerInfo("00310", (byte)84, (byte)43, false));
		fa.addItem(new LayerInfo("00311", (byte)85, (byte)43, false));
		fa.addItem(new LayerInfo("00312", (byte)85, (byte)44, false));
		fa.addItem(new LayerInfo("10301", (byte)85, (byte)44, false));
		fa.addItem(new LayerInfo("10302", (byte)84, (byte)43, false));
		fa.addItem(new LayerInfo("10303", (byte)83, (byte)42, false));
		fa.addItem(new LayerInfo("10304", (byte)85, (byte)43, false));
		fa.addItem(new LayerInfo("10305", (byte)81, (byte)43, false));
		fa.addItem(new LayerInfo("10306", (byte)78, (byte)41, false));
		fa.addItem(new LayerInfo("10307", (byte)86, (byte)42, false));
		fa.addItem(new LayerInfo("10308", (byte)80, (byte)41, false));
		fa.addItem(new LayerInfo("10309", (byte)83, (byte)42, false));
		fa.addItem(new LayerInfo("10310", (byte)87, (byte)41, false));
		fa.addItem(new LayerInfo("10311", (byte)76, (byte)43, false));
		fa.addItem(new LayerInfo("10312", (byte)85, (byte)44, false));
		fa.addItem(new LayerInfo("10313", (byte)83, (byte)43, false));

		CycleList ha = new CycleList(resourceTable);
		resourceTable.setSlot(7, ha);
		ha.addItem(new LayerInfo("00001", (byte) 50, (byte) 5, false));
		ha.addItem(new LayerInfo("00002", (byte) 66, (byte) 8, false));
		ha.addItem(new LayerInfo("00003", (byte) 56, (byte) 14, false));
		ha.addItem(new LayerInfo("00004", (byte) 63, (byte) 10, false));
		ha.addItem(new LayerInfo("00005", (byte) 70, (byte) 7, false));
		ha.addItem(new LayerInfo("00006", (byte) 71, (byte) 1, false));
		ha.addItem(new LayerInfo("00007", (byte) 60, (byte) 6, false));
		ha.addItem(new LayerInfo("00008", (byte) 63, (byte) 10, false));
		ha.addItem(new LayerInfo("10001", (byte) 70, (byte) 0, false));
		ha.addItem(new LayerInfo("10002", (byte) 65, (byte) 5, false));
		ha.addItem(new LayerInfo("10003", (byte) 72, (byte) 10, false));
		ha.addItem(new LayerInfo("10004", (byte) 70, (byte) 5, false));
		ha.addItem(new LayerInfo("10005", (byte) 68, (byte) 11, false));
		ha.addItem(new LayerInfo("10006", (byte) 68, (byte) 6, false));
		ha.addItem(new LayerInfo("10007", (byte) 70, (byte) 11, false));
		ha.addItem(new LayerInfo("10008", (byte) 60, (byte) 0, false));
		ha.addItem(new LayerInfo("10009", (byte) 72, (byte) 4, false));
		setProgress(7);

		// The first entry of slot 8 has both byte values at 0, like every entry of slot 0.
		CycleList he = new CycleList(resourceTable);
		resourceTable.setSlot(8, he);
		he.addItem(new LayerInfo("30700", (byte) 0, (byte) 0, false));
		he.addItem(new LayerInfo("00701", (byte) 33, (byte) 99, false));
		he.addItem(new LayerInfo("00702", (byte) 50, (byte) 87, false));
		he.addItem(new LayerInfo("00703", (byte) 37, (byte) 99, false));
		he.addItem(new LayerInfo("00704", (byte) 74, (byte) 41, false));
		he.addItem(new LayerInfo("00705", (byte) 35, (byte) 75, false));
		he.addItem(new LayerInfo("00706", (byte) 34, (byte) 99, false));
		he.addItem(new LayerInfo("00707", (byte) 64, (byte) 21, false));
		he.addItem(new LayerInfo("00708", (byte) 74, (byte) 35, false));
		he.addItem(new LayerInfo("00709", (byte) 57, (byte) 59, false));
		he.addItem(new LayerInfo("00710", (byte) 77, (byte) 61, false));
		he.addItem(new LayerInfo("10701", (byte) 48, (byte) 78, false));
		he.addItem(new LayerInfo("10702", (byte) 59, (byte) 8, false));
		he.addItem(new LayerInfo("10703", (byte) 74, (byte) 33, false));
		he.addItem(new LayerInfo("10704", (byte) 74, (byte) 41, false));
		setProgress(8);

		// loadParts is reached only after all nine slots are filled, so setPart works on a model
		// that already holds every list.
		Vector v = RecordStorage.loadParts();
		setProgress(15);
		// Counts down: i starts at size, and the pre-decrement in the test gives size-1 down to 0,
		// so an empty vector runs no iterations. Each element is cast to LayerInfo, so any other
		// type in the vector throws ClassCastException.
		for (int i = v.size(); --i >= 0;) {
			LayerInfo layer = (LayerInfo) v.elementAt(i);
			AvatarCanvas.instance.setPart(layer);
		}

		setProgress(20);
		// Same countdown form, so i runs 8, 7, … 0 over the nine slots set above.
		for (int i = 9; --i >= 0;)
 {

			CycleList cell = resourceTable.getSlot(i);
			// Each slot takes two stored values, defaultRecord[i] and defaultRecord[i + 9]. For
			// example, slot 3 reads indices 3 and 12, and slot 8 reads 8 and 17. These are applied
			// after the stored parts.
			cell.setSelection(RecordStorage.defaultRecord[i],
					RecordStorage.defaultRecord[i + 9]);
		}

		AvatarCanvas.instance.setModel(resourceTable);
		// Image loading starts only after the model is complete, and it receives this task.
		AvatarCanvas.instance.loadImages(this);
	}
}
