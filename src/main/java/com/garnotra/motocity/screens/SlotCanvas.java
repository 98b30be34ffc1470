/*
 * Shows the picture held in one avatar slot at a time and lets the user delete it. Left and right
 * move among seven parts, while up and down step through the current slot's CycleList. paint draws
 * a fixed frame with the current item's image or a placeholder text. A delete command is attached
 * only while an image is shown; confirming it removes the entry from storage, updates the avatar
 * and steps to another item.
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

final class SlotCanvas extends Canvas implements CommandListener {
	private final LayerSet layers;
	private final Displayable parent;
	private final Image topImage;
	private final Image downImage;
	public final Command deleteCommand = new Command("删除",
			Command.SCREEN, 1);
	private String[] partNames = {"下衣", "上衣", "背景", "眼睛", "嘴鼻", "头发", "道具"};
	/**
	 * The item paint shows; every loadItem call replaces it.
	 */
	private LayerInfo currentItem = null;
	private int selectedIndex = 0;
	/**
	 * Tracks whether deleteCommand is attached, so the command is added or removed only when this
	 * changes.
	 */
	private boolean hasImage = false;


	public SlotCanvas(LayerSet layers, Displayable parent) {
		this.layers = layers;
		this.parent = parent;
		topImage = MenuCanvas.loadImage("/res/top.png");
		downImage = MenuCanvas.loadImage("/res/down.png");
		loadItem(false);
		addCommand(MenuCanvas.instance.backCommand);
		setCommandListener(this);
	}

	public final void loadItem(boolean next) {
		// part 2 maps to slot 0, every other part to the slot two further on
		final int index = (selectedIndex == 2) ? 0 : selectedIndex + 2;
		// For example, selectedIndex 0 uses slot 2 and selectedIndex 6 uses slot 8, so slots 1 and
		// 4 are never shown here.
		final CycleList layer = layers.getSlot(index);
		currentItem = layer.step(next);
	}

	public final void keyPressed(int keyCode) {
		int keyState = getGameAction(keyCode);

		if (keyState == Canvas.UP || keyState == Canvas.DOWN
				|| keyState == Canvas.LEFT
				|| keyState == Canvas.RIGHT) {
			// The index wraps within 0..6. Up and down leave it unchanged and only set the step
			// direction for loadItem; left and right step with next set to false.
			if (keyState == LEFT) {
				--selectedIndex;
				if (selectedIndex < 0) {
					selectedIndex = 6;
				}
			} else if (keyState == RIGHT) {
				++selectedIndex;
				if (selectedIndex >= 7) {
					selectedIndex = 0;
				}
			}
			loadItem(keyState == UP);
			repaint();
			serviceRepaints();
		}
	}

	public final void paint(Graphics g) {

		g.setColor(0xD4E6FF);
		g.fillRect(0, 0, 176, 182);
		g.setColor(0x6EABFF);
		g.drawRect(0, 0, 176, 182);
		g.drawImage(topImage, 40, 28, 0);
		g.drawImage(downImage, 40, 129, 0);
		g.setColor(0x36634A);
		g.drawLine(40, 39, 40, 129);
		g.setColor(0xC6E257);
		g.drawLine(41, 39, 41, 129);
		g.setColor(0xFFFFFF);
		g.drawLine(42, 39, 42, 129);
		g.drawLine(135, 39, 135, 129);
		g.drawLine(132, 39, 132, 129);
		g.setColor(0x607E7C);
		g.drawLine(43, 39, 43, 129);
		g.setColor(0x29514E);
		g.drawLine(131, 39, 131, 129);
		g.setColor(0xC6E257);
		g.drawLine(133, 39, 133, 129);
		g.setColor(0x36634A);
		g.drawLine(134, 39, 134, 129);

		Image image = null;
		if (null != currentItem) {
			image = currentItem.loadImage(0);
		}
		if (null == image) {
			if (hasImage) {
				this.removeCommand(deleteCommand);
			}
			hasImage = false;

			g.setColor(0xFF0000);
			g.drawString("无 \"" + partNames[selectedIndex] + "\"",
					88, 80, Graphics.TOP
					| Graphics.HCENTER);
		} else {
			if (!hasImage) {
				addCommand(deleteCommand);
			}
			hasImage = true;
			// Clips to the area inside the frame lines so a large image cannot cover them.
			g.setClip(43, 39, 88, 90);
			g.drawImage(image, 88, 91, Graphics.VCENTER
					| Graphics.HCENTER);
		}
	}

	public final void commandAction(Command command, Displayable d) {
		if (MenuCanvas.instance.backCommand == command) {
			MCMidlet.show(parent);
		} else if (deleteCommand == command) {
			MenuCanvas.showYesNoDialog("删除图片",
					"您是否真的要删除选中的图片？", this);
		} else if (MenuCanvas.instance.noCommand == command) {
			MCMidlet.show(this);
		} else if (MenuCanvas.instance.yesCommand == command) {
			// currentItem is the item the dialog confirmed; after deletion the slot steps forward
			// so another item is shown.
			if (RecordStorage.deleteEntry(currentItem)) {
				AvatarCanvas.instance.updatePart(currentItem);
				loadItem(true);
				MCMidlet.show(this);
			} else {
				MenuCanvas.showOkDialog("删除失败",
						"删除图片时发生错误，请稍侯再试！", this);
			}
		} else if (MenuCanvas.instance.okCommand == command) {
			MCMidlet.show(this);
		}
	}
}
