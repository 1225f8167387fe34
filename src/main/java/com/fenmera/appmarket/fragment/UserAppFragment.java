package com.fenmera.appmarket.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.AppInfo;

/**
 * 用户应用程序页面: 同系统应用页面, 列出用户安装的应用, 卸载交给系统的卸载程序
 */
public class UserAppFragment extends SystemAppFragment {
	/**
	 * 第0页在视图创建之前就被设为可见, 加载要等到 onActivityCreated
	 */
	private boolean loadPending;

	@Override
	void initData() {
		appInfos = appInfoProvider.getUserAppinfos(appManagerActivity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		loadPending = isVisibleToUser && view == null;
		if (!loadPending) {
			super.setUserVisibleHint(isVisibleToUser);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (loadPending) {
			setUserVisibleHint(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		root.findViewById(R.id.btn_uninstall_fragment_sys_app_manager)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean checked = false;
						if (appInfos != null) {
							for (AppInfo info : appInfos) {
								if (info.isCheck()) {
									checked = true;
									startActivity(new Intent(Intent.ACTION_DELETE,
											Uri.parse("package:" + info.getPackname())));
								}
							}
						}
						if (!checked) {
							Toast.makeText(getActivity(), "请选择要卸载的应用",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		return root;
	}
}
