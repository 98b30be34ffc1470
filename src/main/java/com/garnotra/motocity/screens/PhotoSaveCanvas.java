/*
 * Shows a photo centred on a white canvas and offers to store it with its LayerInfo through
 * RecordStorage.saveEntry. The result code chooses the follow-up dialog and later decides where
 * that dialog's OK leads. On success the item leaves the calling list and is applied to the
 * avatar; when storage is full, yes opens SlotCanvas with this canvas as the screen to return to.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoSaveCanvas extends Canvas implements CommandListener {
   private final Image photo;
   private final Displayable returnScreen;
   private final byte[] imageData;
   private final LayerInfo item;
   private final ItemListScreen saveCallback;
   public final Command saveCommand = new Command("保存", Command.SCREEN, 1);
   /**
    * Last saveEntry result; 0 before any save, so OK then goes to the return screen.
    */
   private int resultCode = 0;

   public PhotoSaveCanvas(Image photo, byte[] imageData, LayerInfo item, ItemListScreen saveCallback, Displayable returnScreen) {
      this.photo = photo;
      this.item = item;
      this.imageData = imageData;
      this.saveCallback = saveCallback;
      this.returnScreen = returnScreen;
      this.addCommand(MenuCanvas.instance.backCommand);
      this.addCommand(this.saveCommand);
      this.setCommandListener(this);
   }

   public final void paint(Graphics graphics) {
      int width = this.getWidth();
      int height = this.getHeight();
      // 0xFFFFFF, white.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, width, height);
      graphics.drawImage(this.photo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(MenuCanvas.instance.backCommand == command) {
         MCMidlet.show(this.returnScreen);
      } else if(this.saveCommand == command) {
         this.save();
      } else if(MenuCanvas.instance.yesCommand == command) {
         // Yes on the storage-full dialog opens the slot screen for the current avatar model,
         // returning here.
         MCMidlet.show(new SlotCanvas(AvatarCanvas.instance.getModel(), this));
      } else if(MenuCanvas.instance.noCommand == command) {
         MCMidlet.show(this);
      } else if(MenuCanvas.instance.okCommand == command) {
         // After success (code 0 or more) OK leaves; after a failure it stays on the photo for
         // another try.
         MCMidlet.show(this.resultCode >= 0?this.returnScreen:this);
      }

   }

   public final void save() {
      this.resultCode = RecordStorage.saveEntry(this.item, this.imageData);
      // -1: storage full, -2: other failure
      if(this.resultCode == -1) {
         MenuCanvas.showYesNoDialog("保存失败", "存储空间不足，您是否要删除一些图片？", this);
      } else if(this.resultCode == -2) {
         MenuCanvas.showOkDialog("保存失败", "未知错误，请稍侯再试！", this);
      } else {
         // Only on success is the list entry removed and the part applied to the avatar, before
         // the confirmation.
         this.saveCallback.removeSelected();
         AvatarCanvas.instance.setPart(this.item);
         MenuCanvas.showOkDialog("保存成功", "图片已经被成功保存！", this);
      }

   }
}
