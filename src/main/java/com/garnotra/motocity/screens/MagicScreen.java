/*
 * Drives the magic flow: showMagicList posts an empty request to GetMagicList.aspx behind a
 * progress screen, handleResponse turns the reply into a selectable list, and picking an entry
 * leads to a UserIdForm naming the target user. Submitting that form sends a usemagic request with
 * the chosen id to UseMagic.aspx, whose reply goes to a plain ResponseHandler returning to the
 * form. One instance listens to the list, the target form and the alert screens, so commandAction
 * first tells the displayable apart, then the command.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.picture.SelectionList;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

class MagicScreen extends ResponseHandler {
   private UserIdForm targetForm = null;
   /**
    * Parallel to the list labels: magicIds[i] is the id of row i.
    */
   private String[] magicIds = null;
   SelectionList listForm = null;
   /**
    * Id picked in the list, sent as mid.
    */
   private String selectedId = null;
   private String userId = null;
   private String userName = null;

   MagicScreen(String name, String id, Displayable previous) {
      super(previous);
      this.userName = name;
      this.userId = id;
   }

   static final void showMagicList(String name, String id, Displayable previous) {
      HttpRequestTask request = new HttpRequestTask("GetMagicList.aspx", (XmlNode)null);
      MagicScreen handler = new MagicScreen(name, id, previous);
      AlertScreen progress = new AlertScreen("读取魔法", null, request, handler);
      progress.addCommand(MenuCanvas.instance.returnCommand);
      progress.setCommandListener(handler);
      MCMidlet.show(progress);
      request.execute();
   }

   public final void handleResponse(NetworkTask task, AlertScreen progress) {
      progress.dismiss();
      XmlNode root = ResponseHandler.parseXml(((HttpRequestTask)task).getResponseBytes());
      // A null root or any tag other than list counts as a failure and is reported through
      // errorMessage.
      if(null != root && root.getTagName().equals("list")) {
         // The list's children alternate between a magic id and its name
         int size = root.childCount() / 2;
         String[] names = new String[size];
         this.magicIds = new String[size];
         XmlNode node = root.getFirstChild();

         for(int i = 0; i < size; ++i) {
            this.magicIds[i] = node.getText();
            XmlNode nameNode = node.getNext();
            names[i] = nameNode.getText();
            node = nameNode.getNext();
         }

         this.listForm = new SelectionList("魔法列表", names);
         this.listForm.setIcon(MenuCanvas.instance.getChoiceImage());
         this.listForm.setOffset(30, 5);
         this.listForm.setColor(16711680);
         this.listForm.setCommandListener(this);
         this.listForm.addCommand(MenuCanvas.instance.selectCommand);
         this.listForm.addCommand(MenuCanvas.instance.backCommand);
         MCMidlet.show(this.listForm);
      } else {
         this.showAlert("下载失败", this.errorMessage(root));
      }

   }

   protected final void useMagic(XmlNode request) {
      HttpRequestTask task = new HttpRequestTask("UseMagic.aspx", request);
      // The result handler's parent is the target form, so the user returns there after the reply.
      ResponseHandler handler = new ResponseHandler(this.targetForm);
      AlertScreen progress = new AlertScreen("施加魔法", null, task, handler);
      progress.addCommand(MenuCanvas.instance.returnCommand);
      progress.setCommandListener(handler);
      MCMidlet.show(progress);
      task.execute();
   }

   public void commandAction(Command command, Displayable displayable) {
      if(this.listForm == displayable) {
         if(MenuCanvas.instance.selectCommand == command) {
            this.selectedId = this.magicIds[this.listForm.getSelectedIndex()];
            if(null == this.targetForm) {
               // Created once, prefilled with the name and id given to showMagicList, and reused
               // so later picks keep the last entered target.
               this.targetForm = new UserIdForm("魔法对象", this.userName, this.userId, this);
            }

            MCMidlet.show(this.targetForm);
         } else if(MenuCanvas.instance.backCommand == command) {
            MCMidlet.show(this.parentScreen);
         }
      } else {
         XmlNode request;
         if(this.targetForm == displayable) {
            if(MenuCanvas.instance.selectCommand == command) {
               // The entered values replace the stored ones and are kept for the next attempt.
               this.userId = this.targetForm.getEnteredId();
               this.userName = this.targetForm.getEnteredName();
               request = new XmlNode("usemagic");
               request.appendChild(new XmlNode("username", RecordStorage.userName));
               request.appendChild(new XmlNode("password", RecordStorage.password));
               request.appendChild(new XmlNode("mid", this.selectedId));
               request.appendChild(new XmlNode("uid", this.userId));
               request.appendChild(new XmlNode("name", this.userName));
               this.useMagic(request);
            } else if(MenuCanvas.instance.backCommand == command) {
               MCMidlet.show(this.listForm);
            }
         } else if(MenuCanvas.instance.okCommand == command) {
            // With no target form yet, as after a failed list download, OK falls back to the
            // parent screen.
            if(null == this.targetForm) {
               MCMidlet.show(this.parentScreen);
            } else {
               MCMidlet.show(this.targetForm);
            }
         } else if(MenuCanvas.instance.returnCommand == command) {
            // The progress screen's return command is left to the base handler.
            super.commandAction(command, displayable);
         }
      }

   }
}
