/*
 * String constants holding fully qualified names of activities, fragments and a receiver, grouped
 * as identifiers that can be passed around in place of the classes themselves. Two values add an
 * ".AD" suffix to another entry's fragment name, so they stay distinct from that entry while
 * sharing its prefix. Only the constants are declared here; how each identifier is matched or
 * resolved is left to the code that reads them. None of the values is checked against the real
 * classes, so renaming a class requires updating its string here.
 */
package com.fenmera.appmarket.utils;

public class ClassIdentify {
	/**
	 * 搜索AC
	 */
	public static final String SEARCH_ACTIVITY = "com.fenmera.appmarket.SearchActivity";
	/**
	 * 应用升级Ac
	 */
	public static final String APP_UPDATE_ACTIVITY = "com.fenmera.appmarket.AppUpdateActivity";
	/**
	 * 下载管理Ac
	 */
	public static final String DOWNLOAD_ACTIVITY = "com.fenmera.appmarket.DownloadActivity";
	/**
	 * 分类查询Ac
	 */
	public static final String CATEGORY_SEARCH_ACTIVITY = "com.fenmera.appmarket.CategorySearchActivity";
	/**
	 * 标签查询Ac
	 */
	public static final String TAGSEARCH_ACTIVITY = "com.fenmera.appmarket.TagSearchActivity";
	/**
	 * 专题应用Ac
	 */
	public static final String SPECIAL_APP_ACTIVITY = "com.fenmera.appmarket.SpecialAppActivity";

	/**
	 * 推荐精选Fg
	 */
	public static final String RECOMMEND_CHILDCHOISE_FRAGMENT = "com.fenmera.appmarket.fragment.RecommendChildChoiseFragment";
	/**
	 * 推荐广告Fg
	 */
	public static final String RECOMMEND_CHILD_CHOISE_FRAGMENT_AD = "com.fenmera.appmarket.fragment.RecommendChildChoiseFragment.AD";
	/**
	 * 最热Fg
	 */
	public static final String RECOMMEND_CHILDHOT_FRAGMENT = "com.fenmera.appmarket.fragment.RecommendChildHotFragment";
	/**
	 * 推荐开心玩Fg
	 */
	public static final String RECOMMENDED_PLAY = "com.fenmera.appmarket.fragment.RecommendedPlay";
	/**
	 * 应用精选Fg
	 */
	public static final String SOFTFRAGMENT_CHOISE = "com.fenmera.appmarket.fragment.SoftFragmentChoise";
	/**
	 * 应用广告Fg
	 */
	public static final String SOFT_FRAGMENT_CHOISE_AD = "com.fenmera.appmarket.fragment.SoftFragmentChoise.AD";
	/**
	 * 推荐必备游戏Fg
	 */
	public static final String NECESSARY_GAME_FRAGMENT = "com.fenmera.appmarket.fragment.NecessaryGameFragment";
	/**
	 * 推荐必备应用Fg
	 */
	public static final String NECESSARY_SOFT_FRAGMENT = "com.fenmera.appmarket.fragment.NecessarySoftFragment";
	/**
	 * 推送的BC
	 */
	public static final String PUSH_BSRT_RECEIVER = "com.fenmera.appmarket.receiver.PushBsrtReceiver";
}
