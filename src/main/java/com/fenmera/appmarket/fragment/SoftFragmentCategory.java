package com.fenmera.appmarket.fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏/应用模块的分类页: 同推荐的分类页, 只显示 type 选中的一组("games" 为游戏, 否则为应用)
 */
public class SoftFragmentCategory extends RecommendChildCategoryFragment {
	public String type;

	@Override
	void preJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			// 另一组置空, 父类只添加选中的一组
			root.put("games".equals(type) ? "softwares" : "games", new JSONArray());
			json = root.toString();
		} catch (JSONException e) {
		}
		super.preJson(json);
	}
}
