/*
 * Keeps a growable ordered list of LayerInfo items, each male or female, with a separate selected
 * position per gender and a cursor for stepping through stored items. The owner's isFemale chooses
 * whether findNext and current use maleIndex or femaleIndex, and every change to the list or
 * selection calls refresh to settle both indexes on items of the right gender.
 */
package com.garnotra.motocity.screens;

public class CycleList {
   private LayerSet owner = null;
   private LayerInfo[] items = null;
   private int count = 0;
   public int maleIndex = 0;
   public int femaleIndex = 1;
   public int cursor = 0;

   CycleList(LayerSet owner) {
      // Starts with room for four items and grows by two whenever full.
      this.items = new LayerInfo[4];
      this.owner = owner;
   }

   public void setSelection(int male, int female) {
      this.maleIndex = male;
      this.femaleIndex = female;
      this.refresh();
   }

   public void addItem(LayerInfo item) {
      LayerInfo[] grown;
      if(this.count == this.items.length) {
         grown = new LayerInfo[this.count + 2];
         System.arraycopy(this.items, 0, grown, 0, this.count);
         this.items = grown;
      }

      this.items[this.count++] = item;
      this.refresh();
   }

   public void removeItem(LayerInfo item) {
      if(item == null) {
         throw new NullPointerException();
      } else {
         int index = this.count;

         // Scans from the end so the shift done by removeAt cannot skip a duplicate; every
         // occurrence is removed.
         while(--index >= 0) {
            if(this.items[index] == item) {
               this.removeAt(index);
            }
         }

      }
   }

   public void removeAt(int index) {
      System.arraycopy(this.items, index + 1, this.items, index, this.count - index - 1);
      this.items[--this.count] = null;
      this.refresh();
   }

   /**
    * A backward then forward findNext puts the index on a matching item: with items M,F,M and
    * maleIndex 1, backward stops at 0, then forward moves to 2. The pair runs twice, with
    * owner.toggle(true, 1) after each run.
    */
   private void refresh() {
      this.findNext(true);
      this.findNext(false);
      this.owner.toggle(true, 1);
      this.findNext(true);
      this.findNext(false);
      this.owner.toggle(true, 1);
   }

   // Moves the cursor one step, skipping items not kept in the record store
   LayerInfo step(boolean backward) {
      // Tries at most count positions, so a list with no stored item returns null instead of
      // looping.
      int remaining = this.count;

      LayerInfo item;
      while(true) {
         if(--remaining >= 0) {
            if(backward) {
               if(0 > --this.cursor) {
                  this.cursor = this.count - 1;
               }
            } else if(++this.cursor >= this.count) {
               this.cursor = 0;
            }

            item = this.items[this.cursor];
            // recordId 0 marks an item not kept in the record store.
            if(0 == item.recordId) {
               continue;
            }
         } else {
            item = null;
         }

         return item;
      }
   }

   public LayerInfo findNext(boolean backward) {
      // Wraps in either direction over at most count positions and stores the first index of the
      // owner's gender; returns null, leaving the index unchanged, if none matches.
      int index = this.owner.isFemale()?this.femaleIndex:this.maleIndex;

      for(int i = 0; i < this.count; ++i) {
         if(backward) {
            if(0 > --index) {
               index = this.count - 1;
            }
         } else {
            ++index;
            if(index >= this.count) {
               index = 0;
            }
         }

         LayerInfo item = this.items[index];
         if(item.isMaleItem() && !this.owner.isFemale() || item.isFemaleItem() && this.owner.isFemale()) {
            if(this.owner.isFemale()) {
               this.femaleIndex = index;
            } else {
               this.maleIndex = index;
            }

            return item;
         }
      }

      return null;
   }

   public final LayerInfo current() {
      // The modulo keeps a stale index inside the list; the list must hold at least one item.
      int index = (this.owner.isFemale()?this.femaleIndex:this.maleIndex) % this.count;
      return this.items[index];
   }

   /**
    * Joins file names of one gender with commas, e.g. "a,b", or "" when none match.
    */
   public final String joinNames(boolean female) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < this.count; ++i) {
         LayerInfo item = this.items[i];
         if(female && item.isFemaleItem() || !female && item.isMaleItem()) {
            if(buffer.length() > 0) {
               buffer.append(",");
            }

            buffer.append(item.fileName);
         }
      }

      return buffer.toString();
   }
}
