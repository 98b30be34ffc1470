/*
 * Animates a community screen: a background thread alternates two frames of a flag strip until a
 * key or the menu command sets state 2, after which the same thread raises a four-row menu image
 * by 6 pixels every 100 ms tick. When the slide completes, finishAnimation ends the thread and
 * turns on row navigation, and FIRE or the select command opens the screen for the highlighted
 * row. The canvas also listens to the selection list it creates, so select and back behave
 * differently depending on which displayable raised them. start launches the animation, and back
 * stops it by clearing animThread.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.picture.SelectionList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommunityCanvas extends Canvas implements Runnable, CommandListener {
   public static CommunityCanvas instance = null;
   /**
    * The run loop continues only while this field still refers to its own thread, so setting it to
    * null stops the loop after the current tick.
    */
   private volatile Thread animThread = null;
   private boolean redrawPending = true;
   private final int frameInterval = 100;
   private int startFrame = 4;
   /**
    * 0 and 1 are the two flag frames; 2 is the sliding or settled menu.
    */
   private short state = 0;
   /**
    * Becomes true only once the menu has fully slid in, and keys move between rows only then.
    */
   private boolean running = false;
   /**
    * Pixels of the menu image raised above y = 182; grows from 0 to spriteHeight.
    */
   private int slideOffset;
   /**
    * Highlighted row 0 to 3, or -1 for none, in which case paint skips the highlight.
    */
   private int menuIndex;
   private Image background;
   private Image frameImage;
   private Image highlightImage;
   private Image flagImage;
   private int spriteWidth;
   private int spriteHeight;

   public CommunityCanvas() {
      this.menuIndex = -1;
      instance = this;
      this.background = MenuCanvas.loadImage("/res/pbg.png");
      this.frameImage = MenuCanvas.loadImage("/res/pm1.png");
      this.highlightImage = MenuCanvas.loadImage("/res/pm2.png");
      this.flagImage = MenuCanvas.loadImage("/res/fl.png");
      this.spriteWidth = this.frameImage.getWidth();
      this.spriteHeight = this.frameImage.getHeight();
      this.addCommand(MenuCanvas.instance.backCommand);
      this.setCommandListener(this);
   }

   public final void paint(Graphics graphics) {
      if(this.background != null) {
         graphics.drawImage(this.background, 0, 0, 0);
      }

      // States 0 and 1 alternate the two flag frames; state 2 shows the sliding menu
      if(2 != this.state) {
         int frameWidth = this.flagImage.getWidth() / 2;
         int frameHeight = this.flagImage.getHeight();
         int top = 182 - frameHeight;
         // The strip holds two frames side by side; state 1 shifts the image left one frame width
         // so the clip shows the right half, and lifts it 4 pixels, e.g. a 40x20 strip gives
         // 20-pixel frames at top 162 or 158.
         graphics.setClip(0, top - this.state * 4, frameWidth, frameHeight);
         graphics.drawImage(this.flagImage, 0 - frameWidth * this.state, top - this.state * 4, 0);
      } else {
         graphics.drawImage(this.frameImage, 0, 182 - this.slideOffset, 0);
         if(0 <= this.menuIndex) {
            // Rows are 14 pixels high and the last ends at 182, so row 0 starts at 182 - 56 = 126
            // and row 3 at 168; only that band of the highlight image shows.
            graphics.setClip(0, 182 - (4 - this.menuIndex) * 14, 84, 14);
            graphics.drawImage(this.highlightImage, 0, 125, 0);
         }
      }

   }

   public synchronized void start() {
      this.addCommand(MenuCanvas.instance.menuCommand);
      this.slideOffset = 0;
      this.menuIndex = -1;
      this.running = false;
      this.animThread = new Thread(this);
      this.animThread.start();
   }

   public synchronized void finishAnimation() {
      this.running = true;
      // Clamps the offset, since 6-pixel steps can overshoot spriteHeight.
      this.slideOffset = this.spriteHeight;
      this.menuIndex = 0;
      // Called from inside the loop, so clearing the reference makes run exit after this tick.
      this.animThread = null;
      this.removeCommand(MenuCanvas.instance.menuCommand);
      this.addCommand(MenuCanvas.instance.selectCommand);
   }

   public final void redraw() {
      // Repaints just the band the fully shown menu occupies, and paints at once so the frame
      // appears before the thread sleeps.
      this.repaint(0, 182 - this.spriteHeight, this.spriteWidth, this.spriteHeight);
      this.serviceRepaints();
   }

   public final void run() {
      Thread current = Thread.currentThread();

      try {
         while(current == this.animThread) {
            long frameStart = System.currentTimeMillis();
            if(this.isShown() && !this.redrawPending) {
               this.redrawPending = true;
            }

            synchronized(this) {
               if(0 == this.state) {
                  this.state = 1;
               } else if(1 == this.state) {
                  this.state = 0;
               } else if(2 == this.state) {
                  // E.g. a 60-pixel-high menu needs 10 ticks, about one second, before
                  // finishAnimation runs.
                  this.slideOffset += 6;
                  if(this.slideOffset >= this.spriteHeight) {
                     this.finishAnimation();
                  }
               }
            }

            if(this.isShown()) {
               this.redraw();
            }

            // Sleeps only the rest of the 100 ms budget; a slow frame just yields.
            long elapsed = System.currentTimeMillis() - frameStart;
            if(elapsed < frameInterval) {
               synchronized(this) {
                  this.wait(frameInterval - elapsed);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (InterruptedException e) {
         // An interrupt ends the animation thread.
         ;
      }

   }

   public final synchronized void commandAction(Command command, Displayable displayable) {
      if(MenuCanvas.instance.menuCommand == command) {
         this.state = 2;
      } else if(MenuCanvas.instance.selectCommand == command) {
         if(displayable == this) {
            this.showMenu();
         } else if(0 == this.menuIndex) {
            // List index 0 opens the name/ID search, any other index the criteria search; the list
            // becomes the form's parent so back returns to it.
            MCMidlet.show(new FriendSearchForm(((SelectionList)displayable).getSelectedIndex() == 0, displayable));
         }
      } else if(MenuCanvas.instance.backCommand == command) {
         if(this == displayable) {
            // Stopping the thread and dropping the static reference lets this screen be discarded.
            this.animThread = null;
            instance = null;
            MenuCanvas.instance.showMenu();
         } else {
            // Back from a child screen that reports to this canvas returns here.
            MCMidlet.show(this);
         }
      }

   }

   public synchronized void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if(2 == this.state && this.running) {
         switch(gameAction) {
         case UP:
            // Up and down wrap over the four rows: up from 0 gives 3, down from 3 gives 0.
            if(0 > --this.menuIndex) {
               this.menuIndex = 3;
            }

            this.repaint();
            this.serviceRepaints();
            break;
         case DOWN:
            if(3 < ++this.menuIndex) {
               this.menuIndex = 0;
            }

            this.repaint();
            this.serviceRepaints();
            break;
         case FIRE:
            this.showMenu();
         }
      } else {
         // Any key during the flag animation starts the slide, like the menu command.
         this.state = 2;
      }

   }

   public final void showMenu() {
      if(0 == this.menuIndex) {
         String[] options = new String[]{"快速查找", "自定义查找"};
         SelectionList list = new SelectionList("找朋友", options);
         list.setIcon(MenuCanvas.instance.getChoiceImage());
         list.setOffset(45, 10);
         // 0xFF0000, pure red.
         list.setColor(16711680);
         list.setCommandListener(this);
         list.addCommand(MenuCanvas.instance.selectCommand);
         list.addCommand(MenuCanvas.instance.backCommand);
         MCMidlet.show(list);
      } else if(1 == this.menuIndex) {
         MCMidlet.show(new UserListCanvas(UserListCanvas.TYPE_FAVORITES, this));
      } else if(2 == this.menuIndex) {
         new MagicMenu();
      } else if(3 == this.menuIndex) {
         PhotoController.showBackgroundList(null, null, this);
      }

   }
}
