/*
 * Second registration step that collects gender, birthday and region, builds a motocity_register
 * XML request, and passes it to the owning RegisterForm through submitRegistration. It uses the
 * register command of RegisterForm.instance and the back command of MenuCanvas.instance, so both
 * must exist when it is built. An invalid birthday shows an OK dialog whose command returns here.
 */
package com.garnotra.motocity;

import com.garnotra.xml.XmlNode;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class UserInfoForm extends Form implements CommandListener {

	private final RegisterForm owner; 
	// 用户选择性别的选项。
	private ChoiceGroup genderGroup;
	
	// 用户选择地域选项
	private ChoiceGroup areaGroup;
	
	// 用户选择生日选项。
	private BirthdayItem birthday; 
	
	private String regions[] = {"北京","黑龙江","吉林","辽宁","内蒙古","宁夏",
			"甘肃","新疆","陕西","天津","河北","山东","山西","青海","江苏","河南",
			"台湾","上海","安徽","湖北","重庆","四川","浙江","江西","湖南","福建",
			"贵州","云南","广东","广西","西藏","香港","澳门","海南","其他"
	};

	public UserInfoForm(RegisterForm owner) {
		super("用户信息");
		this.owner = owner;
		
		genderGroup = new ChoiceGroup("性别", Choice.EXCLUSIVE);
		genderGroup.append("女", null);
		genderGroup.append("男", null);
		append(genderGroup);
		
		birthday = new BirthdayItem("生日");
		append(birthday);
		
		areaGroup = new ChoiceGroup("地区", Choice.POPUP, regions, null);
		append(areaGroup);
		
		addCommand(RegisterForm.instance.registerCommand);
		addCommand(MenuCanvas.instance.backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (RegisterForm.instance.registerCommand == c) {
			// 验证输入的生日。
			String input_birthday = birthday.getDate();
			if (null == input_birthday) {
				MenuCanvas.showOkDialog("错误信息", "您输入的生日不规范！", this);
				return; 
			} 
			
			// 生成注册请求。
			XmlNode registerReq = new XmlNode("motocity_register");
			// Index 0 (the first option) maps to 1 and index 1 to 0 through (index + 1) % 2.
			registerReq.appendChild(new XmlNode("gender", String.valueOf(
					(genderGroup.getSelectedIndex() + 1) % 2)));
			// The region is sent as its display name from regions, not as an index.
			registerReq.appendChild(new XmlNode("area", regions[
					areaGroup.getSelectedIndex()]));
			registerReq.appendChild(new XmlNode("birthday", input_birthday));
			
			// 提交注册请求。
			owner.submitRegistration(registerReq);
		} else if (MenuCanvas.instance.backCommand == c) {
			// Back returns to the owning form without building a request.
			MCMidlet.show(owner);
		} else if (MenuCanvas.instance.okCommand == c) {
			MCMidlet.show(this);
		}
	}

}
