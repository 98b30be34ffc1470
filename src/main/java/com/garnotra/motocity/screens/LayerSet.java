/*
 * Holds nine CycleList slots and a gender flag for an avatar. saveIfChanged packs the slot indices
 * and the flag into a 19-byte record and copies it over RecordStorage.defaultRecord only when some
 * byte differs.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.RecordStorage;

public class LayerSet {
   protected CycleList[] slots = new CycleList[9];
   protected boolean female;

   public LayerSet(boolean female) {
      this.female = female;
   }

   public LayerInfo getItem(int index) {
      final CycleList slot = slots[index];
      return slot.current();
   }

   public void setSlot(int index, CycleList slot) {
      slots[index] = slot;
   }

   public CycleList getSlot(int index) {
      return slots[index];
   }

   public void setFemale(boolean female) {
      this.female = female;
   }

   public boolean isFemale() {
      return female;
   }

   /**
    * Bytes 0-8 hold each slot's maleIndex and bytes 9-17 its femaleIndex, both truncated to byte,
    * and byte 18 holds the gender. All nine slots must be set before this call, or it throws.
    */
   public boolean saveIfChanged() {
      boolean changed = false;
      byte[] data = new byte[19];
      data[18] = (byte) (female ? 1 : 0);
      for (int i = 0; i < 9; i++) {
         data[i] = (byte) slots[i].maleIndex;
         data[i + 9] = (byte) slots[i].femaleIndex;

         changed = changed
            || (data[i] != RecordStorage.defaultRecord[i])
            || (data[i + 9] != RecordStorage.defaultRecord[i + 9]);
      }
      changed = changed || (data[18] != RecordStorage.defaultRecord[18]);
      if (changed) {
         System.arraycopy(data, 0, RecordStorage.defaultRecord, 0, 19);
      }
      return changed;
   }

   public void toggle(boolean direction, int index) {
      // index 1 switches the gender instead of stepping a slot
      if (1 == index)
      {
         female = !female;
      } else {
         slots[index].findNext(direction);
      }
   }
}
