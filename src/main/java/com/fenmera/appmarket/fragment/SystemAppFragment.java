/*
 * Shows the device's system apps in a list whose rows can be ticked for uninstall, with a button
 * label that counts the ticked rows. The list loads once, off the main thread, the first time the
 * fragment becomes visible, and the adapter is built only after that load because it reads
 * appInfos. Tick state lives on each AppInfo and in count, and getView re-applies it. Pressing the
 * button with a nonzero count opens a warning dialog.
 */
package com.fenmera.appmarket.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.AppManagerActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.AppInfo;
import com.fenmera.appmarket.engine.AppInfoProvider;

import java.util.List;

/**
 * 系统应用程序页面
 *
 */
public class SystemAppFragment extends Fragment {
	/**
	 * Filled by initData on a background thread; the adapter reads it, so it must be set before
	 * the adapter is attached.
	 */
	List<AppInfo> appInfos;
	View view;
	AppInfoProvider appInfoProvider = new AppInfoProvider();

	public ListView listView;
	public AppDataAdapter adapter;
	/**
	 * Cleared once the first load completes, so later visibility changes skip loading.
	 */
	private boolean isFirst = true;
	AppManagerActivity appManagerActivity;
	ProgressBar pb;
	private Button btn_uninstall;
	/**
	 * Number of ticked rows, shown in the uninstall button's label; the click handler keeps it
	 * from going below zero.
	 */
	private int count;

	void initData() {
		appInfos = appInfoProvider.getSystemAppinfos(appManagerActivity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only a visible fragment that has not loaded yet starts the load; onPostExecute uses pb
		// and listView, which onCreateView sets.
		if (isVisibleToUser && isFirst) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					initData();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					pb.setVisibility(View.GONE);
					// The adapter is created here, after initData, because getCount reads
					// appInfos.
					adapter = new AppDataAdapter();
					listView.setAdapter(adapter);
					isFirst = false;
				}
			}.execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_sys_app_manager, container,
				false);
		appManagerActivity = (AppManagerActivity) getActivity();
		listView = (ListView) view
				.findViewById(R.id.lv_fragment_sys_app_manager);
		pb = (ProgressBar) view.findViewById(R.id.pb);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition returns this row's AppInfo from the adapter; the tick is
				// flipped on that object as well as on the row's checkbox, so getView can restore
				// it after the row is recycled.
				Object value = listView.getItemAtPosition(position);
				if (value != null) {
					AppInfo info = (AppInfo) value;
					CheckBox cb = (CheckBox) view
							.findViewById(R.id.ckb_uninatall_item_sys_app_manager);
					if (info.isCheck()) {// 应用程序被选中
						cb.setChecked(false);
						info.setCheck(false);
						if (count > 0) {
							count--;
							btn_uninstall.setText("立即卸载(" + count + ")");
						}
					} else {
						count++;
						cb.setChecked(true);
						info.setCheck(true);
						btn_uninstall.setText("立即卸载(" + count + ")");
					}
				}
			}
		});
		btn_uninstall = (Button) view
				.findViewById(R.id.btn_uninstall_fragment_sys_app_manager);
		btn_uninstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked only a toast appears; otherwise a confirm dialog opens, and
				// its confirm button shows a toast rather than removing any app.
				if (count <= 0) {
					Toast.makeText(appManagerActivity, "请选择要卸载的应用", Toast.LENGTH_SHORT)
							.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							appManagerActivity);
					builder.setTitle("提示")
							.setMessage("卸载系统软件可能导致手机不稳定,建议谨慎操作")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Toast.makeText(appManagerActivity,
											"您的手机无法支持此功能", Toast.LENGTH_SHORT).show();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		return view;
	}

	/**
	 * Row data comes from appInfos by position; the appInfo field holds whichever item getView
	 * bound last.
	 */
	public class AppDataAdapter extends BaseAdapter {
		AppInfo appInfo;

		@Override
		public int getCount() {
			return appInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return appInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, matching the order of appInfos.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in; its child views are
			// cached in a ViewHolder tag so reused rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(appManagerActivity,
						R.layout.item_sys_app_manager, null);
				ViewHolder holder = new ViewHolder();
				holder.cbk_unInstall = (CheckBox) convertView
						.findViewById(R.id.ckb_uninatall_item_sys_app_manager);
				holder.iv_icon = (ImageView) convertView
						.findViewById(R.id.iv_icon_item_sys_app_manager);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name_item_sys_app_manager);
				holder.tv_size = (TextView) convertView
						.findViewById(R.id.tv_size_item_sys_app_manager);
				holder.tv_version = (TextView) convertView
						.findViewById(R.id.tv_version_item_sys_app_manager);
				convertView.setTag(holder);
			}
			appInfo = appInfos.get(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.iv_icon.setImageDrawable(appInfo.getAppIcon());
			holder.tv_name.setText(appInfo.getAppName());
			// Size is shown in KB, M or G by magnitude, e.g. 1572864 bytes is 1536 KB, not below
			// 1024, so the M branch gives round(1.5*100)/100 = 1.5M; non-positive sizes show
			// 0.00B.
			String strSize = "";
			if (appInfo.getSize() <= 0)
				strSize = "0.00B";
			else if (appInfo.getSize() / 1024 < 1024)
				strSize = appInfo.getSize() / 1024.0 + "KB";
			else if (appInfo.getSize() / (1048576) < 1024)
				strSize = (double) Math
						.round(appInfo.getSize() / 1048576.0 * 100) / 100 + "M";
			else if (appInfo.getSize() / (1073741824) < 1024)
				strSize = (double) Math
						.round(appInfo.getSize() / 1073741824.0 * 100) / 100
						+ "G";
			holder.tv_size.setText("大小 :" + strSize);
			holder.tv_version.setText("版本 :" + appInfo.getVersion());
			// The box is set from AppInfo both ways because a recycled row may still carry another
			// item's tick.
			if (appInfo.isCheck()) {
				holder.cbk_unInstall.setChecked(true);
			} else {
				holder.cbk_unInstall.setChecked(false);
			}
			return convertView;
		}
	}

	/**
	 * Holds one row's child views, stored on the row as its tag.
	 */
	static class ViewHolder {
		CheckBox cbk_unInstall;
		ImageView iv_icon;
		TextView tv_name;
		TextView tv_size;
		TextView tv_version;
	}

}
