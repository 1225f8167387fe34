/*
 * Shows an eight-row settings list: three section headings, three entries with an on/off icon
 * whose states persist in the "bsrt" preferences, and two action rows. onCreate injects views,
 * fills the shared settings list in initData, then gives it to SettingAdapter, which picks one of
 * three row layouts per entry. Tapping a switch icon runs ViewHolderSliding.ivClick, which flips
 * the stored boolean, swaps that row's icon and refreshes the list; tapping row 6 or 7 opens the
 * cache dialog or sends the shortcut broadcast. The positions hard-coded in both click handlers
 * rely on the order in which initData adds entries.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.Setting;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity {
	private SharedPreferences sp;
	private boolean setting_install;
	private boolean setting_clearAPk;
	/**
	 * Filled once by initData and read by index by the adapter and both click handlers, so entries
	 * must stay in the order they are added.
	 */
	List<Setting> settings=new ArrayList<Setting>();
	private boolean setting_appUpdate;
	/**
	 * One editor is shared by all switch clicks; its changes reach storage only when ivClick calls
	 * commit.
	 */
	private SharedPreferences.Editor edit;
	@ViewInject(R.id.btn_back)
	private Button btnBack;
	@ViewInject(R.id.lv)
	private ListView lv;
	private StateBarTop barTop = new StateBarTop();
	private Context mContext;
	public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT"; 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_setting);
		mContext = this;
		ViewUtils.inject(this);
		// The same "bsrt" file also holds the splash screen's first-launch flag.
		sp = getSharedPreferences("bsrt", MODE_PRIVATE);
		edit = sp.edit();
		// Must run before the adapter is set, since getCount and getView read this list.
		initData();
		btnBack.setText(" 设置");
		lv.setAdapter(new SettingAdapter());
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 6 and 7 are the cache and shortcut rows as added in initData; headings
				// and switch rows fall through and do nothing here.
				switch (position) {
				case 6:
					dialog();
					break;
				case 7:
					addShortcut(mContext.getResources().getString(R.string.app_name));
					break;
				}
			}

		});

	}
	@OnClick(R.id.btn_back)//返回键
	public void btnClick(View view){
		finish();
	}
	
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("是否希望清理缓存？");

		builder.setTitle("提示");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Only the image loader's disk cache is cleared; the toast shows as soon as that
				// call returns.
				ImageLoader.getInstance().clearDiskCache();
				dialog.dismiss();
				Toast.makeText(mContext, "清理完成", Toast.LENGTH_LONG).show();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home icon. Tapping that
	 * icon fires an intent with action "com.fenmera.home" and the default category.
	 */
	private void addShortcut(String string) {
		Intent shortCutIntent = new Intent();
		shortCutIntent.setAction(ACTION_ADD_SHORTCUT);

		// 不允许重复创建
		shortCutIntent.putExtra("duplicate", false);
		// 需要现实的名称
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
				.getString(R.string.app_name));

		Intent intent = new Intent();
		intent.setAction("com.fenmera.home");
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This key is the string value of Intent.EXTRA_SHORTCUT_INTENT, naming the intent the
		// launcher fires when the icon is tapped.
		shortCutIntent.putExtra("android.intent.extra.shortcut.INTENT",intent);  

		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		// 发送广播
		sendBroadcast(shortCutIntent);
	}
	/**
	 * Each switch defaults to on when its key is absent, so on a first run all three icons show
	 * on. The resulting positions are 1, 2 and 4 for the switches and 6 and 7 for the action rows,
	 * matching the cases in ivClick and onItemClick.
	 */
	private void initData() {
		Setting title_downLoad=new Setting(true,"下载相关",false);
		settings.add(title_downLoad);
		setting_install=sp.getBoolean("setting_install", true);
		Setting installSetting = new Setting(false,"下载完成后弹出安装界面",true);
		if (setting_install) {
			installSetting.setIvId(R.drawable.assist_setting_switcher_on);		
		}else {
			installSetting.setIvId(R.drawable.assist_setting_switcher_off);		
		}
		settings.add(installSetting);
		
		setting_clearAPk=sp.getBoolean("setting_clearAPk", true);
		Setting clearApkSetting = new Setting(false,"自动清理已安装的安装包",true);
		if (setting_clearAPk) {
			clearApkSetting.setIvId(R.drawable.assist_setting_switcher_on);		
		}else {
			clearApkSetting.setIvId(R.drawable.assist_setting_switcher_off);		
		}
		settings.add(clearApkSetting);
		
		Setting title_update=new Setting(true,"更新相关",false);
		settings.add(title_update);
		setting_appUpdate=sp.getBoolean("setting_appUpdate", true);
		Setting appUpdateSetting = new Setting(false,"接收应用更新提示",true);
		if (setting_appUpdate) {
			appUpdateSetting.setIvId(R.drawable.assist_setting_switcher_on);		
		}else {
			appUpdateSetting.setIvId(R.drawable.assist_setting_switcher_off);		
		}
		settings.add(appUpdateSetting);
		
		Setting title_other=new Setting(true,"其他",false);
		settings.add(title_other);
		
		Setting cacheSetting = new Setting(false,"缓存清理",false);
		settings.add(cacheSetting);
		
		Setting shortcutSetting = new Setting(false,"添加到快捷方式",false);
		settings.add(shortcutSetting);
		
	}
	
	/**
	 * Three view types let ListView hand a recycled row only to a row of the same kind, which
	 * keeps the getTag casts in getView valid.
	 */
	class SettingAdapter extends BaseAdapter{
		final int TYPE_COUNT=3;
		final int TYPE_TITLE=0;
		final int TYPE_NAME=1;
		final int TYPE_SLIDING=2;

		public int getCount() {
			return settings.size();
		}
		/**
		 * A heading wins over the sliding flag; an entry that is neither gets the plain name
		 * layout.
		 */
		public int getItemViewType(int position) {
			Setting setting=settings.get(position);
			if (setting.isTitle()) {
				return TYPE_TITLE;
			}else {
				if (setting.isSliding()) {
					return TYPE_SLIDING;
				}else {
					return TYPE_NAME;
				}
			}
		}
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}
		public Object getItem(int position) {
			return settings.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			Setting setting = settings.get(position);
			int type = getItemViewType(position);
			ViewHolderName holderName = null;
			ViewHolderSliding holderSliding = null;
			ViewHolerTitle holerTitle = null;
			// A new row inflates its layout and keeps the injected holder as its tag; a recycled
			// row just reads that holder back.
			if (convertView == null) {
				switch (type) {
				case TYPE_TITLE:
					convertView=View.inflate(mContext, R.layout.item_setting_title, null);
					holerTitle = new ViewHolerTitle();
					ViewUtils.inject(holerTitle, convertView);
					convertView.setTag(holerTitle);
					break;
				case TYPE_NAME:
					convertView=View.inflate(mContext, R.layout.item_setting_name, null);
					holderName = new ViewHolderName();
					ViewUtils.inject(holderName, convertView);
					convertView.setTag(holderName);
					break;
				case TYPE_SLIDING:
					convertView=View.inflate(mContext, R.layout.item_setting_sliding, null);
					// The holder keeps the adapter, and below the Setting of the row it shows, so a
					// click updates that Setting's icon.
					holderSliding = new ViewHolderSliding(setting,this);
					ViewUtils.inject(holderSliding, convertView);
					convertView.setTag(holderSliding);
					break;
				
				}
			}else {
				switch (type) {
				case TYPE_TITLE:
					holerTitle = (ViewHolerTitle) convertView.getTag();
					break;
				case TYPE_NAME:
					holderName = (ViewHolderName) convertView.getTag();
					break;
				case TYPE_SLIDING:
					holderSliding = (ViewHolderSliding) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case TYPE_TITLE:
				holerTitle.textView.setText(setting.getName());
				break;
			case TYPE_NAME:
				holderName.textView.setText(setting.getName());
				break;
			case TYPE_SLIDING:
				// The holder is rebound because a recycled row may have been built for another
				// entry; the position tag set below is what ivClick switches on, for example 4 for
				// the update-prompt switch.
				holderSliding.setting = setting;
				holderSliding.textView.setText(setting.getName());
				holderSliding.imageView.setBackgroundResource(setting.getIvId());
				holderSliding.imageView.setTag(position);
				break;
			}
			return convertView;
		}
		
	}
	class ViewHolerTitle{
		@ViewInject(R.id.tv_title)
		TextView textView;
		
	}
	class ViewHolderName{
	@ViewInject(R.id.tv_name)
	TextView textView;
	}
	
	class ViewHolderSliding{
		@ViewInject(R.id.tv_name)
		TextView textView;
		@ViewInject(R.id.iv_sliding)
		ImageView imageView;
		private BaseAdapter adapter;
		private Setting setting;
		public ViewHolderSliding(Setting setting,BaseAdapter adapter) {
			this.setting=setting;
			this.adapter=adapter;
		}
		@OnClick(R.id.iv_sliding)
		public void ivClick(View view){
			// The tag is the list position set in getView; 1, 2 and 4 map to the install, clean-up
			// and update keys, and any other value changes nothing but still commits and
			// refreshes.
			int tag = (int) imageView.getTag();
			switch (tag) {
			case 1: {
				// The stored value, not the icon, decides the new state: stored true or absent
				// becomes false with the off icon, stored false becomes true with the on icon.
				boolean setting_install=sp.getBoolean("setting_install", true);
				if (setting_install) {
					setting.setIvId(R.drawable.assist_setting_switcher_off);
					setting_install=false;
				}else {
					setting.setIvId(R.drawable.assist_setting_switcher_on);
					setting_install=true;
				}
				edit.putBoolean("setting_install", setting_install);
				break;
			}
			case 2: {
				boolean setting_clearAPk=sp.getBoolean("setting_clearAPk", true);
				if (setting_clearAPk) {
					setting.setIvId(R.drawable.assist_setting_switcher_off);
					setting_clearAPk=false;
				}else {
					setting.setIvId(R.drawable.assist_setting_switcher_on);
					setting_clearAPk=true;
				}
				edit.putBoolean("setting_clearAPk", setting_clearAPk);
				break;
			}
			case 4: {
				boolean setting_appUpdate=sp.getBoolean("setting_appUpdate", true);
				if (setting_appUpdate) {
					setting.setIvId(R.drawable.assist_setting_switcher_off);
					setting_appUpdate=false;
				}else {
					setting.setIvId(R.drawable.assist_setting_switcher_on);
					setting_appUpdate=true;
				}
				edit.putBoolean("setting_appUpdate", setting_appUpdate);
				break;
			}
			}
			// commit writes synchronously; notifyDataSetChanged then makes getView redraw rows
			// with the icon id just set on the Setting.
			edit.commit();
			adapter.notifyDataSetChanged();
		}
		
	}
	
}
