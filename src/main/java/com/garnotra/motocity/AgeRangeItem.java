/*
 * Lets the user type a two-digit lower age and a two-digit upper age with the keypad. Four digit
 * slots share one cursor: traverse moves it, keyReleased writes a digit and moves on, and the
 * delete command clears a slot and moves back. paint draws the slots, the highlight and the
 * separator. getFirstValue and getSecondValue turn each pair into a number, and leaving the item
 * with up or down raises the upper bound when it is below the lower.
 */
package com.garnotra.motocity;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class AgeRangeItem extends CustomItem implements ItemCommandListener {
	private final Command deleteCommand = new Command("删除", Command.ITEM, 1);

	// 存放两个年龄值的字符，'a' 表示为空。
	private char digits[];
	
	// 高亮是否位于左侧（下限）的输入框。
	private boolean highlightLeft;
	
	// 是否显示导航的高亮显示。
	private boolean focused;
	
	/**
	 * Slot being edited, 0 to 3. Slots 0 and 1 hold the lower bound and slots 2 and 3 the upper,
	 * and highlightLeft is kept in step whenever the cursor crosses between 1 and 2.
	 */
	private int cursor;
	
	// 系统显示控制。
	private Display display;


	public AgeRangeItem() {
		super("年龄");
		digits = new char[]{'a','a','a','a'};
		highlightLeft = true;
		focused = false;
		cursor = 0;

		setDefaultCommand(deleteCommand);
		setItemCommandListener(this);
	}

	protected int getMinContentHeight() {
		return 24;
	}

	protected int getMinContentWidth() {
		return 96;
	}

	protected int getPrefContentHeight(int width) {
		return 24;
	}

	protected int getPrefContentWidth(int height) {
		return 96;
	}

	protected void paint(Graphics g, int w, int h) {
		if (focused) {
			int tempindex = (highlightLeft ? 4 : 32);
			g.setColor(0x888888);
			// The box starts at x 4 for the left pair and 32 for the right, so cursor 0 to 3 puts
			// it at 4, 18, 60 and 74, over the digits drawn below.
			g.fillRect(tempindex + cursor*14, 1, 14, 21);
		}

		// 画两个输入框的下划线。
		g.setColor(0x000000);
		g.drawLine(0, 23, 36, 23);
		if (digits[2] == 'a' && digits[3] == 'a'){
			g.setColor(0x888888);
		}
		g.drawString("至", 40, 23, Graphics.LEFT | Graphics.BOTTOM);
		g.drawLine(60, 23, 96, 23);

		// 画出用户输入的数字。
		g.setColor(0x000000);
		int temp_x = 0;
		for (int i = 0; i < 4; i++) {
			temp_x = 6;
			if (i > 1)
				temp_x = 34;
			if (digits[i] != 'a')
				g.drawChar(digits[i], temp_x + i*14, 2, 0);
		}
	}

	public int getFirstValue(){
		int first = -1;
		if(digits[0] != 'a')
			first = digits[0] - '0';
		if(digits[1] != 'a'){
			int firtstTemp = digits[1] - '0';
			// Both slots empty gives -1. Digits 2 and 5 give 25, and a lone 7 in either slot gives
			// 7.
			first = (first>0?first*10+firtstTemp:firtstTemp);
		}
		return first;		
	}
	
	public int getSecondValue(){
		int second = -1;
		if(digits[2] != 'a')
			second = digits[2] - '0';
		if(digits[3] != 'a'){
			int secondTemp = digits[3] - '0';
			second = (second>0?second*10+secondTemp:secondTemp);
		}
		return second;		
	}
	
	protected boolean traverse(int dir, int w, int h, int vis[]) {
		if (!focused) {
			focused = true;
			highlightLeft = true;
			cursor = 0;
			repaint();
			return true;
		}

		switch (dir) {
		case Canvas.UP:
		case Canvas.DOWN:
			focused = false;
			highlightLeft = false;
			cursor = 0;
			
			int first = getFirstValue();
			int second = getSecondValue();	
			// For example, lower 30 with upper 25 copies both lower digits up, giving 30 to 30; an
			// empty upper bound is left as it is. Returning false lets the form move focus on.
			if(first > second && second != -1){
				// 上限小于下限时，将上限设为下限的值。
				digits[2] = digits[0];
				digits[3] = digits[1];
			}
			repaint();				
			return false;
		case Canvas.LEFT:
			cursor--;
			if (cursor == 1){
				highlightLeft = true;
			}else if (cursor < 0)
				cursor = 0;
			break;
		case Canvas.RIGHT:
			cursor++;
			if (cursor == 2)
				highlightLeft = false;
			else if (cursor > 3)
				cursor = 3;
			break;
		default:
			break;
		}
		
		repaint();
		return true;
	}

	public void keyReleased(int keyCode) {
		if (keyCode > Canvas.KEY_NUM9 || keyCode < Canvas.KEY_NUM0) return;
		// The key code minus KEY_NUM0 gives the digit 0 to 9. Typing at slot 3 pushes the cursor
		// to 4, which is clamped back to 3, so later keys overwrite the last slot.
		digits[cursor++] = String.valueOf(keyCode - Canvas.KEY_NUM0).charAt(0);

		if (cursor == 2)
			highlightLeft = false;
		else if(cursor > 3)
			cursor = 3;
		repaint();
	}


	public void commandAction(Command cmd, Item item) {
		digits[cursor--] = 'a';

		if (cursor == 1)
			highlightLeft = true;
		else if (cursor < 0)
			cursor = 0;
		repaint();
	}

}
