/*
 * Builds a friend-search form in one of two layouts, either a user name and numeric ID or sex, age
 * range, area and a has-photo flag, and turns the entries into an XML request sent to search.aspx.
 * commandAction reads items back by position, so it depends on the order buildForm appends them.
 * While the request runs a progress screen is shown, with a SearchResultHandler for this form
 * attached as its handler and command listener; back returns to the displayable that opened the
 * form.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.AgeRangeItem;
import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class FriendSearchForm extends Form implements CommandListener {
   public final Displayable parent;
   public final boolean isIdSearch;
   /**
    * The popup index maps straight into this array, so each entry is both label and the value
    * sent.
    */
   private String[] areas = new String[]{"北京", "黑龙江", "吉林", "辽宁", "内蒙古", "宁夏", "甘肃", "新疆", "陕西", "天津", "河北", "山东", "山西", "青海", "江苏", "河南", "台湾", "上海", "安徽", "湖北", "重庆", "四川", "浙江", "江西", "湖南", "福建", "贵州", "云南", "广东", "广西", "西藏", "香港", "澳门", "海南", "其他"};

   public FriendSearchForm(boolean idSearch, Displayable parent) {
      super("查找朋友");
      this.isIdSearch = idSearch;
      this.parent = parent;
      this.buildForm();
      this.addCommand(MenuCanvas.instance.backCommand);
      this.addCommand(MenuCanvas.instance.selectCommand);
      this.setCommandListener(this);
   }

   public void buildForm() {
      String[] sexes;
      ChoiceGroup group;
      if(this.isIdSearch) {
         // Item 0 is a name of up to 21 characters, item 1 a numeric ID of up to 16 digits.
         this.append(new TextField("用户名", null, 21, TextField.ANY));
         this.append(new TextField("或 用户ID", null, 16, TextField.NUMERIC));
      } else {
         sexes = new String[]{"女", "男"};
         group = new ChoiceGroup("性别", Choice.POPUP, sexes, null);
         // The first sex is preselected; index 0 is sent as "0", index 1 as "1".
         group.setSelectedIndex(0, true);
         this.append(group);
         this.append(new AgeRangeItem());
         this.append(new ChoiceGroup("地区", Choice.POPUP, this.areas, null));
         group = new ChoiceGroup(null, Choice.MULTIPLE);
         group.append("有照片", null);
         // The photo filter starts switched on.
         group.setSelectedIndex(0, true);
         this.append(group);
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      XmlNode request;
      if(MenuCanvas.instance.selectCommand == command) {
         if(this.isIdSearch) {
            String name = ((TextField)this.get(0)).getString();
            String id = ((TextField)this.get(1)).getString();
            // At least one of name and ID is required; the error dialog's okCommand brings the
            // user back to this form.
            if(0 == name.length() && 0 == id.length()) {
               MenuCanvas.showOkDialog("错误信息", "用户名和用户ID不能同时为空，请重新输入！", this);
               return;
            }

            request = new XmlNode("findbyidorname");
            request.appendChild(new XmlNode("username", RecordStorage.userName));
            request.appendChild(new XmlNode("password", RecordStorage.password));
            request.appendChild(new XmlNode("uid", id));
            request.appendChild(new XmlNode("name", name));
            this.submitSearch(request);
         } else {
            boolean female = true;
            if(((ChoiceGroup)this.get(0)).getSelectedIndex() == 1) {
               female = false;
            }

            AgeRangeItem ageItem = (AgeRangeItem)this.get(1);
            int minAge = ageItem.getFirstValue();
            int maxAge = ageItem.getSecondValue();
            String age = "";
            // Reversed bounds are swapped only when both are set, e.g. 30 and 20 give "20-30".
            if(minAge > maxAge && maxAge != -1) {
               int swap = minAge;
               minAge = maxAge;
               maxAge = swap;
            }

            // -1 means the bound was left empty
            if(minAge != -1) {
               age = String.valueOf(minAge);
               if(maxAge != -1) {
                  age = age + "-" + String.valueOf(maxAge);
               }
            } else if(maxAge != -1) {
               age = "0-" + String.valueOf(maxAge);
            }

            ChoiceGroup areaGroup = (ChoiceGroup)this.get(2);
            String area = this.areas[areaGroup.getSelectedIndex()];
            boolean hasPhoto = ((ChoiceGroup)this.get(3)).isSelected(0);
            request = new XmlNode("find");
            request.appendChild(new XmlNode("username", RecordStorage.userName));
            request.appendChild(new XmlNode("password", RecordStorage.password));
            request.appendChild(new XmlNode("sex", female?"0":"1"));
            request.appendChild(new XmlNode("age", age));
            request.appendChild(new XmlNode("area", area));
            request.appendChild(new XmlNode("photo", hasPhoto?"1":"0"));
            this.submitSearch(request);
         }
      } else if(MenuCanvas.instance.backCommand == command) {
         MCMidlet.show(this.parent);
      } else if(MenuCanvas.instance.okCommand == command) {
         // OK on a dialog raised from this form returns here.
         MCMidlet.show(this);
      }

   }

   protected final void submitSearch(XmlNode request) {
      HttpRequestTask task = new HttpRequestTask("search.aspx", request);
      SearchResultHandler handler = new SearchResultHandler(this);
      AlertScreen progress = new AlertScreen("查找朋友", null, task, handler);
      progress.addCommand(MenuCanvas.instance.returnCommand);
      progress.setCommandListener(handler);
      // The progress screen is shown before execute starts the request.
      MCMidlet.show(progress);
      task.execute();
   }
}
