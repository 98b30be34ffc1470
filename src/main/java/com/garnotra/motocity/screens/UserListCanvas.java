/*
 * Shows a scrollable list of user nodes kept as children of one XmlNode. For the user list type
 * that node starts empty; for the favorites and picker types it is parsed from record 4.
 * insertSorted keeps users in ascending tag-name order, and the user list also uses it to copy
 * users into a favorites tree that is read on first use. paint draws a window of rows that keeps
 * the selection visible, keyPressed moves the selection with wrap-around, and commandAction acts
 * on the selected user. Record 4 is written only when leaving through the back command.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class UserListCanvas extends Canvas implements CommandListener {

	/** 列表中的用户节点*/
	private XmlNode users = null;

	/** 收藏夹节点，按需从存储读取*/
	private XmlNode favorites = null;

	/** 当前选中用户*/
	private int selectedIndex = 0;

	/**
	 * Kept in step with the child count of users by addUser and by deletion; keyPressed re-reads
	 * it when it is 0.
	 */
	private int itemCount = 0;

	/**
	 * Set when a favorites tree gains or loses a user; the back command checks it to decide
	 * whether record 4 is rewritten.
	 */
	private boolean favoritesChanged = false;

	private String title;

	/** 用户图标*/
	private Image iconImage = null;

	private Image choiceImage = null;

	/** 背景*/
	private Image background = null;

	private int choiceHalfWidth = 0;
	private int choiceHeight = 0;

	private int rowHeight;

	private int visibleRows = 0;


	private final short listType;

	public static final short TYPE_USER_LIST = 0;
	public static final short TYPE_FAVORITES = 1;
	public static final short TYPE_PICKER = 2;

	private final Command viewAvatarCommand = new Command("查看形象", Command.SCREEN, 1);
	private final Command viewPhotoCommand = new Command("查看照片", Command.SCREEN, 1);
	private final Command detailsCommand = new Command("详细信息", Command.SCREEN, 1);
	private final Command castMagicCommand = new Command("施加魔法", Command.SCREEN, 1);
	private final Command photoTogetherCommand = new Command("合影", Command.SCREEN, 1);
	private final Command chatCommand = new Command("聊天", Command.SCREEN, 1);
	private final Command deleteCommand = new Command("删除", Command.SCREEN, 1);
	private final Command favoriteCommand = new Command("收藏", Command.SCREEN, 1);
	private final Command favoriteAllCommand = new Command("全部收藏", Command.SCREEN, 1);

	/**父窗口*/
	private final Displayable parentScreen;

	/**
	 *
	 * @param listType 列表类型
	 * @param parentScreen 返回时显示的窗口
	 */
	public UserListCanvas(short listType, Displayable parentScreen) {
		rowHeight = MenuCanvas.smallFont.getHeight() + 1;
		// Integer division drops the remainder: a 12-pixel font gives rowHeight 13, and 155 / 13
		// gives 11 rows.
		visibleRows = 155 / rowHeight;
		iconImage = MenuCanvas.loadImage("/res/p.png");
		setChoiceImage(MenuCanvas.instance.getChoiceImage());
		addCommand(MenuCanvas.instance.backCommand);
		
		this.listType = listType;
		this.parentScreen = parentScreen;
		
		if(listType == TYPE_USER_LIST){
			users = new XmlNode("c");
			title = "用户列表";
		} else {
			users = ResponseHandler.parseXml(RecordStorage.readRecord(4));
			title = "收藏夹";
		}

		// The picker gets only the select and back commands and no listener here. The other types
		// get the user actions, and only the user list gets the two favorite commands.
		if (listType == TYPE_PICKER) {
			addCommand(MenuCanvas.instance.selectCommand);
		} else {
			addCommand(viewPhotoCommand);
			addCommand(viewAvatarCommand);
			addCommand(detailsCommand);
			addCommand(castMagicCommand);
			addCommand(photoTogetherCommand);
			addCommand(chatCommand);
			addCommand(deleteCommand);
			if(listType == TYPE_USER_LIST){
				addCommand(favoriteCommand);
				addCommand(favoriteAllCommand);
			}
			setCommandListener(this);
		}
		itemCount = users.childCount();
	}

	public boolean addUser(XmlNode user) {
		boolean added = insertSorted(users, user);
		if (added) {
			itemCount++;
		}
		return added;
	}

	/**
	 * 按升序插入用户的副本，已存在时不插入
	 * @param node
	 * @param user
	 * @return 是否已插入
	 */
	public boolean insertSorted(XmlNode node, XmlNode user){
		boolean added = false;
		String uid = user.getTagName();
		XmlNode copy = (XmlNode)user.clone();

		/*插入用户*/
		XmlNode child = node.getFirstChild();
		// Compares tag names with compareTo. With children b and d, inserting c passes b (positive
		// result), stops at d (negative) and goes before it. Inserting e passes both and leaves
		// child null. Inserting d finds an equal name and breaks with false.
		while (null != child && !added) {
			int result = uid.compareTo(child.getTagName());
			if (0 < result) {
				child = child.getNext();
			} else if (0 == result) {
				added = false;
				break;
			} else {
				node.insertBefore(child, copy);
				added = true;
			}
		}

		// After an insert or a duplicate, child is still non-null, so only a walk past the last
		// child, or an empty node, appends.
		if (null == child) {
			node.appendChild(copy);
			added = true;
		}

		return added;
	}

	public void setChoiceImage(Image choiceImage) {

		this.choiceImage = choiceImage;
		choiceHalfWidth = choiceImage.getWidth() / 2;
		choiceHeight = choiceImage.getHeight();
	}

	/**
	 * 绘制画面
	 */
	public void paint(Graphics graphics) {
		int index;

		if (null == background) {
			background = MenuCanvas.instance.getBackground();
		}
		graphics.drawImage(background, 0, 0, 0);

		// Paint title
		graphics.setFont(MenuCanvas.boldFont);
		graphics.setColor(0x0000FF);
		graphics.drawString(title, 88, 0, Graphics.HCENTER | Graphics.TOP);

		graphics.setFont(MenuCanvas.smallFont);

		XmlNode node;
		int y = 24;
		int x = choiceHalfWidth;
		int w;
		int iconX;

		// First row to draw; once the selection passes the first page, it sits on the bottom row.
		// With 11 visible rows and selectedIndex 15, index is 5 and rows 5 to 15 are drawn; up to
		// selectedIndex 9 the value is negative and is clamped to 0.
		index = selectedIndex + 1 - visibleRows;
		if (0 > index) {
			index = 0;
		}
		node = users.getChild(index);

		// Paint user list
		for (int i = 0; null != node && i < visibleRows; node = node
				.getNext(), i++) {

			String text = node.getTagName();

			// Paint choice icon
			if (null != choiceImage) {
				// Cut image
				graphics.setClip(0, y + (rowHeight - choiceHeight) / 2,
						choiceHalfWidth, choiceHeight);

				// The selected row shifts the image left by half its width, so the clip shows its
				// right half; other rows show the left half.
				if (i + index == selectedIndex) {
					graphics.drawImage(choiceImage, -choiceHalfWidth, y + rowHeight
							/ 2, Graphics.VCENTER | Graphics.LEFT);
				} else {
					graphics.drawImage(choiceImage, 0, y + rowHeight / 2,
							Graphics.VCENTER | Graphics.LEFT);
				}
			}

			// Photo
			iconX = x + 1;
			// iconImage is read in 18-pixel cells. This clip shows columns 0–17, or columns 18–35
			// when the last child's tag is 0, because the image is then drawn 18 pixels further
			// left.
			graphics.setClip(iconX, y + rowHeight / 2 - 9, 18, 18);
			if (node.getLastChild().getTagName().equals("0")) {
				iconX -= 18;
			}
			graphics.drawImage(iconImage, iconX, y + rowHeight / 2,
					Graphics.VCENTER | Graphics.LEFT);

			// Gender
			iconX = x + 2;
			w = 18;
			// The clip starts at x + 20 and the image is drawn at x - 16, which shows columns
			// 36–53. When the second child's tag is 1, the image is drawn at x - 34, which shows
			// columns 54–71.
			graphics.setClip(iconX + w, y + rowHeight / 2 - 9, w, w);
			if (node.getFirstChild().getNext().getTagName().equals("1")) {
				iconX -= w;
			}
			graphics.drawImage(iconImage, iconX - w, y + rowHeight / 2,
					Graphics.VCENTER | Graphics.LEFT);

			// Paint text
			graphics.setClip(0, 0, 176, 182);
			graphics.setColor(i + index == selectedIndex ? 0x0000FF : 0);
			graphics.drawString(text, x + 40, y, Graphics.TOP
					| Graphics.LEFT);

			y += rowHeight;
		}

		graphics.setColor(0x0000FF);
		// An upward triangle at the bottom centre, 1, 3 and 5 pixels wide, marks rows hidden above
		// the window.
		if (0 < index) {
			graphics.drawLine(88, 175, 88, 175);
			graphics.drawLine(87, 176, 89, 176);
			graphics.drawLine(86, 177, 90, 177);
		}

		if (null != node) { // the loop stopped at a user it had no row for
			graphics.drawLine(86, 179, 90, 179);
			graphics.drawLine(87, 180, 89, 180);
			graphics.drawLine(88, 181, 88, 181);
		}
	}

	/**
	 * 响应按键
	 */
	public void keyPressed(int code) {
		int action = getGameAction(code);
		if (0 == itemCount) {
			itemCount = users.childCount();
		}
		switch (action) {
		// Move cursor up
		case Canvas.UP:
			// Wraps at both ends: with 5 users, UP from 0 goes to 4 and DOWN from 4 goes to 0.
			selectedIndex--;
			if (0 > selectedIndex) {
				selectedIndex = itemCount - 1;
			}
			repaint();
			serviceRepaints();
			break;

		// Move cursor down
		case Canvas.DOWN:
			selectedIndex++;
			if (itemCount <= selectedIndex) {
				selectedIndex = 0;
			}
			repaint();
			serviceRepaints();
			break;
		}
	}

	/**
	 * Execute command.
	 */
	public final void commandAction(Command c, Displayable d) {
		XmlNode node, att;

		if (MenuCanvas.instance.backCommand == c) {
			// Back on this canvas leaves the list. Back on the details form, which also uses this
			// listener, returns here.
			if(this == d){
				MCMidlet.show(parentScreen);
				// For the favorites type, the list itself is the favorites tree. For the user
				// list, the separate favorites tree is written, but only if it was ever read.
				if(favoritesChanged && listType == TYPE_FAVORITES){
					RecordStorage.writeRecord(4, users.toBytes());
				}
				if(favoritesChanged && listType == TYPE_USER_LIST && null != favorites){
					RecordStorage.writeRecord(4, favorites.toBytes());
				}
			}else{
				MCMidlet.show(this);
			}
		}
		// Cancel
		else if (MenuCanvas.instance.okCommand == c
				|| MenuCanvas.instance.noCommand == c) {
			MCMidlet.show(this);
		}
		// Delete
		else if (MenuCanvas.instance.yesCommand == c) {
			node = users.getChild(selectedIndex);
			if (null != node) {
				users.removeChild(node);
				if(listType == TYPE_FAVORITES){
					favoritesChanged = true;
				}
				// Deleting the last row wraps the selection to the top: 5 users with selectedIndex
				// 4 leave itemCount 4, and 4 % 4 = 0. Deleting row 2 keeps the selection at 2.
				if (0 != --itemCount) {//防止除数为0
					selectedIndex = selectedIndex % itemCount;
				}
			}
			MCMidlet.show(this);
		} else {
			// getSelectedUser has already shown an error dialog when nothing is at selectedIndex,
			// so a null result just skips the command.
			node = getSelectedUser();

			if (null != node) {
				String name = node.getTagName();//叫什么

				// A user's fields are ordered child tags: uid, then gender, age, region and the
				// photo flag, read one getNext at a time below.
				att = node.getFirstChild();
				String uid = att.getTagName();

				// View avatar
				if (viewAvatarCommand == c) {
					AvatarDownloader.downloadImage(true, uid, this);
				}
				// View photo
				else if (viewPhotoCommand == c) {
					AvatarDownloader.downloadImage(false, uid, this);
				}
				// View details
				else if (detailsCommand == c) {
					String gender;
					String age;
					String region;
					String photo = "有";

					att = att.getNext();
					gender = att.getTagName().equals("0") ? "女" : "男";

					att = att.getNext();
					age = att.getTagName();

					att = att.getNext();
					region = att.getTagName();

					att = att.getNext();
					if (att.getTagName().equals("0")) {
						photo = "无";
					}

					Form form = new Form("详细信息");

					StringItem item = new StringItem("姓名：", name);
					item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
					form.append(item);

					item = new StringItem("ID：", uid);
					item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
					form.append(item);

					item = new StringItem("性别：", gender);
					item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
					form.append(item);

					item = new StringItem("年龄:", age);
					item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
					form.append(item);

					item = new StringItem("地区:", region);
					item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
					form.append(item);

					item = new StringItem("照片:", photo);
					item.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
					form.append(item);

					form.setCommandListener(this);
					form.addCommand(MenuCanvas.instance.backCommand);

					MCMidlet.show(form);
				}
				// Cast magic
				else if (castMagicCommand == c) {
					MagicScreen.showMagicList(name, uid, this);
				}
				// Photo together
				else if (photoTogetherCommand == c) {
					PhotoController.showBackgroundList(name, uid, this);
				}
				// Start chat
				else if (chatCommand == c) {
					startChat(name, uid, this);
				}
				// Delete
				else if (deleteCommand == c) {
					String info = "您真的要删除用户‘";
					info += name;
					info += "’吗？";
					// This only asks; the removal happens when the dialog's yes command comes back
					// to this listener.
					MenuCanvas.showYesNoDialog("提示信息", info, this);
				}
				// Favorite
				else if (favoriteCommand == c) {
					if (null == favorites) {
						favorites = ResponseHandler.parseXml(RecordStorage.readRecord(4));
					}
					if (null != favorites) {
						// insertSorted comes first in the OR so it runs every time; with the
						// operands swapped, short-circuiting would skip the insert once the flag
						// is true.
						favoritesChanged = insertSorted(favorites, node) || favoritesChanged;
					}
				}
				// Favorite all
				else if (favoriteAllCommand == c) {
					if (null == favorites) {
						favorites = ResponseHandler.parseXml(RecordStorage.readRecord(4));
					}
					if (null != favorites) {
						node = users.getFirstChild();
						while(null != node){
							favoritesChanged = insertSorted(favorites, node) || favoritesChanged;
							node = node.getNext();
						}
					}
				}
			}
		}
	}

	public final XmlNode getSelectedUser() {
		XmlNode node = users.getChild(selectedIndex);
		if (null == node) {
			MenuCanvas.showOkDialog("错误信息", "您没有选中用户！", this);
		}
		return node;
	}

	protected final void startChat(String name, String uid,
			Displayable parent) {
		XmlNode req = new XmlNode("requestchat");
		req.appendChild(new XmlNode("username", RecordStorage.userName));
		req.appendChild(new XmlNode("password", RecordStorage.password));
		req.appendChild(new XmlNode("name", name));
		req.appendChild(new XmlNode("uid", uid));

		HttpRequestTask task = new HttpRequestTask("smsChat.aspx",
				req);
		// The handler gets parent as the screen to return to, and it also listens to the alert's
		// return command.
		ResponseHandler proc = new ResponseHandler(parent);
		AlertScreen alert = new AlertScreen("请求聊天", null, task, proc);
		alert.addCommand(MenuCanvas.instance.returnCommand);
		alert.setCommandListener(proc);
		MCMidlet.show(alert);
		// The alert is shown before execute is called.
		task.execute();
	}
}
