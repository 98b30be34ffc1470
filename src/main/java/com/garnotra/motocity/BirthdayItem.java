/*
 * A form item for entering a birth date as eight keypad digits: four for the year, two for the
 * month and two for the day. It starts as year 1980, month 1, day 1. One cursor walks the slots:
 * traverse moves it, keyReleased writes a digit and moves on, the delete command clears a slot and
 * moves back, and paint places each group beside its unit label. getDate reads the groups through
 * parseDigits, checks them, and returns yyyy-mm-dd text or null.
 */
package com.garnotra.motocity;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * A custom item that accepts date information.
 */
public class BirthdayItem extends CustomItem implements ItemCommandListener {

	private final Command deleteCommand = new Command("删除", Command.ITEM, 1);
	private Display display;

	// 是否显示导航的高亮显示。
	private boolean focused;
	
	// 存放年、月和日的字符，'a' 表示为空。
	private char digits[];

	/**
	 * Slot being edited, 0 to 7: slots 0 to 3 are the year, 4 and 5 the month, and 6 and 7 the
	 * day.
	 */
	private int cursor;

	public BirthdayItem(String label) {
		super(label);

		digits = new char[] { '1', '9', '8', '0', '1', 'a', '1', 'a' };

		focused = false;
		cursor = 0;

		setDefaultCommand(deleteCommand);
		setItemCommandListener(this);
	}

	protected int getMinContentHeight() {
		return 24;
	}

	protected int getMinContentWidth() {
		return 158;
	}

	protected int getPrefContentHeight(int width) {
		return 24;
	}

	protected int getPrefContentWidth(int height) {
		return 158;
	}

	protected void paint(Graphics g, int w, int h) {

		if (focused) {
			int tempindex = 1;
			if (cursor > 3)
				tempindex = 19;
			if (cursor > 5)
				tempindex = 37;
			g.setColor(0x888888);
			// Each group after the year is shifted 18 px further right to leave room for a label,
			// so cursor 3, 4 and 6 put the box at x 40, 71 and 115.
			g.fillRect(tempindex + cursor * 13, 1, 13, 21);
		}

		// 画年、月和日的分割线。
		g.setColor(0x000000);
		g.drawLine(0, 23, 52, 23);
		g.drawString("年", 54, 23, Graphics.LEFT | Graphics.BOTTOM);
		g.drawLine(70, 23, 96, 23);
		g.drawString("月", 98, 23, Graphics.LEFT | Graphics.BOTTOM);
		g.drawLine(114, 23, 140, 23);
		g.drawString("日", 142, 23, Graphics.LEFT | Graphics.BOTTOM);

		// 画出用户输入的数字。
		int temp_x = 0;
		for (int i = 0; i < digits.length; i++) {
			temp_x = 2;
			if (i > 3)
				temp_x = 20;
			if (i > 5)
				temp_x = 38;
			if (digits[i] != 'a') {
				g.drawChar(digits[i], temp_x + i * 13, 2, 0);
			}
		}
	}

	protected boolean traverse(int dir, int w, int h, int vis[]) {
		if (!focused) {
			focused = true;
			cursor = 0;
			repaint();
			return true;
		}

		switch (dir) {
		case Canvas.UP:
		case Canvas.DOWN:
			focused = false;
			cursor = 0;
			repaint();
			return false;
		case Canvas.LEFT:
			cursor--;
			if (cursor < 0)
				cursor = 0;
			break;
		case Canvas.RIGHT:
			cursor++;
			if (cursor > 7)
				cursor = 7;
			break;
		default:
			break;
		}

		repaint();
		return true;
	}

	public void keyReleased(int keyCode) {

		if (keyCode > Canvas.KEY_NUM9 || keyCode < Canvas.KEY_NUM0)
			return;
		// The digit is stored at the cursor and the cursor moves on. At slot 7 it is clamped, so
		// further keys keep replacing the last day digit.
		digits[cursor++] = String.valueOf(keyCode - Canvas.KEY_NUM0).charAt(0);

		// 输入到了日的最后一位。
		if (cursor > 7)
			cursor = 7;

		repaint();
	}

	public void commandAction(Command cmd, Item item) {
		// Clears the slot under the cursor, then moves left. At slot 0 the cursor drops to -1 and
		// is clamped back to 0.
		digits[cursor--] = 'a';

		if (cursor < 0)
			cursor = 0;
		repaint();
	}

	public String getDate() {
		int year = parseDigits(digits, 0, 4);
		int month = parseDigits(digits, 4, 2);
		int day = parseDigits(digits, 6, 2);

		// 验证输入值是否在合法范围，不合法时返回null。
		String result = null;
		// Rejects years outside 1920 to 2050, months outside 1 to 12, days outside 1 to 31, day 31
		// in months 2, 4, 6, 9 or 11, and February past 29. February 29 passes only if the year
		// divides by 4 and not by 100, or is 2000, so year 1981 gives null while 2000 passes.
		if ((year < 1920 || year > 2050) || (month < 1 || month > 12)
				|| (day < 1 || day > 31) || 
				(day == 31 && (month == 2 || month == 4 || month == 6
				|| month == 9 || month == 11)) || 
				(month == 2 && day > 29) || 
				(month == 2 && ((year % 4 != 0 || year % 100 == 0) && year != 2000) && day == 29)){		// 2月29日年份不符合闰年时。
			return result;
		}

		// 满足时，将输入的日期转换为yyyy-mm-dd格式。
		result = String.valueOf(year)
				+ "-"
				+ (month < 10 ? ("0" + month) : String.valueOf(month))
				+ "-" + (day < 10 ? ("0" + day) : String.valueOf(day));
		// Months and days under 10 get a leading zero, so month 3 and day 7 end the text in
		// -03-07.
		return result;
	}

	/**
	 * 将数组中从 from 开始的 n 位数字转换为整数。
	 * 
	 * @param chars -用户输入的字符数组。
	 * @param from -首位的索引，从0开始。
	 * @param n -位数，可以转换的个数。
	 * @return 转换后的数值，值为‘a’的位被跳过。
	 */
	protected int parseDigits(char chars[], int from, int n) {
		int value = 0;
		for (int i = from; i < from + n; i++) {
			if (chars[i] == 'a')
				continue;
			// Empty slots add nothing, so a month typed as 1 then left empty reads 1. An all-empty
			// group reads 0, which getDate rejects as a month or day.
			value = value * 10 + (chars[i] - '0');
		}
		return value;
	}
}
