/*
 * Holds the application's shared constants: layout numbers, resource locations, the labels and
 * messages shown by the screens, and the category names. The screens read them directly, for
 * example CategoryCanvas, MenuList and the forms use selectLabel, returnLabel, updateLabel and the
 * update-record texts. categoryNames, dataFileNames and imageFileNames each hold six entries. That
 * matches the six menu positions CategoryCanvas cycles through, where selectedIndex wraps from 5
 * back to 0.
 */
package com.a.ui;

public class Strings {  
    final static int maxItems = 30;
    final static char separator = '|';
    final static int rowHeight = 20;
    
    //***********constants

    final static String serverHost = new String("info.contentprovider.example");
    /**
     * Six entries, one per category, the same count as categoryNames; unlike imageFileNames, each
     * name already starts with a slash.
     */
    final static String[] dataFileNames = 
    { 
        "/moto1.txt", 
        "/moto2.txt", 
        "/moto3.txt", 
        "/moto4.txt", 
        "/moto5.txt", 
        "/moto6.txt"
    };
      
    final static String dataPath = "/data/";
    
    final static String paramConfigLabel = new String("参数配置");
    final static String startupLoadingMsg = new String("程序启动，读取");
    final static String dataLabel = new String("数据");
    final static String firstRunInitMsg = new String("首次运行，初始化");
    final static String dataText = new String("数据");
    final static String pleaseWaitMsg = new String("请稍侯...");
    
    /**
     * Same folder CategoryCanvas loads its logo and menu images from.
     */
    final static String resourcePath = "/resi/";
    /**
     * Names carry no leading slash, so prefixing resourcePath gives a full resource path such as
     * /resi/moto1.png.
     */
    final static String[] imageFileNames = 
    {
        "moto1.png",
        "moto2.png",
        "moto3.png",
        "moto4.png",
        "moto5.png",
        "moto6.png"
    };
    
    /**
     * UpdateRecordForm puts these after the two-digit slices of a slot's update date, so a stored
     * value beginning 080315 reads as 08, year label, 03, month label, 15, day label.
     */
    final static String yearLabel = new String("年");
    final static String monthLabel = new String("月");
    final static String dayLabel = new String("日");
    final static String appName = new String("资讯快餐厅");
    final static String dashSeparator = new String("-");
    final static String versionText = new String("版本：1.0");
    final static String byLabel = new String("由");
    final static String providedLabel = new String("提供");
    /**
     * ServiceInfoForm uses this as its title. It appends chargeNote after record field 3,
     * thirdPartyNotice before the provider name, and serviceHotlineLabel before the hotline
     * number.
     */
    final static String contentAndFeeLabel = new String("内容和费用");
    final static String chargeNote = new String("，从电话费中代收。");
    final static String thirdPartyNotice = new String("本服务由第三方提供。如果您现在需要帮助，或需退订，请拨打");
    final static String serviceHotlineLabel = new String("客服电话：");
    
    final static String serviceTipTitle = new String("服务提示");
    final static String agreeLabel = new String("同意");
    final static String backLabel = new String("返回");
    /**
     * CategoryCanvas labels its EXIT command with this, while MenuList and the forms label their
     * BACK commands with returnLabel.
     */
    final static String backCmdLabel = new String("返回");
    final static String helpLabel = new String("帮助");
    final static String returnLabel = new String("返回");
    /**
     * MenuList appends this after the slot names, so its list index equals slotNames.length, which
     * is the index that triggers startDownload.
     */
    final static String updateLabel = new String("更新");
    final static String customizeLabel = new String("我要定制");
    final static String selectLabel = new String("选择");
    final static String successLabel = new String("成功");
    final static String failLabel = new String("失败");
    final static String receiveMenuFailMsg = new String("接收更新菜单失败!");
    
    final static String okLabel = new String("确定");
    final static String settingsLabel = new String("设置");
    final static String sendLabel = new String("发送");
    final static String orderFailMsg = new String("功能的订制请求失败，请稍后再发送订制请求！");
    final static String sendButtonLabel = new String("发送");
    final static String columnUpdateFailMsg = new String("栏目更新请求失败，请稍后再发送请求！");
    final static String sentOkMsg = new String("成功发送");
    final static String columnUpdateRequestMsg = new String("栏目更新请求!");
    final static String warningLabel = new String("警告");
    final static String updatingMsg = new String("正在更新,请等待!");
    final static String thanksMsg = new String("谢谢订阅");
    final static String subscribedMsg = new String("您已成功订制");
    final static String serviceNoticeText = new String("提供。您在使用过程中有任何问题，请拨打客服电话。\n\n");
    final static String serviceLabel = new String("客服：\n");
    final static String infoTextLong = new String("信息功能，谢谢惠顾！\n本服务所有内容由");
    final static String columnOfLabel = new String("栏目的");
    final static String contentUpdateTitle = new String("内容更新提示");
    /**
     * UpdatePromptForm shows this text as its only item, with updateButton and skipLabel as its
     * two commands.
     */
    final static String contentUpdatePrompt = new String("您目前的菜单已经使用一个月了。现在又有了新内容。想更新吗？(更新后，原有的服务和提供商可能会有改变。请您记住您已订制过的服务的客服电话，以避免不必要的麻烦。）");
    final static String updateButton = new String("更新");
    final static String skipLabel = new String("跳过");
    /**
     * MenuList appends this only when the selected slot's update date is non-empty; it then sits
     * at index slotNames.length + 1.
     */
    final static String updateRecordLabel = new String("更新记录");
    final static String updateRecordTitle = new String("更新记录");
    final static String columnUpdateOkMsg = new String("栏目更新成功！");
    final static String columnUpdateErrMsg = new String("栏目更新失败！请稍后再发送更新请求。");
    /**
     * The trailing newline puts the date on its own line, and updateContentLabel begins with a
     * newline for the same reason.
     */
    final static String lastUpdateLabel = new String("上次更新时间：\n");
    final static String updateContentLabel = new String("\n更新内容：");
    final static String menuLabel = new String("菜单");
    final static String updateMenuLabel = new String("更新");
    final static String columnMenusLabel = new String("栏目中的某些菜单");
    final static String addLabel = new String("增加");
    final static String refreshLabel = new String("更新");
    final static String networkPermissionMsg = new String("为了正常使用更新功能，请确认允许程序使用联网功能。");
    final static String smsFailMsg = new String("短信功能没有打开或者网络繁忙！请确认打开手机电话功能后重新发送请求。");
    final static String smsPermissionMsg = new String("为了正常使用应用功能，请确认允许程序使用短信功能。");
    final static String smsProblemMsg = new String("短信功能有问题，请检查手机设置。");
    final static String storageFailMsg = new String("记录存储读写失败，请确认是否手机存储空间已满。");
    
    /**
     * MenuList uses controller.selectedSlot as the index into this array for its title, so every
     * slot value must stay within 0 to 5.
     */
    final static String[] categoryNames =
    {
        "新闻天气",
        "动感生活",
        "聊天交友",
        "娱乐专区",
        "财经资讯",
        "体坛快报"
    };
} //class Strings
