/*
 * Endpoint addresses for the market's server API, each formed by appending a path to HOST.
 */
package com.fenmera.appmarket.utils;

/**
 * 应用市场的URL路径
 */
public class URLPaths {

	// 域名
	public static final String HOST = "http://api.appstore.example/";

	/**
	 * These fields are not final, so they can be reassigned; they are concatenated once when the
	 * class initializes, so later changes to HOST would not affect them.
	 */
	public static String LURL_RECOMMEND = HOST + "apps/recommed"; // 推荐分页列表数据
	public static String LURL_CATEGORY = HOST + "category/list"; // 分类查询分页列表数据(标签,专题查询)
	public static String LURL_CATEGORY_QUERY = HOST + "apps/types"; // 获取应用(游戏)的的所有类型
	public static String LURL_SEARCH = HOST + "apps/search"; // 搜索
	public static String LURL_BOUTIQUE = HOST + "apps/choiceSubject"; // 精品(精选)
	public static String LURL_MAXDOWNLOAD = HOST + "apps/maxDown"; // 最大下载量
	public static String LURL_APP_RECOMMEND = HOST //精品(推荐)
			+ "apps/choiceApp";
	public static String LURL_APP_DES_QUERY = HOST + "apps/searchApp"; //热搜，应用详情页的应用信息查询
	public static String LURL_APP_VERSION = HOST + "apps/version"; // 应用详情页的应用版本查询
	public static String LURL_DEVICE_REGISTER = HOST + "device/saveMobile"; // 设备注册
	public static String LURL_VALIDATECODE = HOST + "servlet/validatecode"; // 验证码	
	public static String LURL_REGISTER = HOST + "user/reg"; // 注册
	public static String LURL_LOGIN = HOST + "user/login"; // 登录
	public static String LURL_COMMENT = HOST + "comment/list"; // 评论列表
	public static String LURL_SAY = HOST + "comment/say"; // 发评论
	public static String LURL_WALLPAGER = HOST+"paper/list";
	public static String LURL_UPDATE = HOST +"apps/isUpdateVersion";//检查是否可以升级
	public static String LURL_DOWNINSTALL = HOST + "apps/downInstall";//下载次数统计
	public static String LURL_TOUPLOADPIC = HOST +"user/toUploadPic";//上传头像
	public static String LURL_LOGOUT = HOST +"user/logout";//注销
	public static String LURL_FEEDBACK = HOST +"feed/advice";//反馈
	public static String LURL_SPECIAL = HOST +"category/collection";//专题查询
	public static String LURL_SPECIAL_APP = HOST +"apps/collection";//专题应用查询
	public static String LURL_NECESSARY = HOST +"apps/necessary";//推荐必备应用，游戏
	public static String LURL_BACKUP = HOST+"backup/message";//短信备份
	/**
	 * RestoreContactService requests this; the reply's messagePath points to the backup XML file.
	 */
	public static String LURL_BACKUP_FIND = HOST + "backup/findBackup";//查询短信备份记录
	/**
	 * IntegrateUtils requests this; the reply carries addPoints.
	 */
	public static String LURL_POINTS = HOST + "user/points";//获取积分
	public static String LURL_PLAY = HOST + "apps/interesting";//开心玩
	public static String LURL_BIND_QQ = HOST + "user/linkQQ";//绑定QQ
	public static String LURL_TAG_HOT = HOST + "search/tag/hot";//热搜
}
