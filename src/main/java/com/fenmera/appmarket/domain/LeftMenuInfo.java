package com.fenmera.appmarket.domain;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the left menu (RecreationFragment). Entry 0 is the user: the name and avatar url
 * stored in the "login" preferences; entries 1 to 8 are the titles of rows rv_1 to rv_8, the
 * last being the feedback screen.
 */
public class LeftMenuInfo {

	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<LeftMenuInfo> getLeftMenuInfos(SharedPreferences login) {
		List<LeftMenuInfo> infos = new ArrayList<LeftMenuInfo>();
		String name = login.getString("name", "");
		infos.add(create("".equals(name) ? "登陆" : name, login.getString("url", "")));
		String[] titles = { "清除缓存", "软件更新", "应用管理", "下载记录", "通讯录备份",
				"检查更新", "设置", "意见反馈" };
		for (String title : titles) {
			infos.add(create(title, null));
		}
		return infos;
	}

	private LeftMenuInfo create(String name, String url) {
		LeftMenuInfo info = new LeftMenuInfo();
		info.setName(name);
		info.setUrl(url);
		return info;
	}

}
