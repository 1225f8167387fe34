/*
 * Shows the running processes on the device, preselects them all and kills the background
 * processes of the checked ones, tracking how much memory can still be cleaned and how much has
 * been released. fillData reads TaskInfoProvider on a worker thread, marks every row checked and
 * sums cleanableMem, then CPAHandler swaps the list into taskInfos on the main thread and reveals
 * the buttons. CPAAdapter renders straight from taskInfos, so every change to that list or to a
 * row's checked flag needs notifyDataSetChanged. This app's own package is shown but can never be
 * selected by tapping, killed or counted as cleanable. finish() returns both memory totals to the
 * caller.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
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

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.TaskInfo;
import com.fenmera.appmarket.engine.TaskInfoProvider;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CleanProgressActivity extends Activity {
	@ViewInject(R.id.pb)
	private ProgressBar pb;
	@ViewInject(R.id.tv_des)
	private TextView tv_des;
	@ViewInject(R.id.lv)
	private ListView lv;
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	@ViewInject(R.id.btn_clean)
	private Button btn_clean;
	@ViewInject(R.id.btn_check)
	private Button btn_check;

	private Context mContext;
	private CPAAdapter adapter;
	/**
	 * Sum of getMemsize over listed tasks other than this app; fillData adds to it and each
	 * btn_clean subtracts what it released.
	 */
	private long cleanableMem;
	private List<TaskInfo> taskInfos=new ArrayList<TaskInfo>();
	/**
	 * Message code passed to the handler; handleMessage does not read it.
	 */
	private int what = 0;
	/**
	 * Built during field initialisation on the main thread, so its messages are handled there.
	 */
	CPAHandler handler = new CPAHandler(this);
	private StateBarTop barTop = new StateBarTop();
	/**
	 * True while the check button reads "取消", meaning every row is taken as selected.
	 */
	private boolean isAll = true;
	/**
	 * Running total released over every clean in this activity's lifetime.
	 */
	long mem=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_progress_clean);
		mContext = this;
		ViewUtils.inject(this);
		//填充数据
		adapter = new CPAAdapter();
		lv.setAdapter(adapter);
		// The label starts as "取消" because fillData checks every row; both buttons stay hidden
		// until the handler has the data.
		btn_check.setText("取消");
		btn_clean.setVisibility(View.GONE);
		btn_check.setVisibility(View.GONE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Object obj = lv.getItemAtPosition(position);
				if (obj != null) {
					TaskInfo taskinfo = (TaskInfo) obj;
					//当前程序不允许选择
					if (taskinfo.getPackname().equals(getPackageName())) {
						return;
					} else {
						// The row's checkbox is flipped along with the model so the row updates
						// without a full adapter refresh.
						CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
						if (cb.isChecked()) {
							isAll=false;
							btn_check.setText("全选");
							taskinfo.setChecked(false);
							cb.setChecked(false);
						} else {
							taskinfo.setChecked(true);
							cb.setChecked(true);
							// The scan covers the whole list, including this app's row, which
							// fillData checked; with three rows and one still unchecked, the label
							// becomes "全选".
							boolean allChecked=true;
							for (TaskInfo info : taskInfos) {
								if (!info.isChecked()) {
									allChecked=false;
								}
							}
							if (allChecked) {
								isAll=true;
								btn_check.setText("取消");
							}else{
								isAll=false;
								btn_check.setText("全选");
							}
						}
					}
				}
			}
		});
		fillData();
		btn_back.setText("进程管理");
	}
	@OnClick(R.id.btn_back)
	public void btn_back(View view) {
		finish();
	}
	@OnClick(R.id.btn_clean)
	public void btn_clean(View view) {
		List<TaskInfo> killedProcess=new ArrayList<TaskInfo>();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		long released=0;
		for (TaskInfo info : taskInfos) {
			// This app's row is skipped even though fillData and selectAll check it.
			if (info.isChecked()&&!info.getPackname().equals(getPackageName())) {
				am.killBackgroundProcesses(info.getPackname());
				killedProcess.add(info);
				released+=info.getMemsize();
			}
		}
		// The toast below reports this running total rather than only this round: releasing 10 MB
		// and then 5 MB shows 15 MB the second time.
		mem+=released;
		// Removal happens in a second loop because removing from taskInfos while iterating it
		// would throw ConcurrentModificationException. Only user tasks leave the list; other
		// killed rows stay visible, unchecked, so a later clean does not count them again.
		for (TaskInfo info : killedProcess) {
			if (info.isUserTask()) {
				taskInfos.remove(info);
			} else {
				info.setChecked(false);
			}
		}
		adapter.notifyDataSetChanged();
		Toast.makeText(CleanProgressActivity.this, "杀死了"+killedProcess.size()+"进程,释放了"+Formatter.formatFileSize(this, mem)+"的内存", Toast.LENGTH_SHORT).show();
		// Subtracts only what was killed now, so 40 MB cleanable minus 15 MB released leaves 25 MB
		// in the label.
		cleanableMem-=released;
		btn_back.setText("进程管理(可清理 "+Formatter.formatFileSize(mContext, cleanableMem)+")");
	}
	@OnClick(R.id.btn_check)
	public void btn_check(View view) {
		if (isAll) {
			unSelectAll();
			btn_check.setText("全选");
			isAll=false;
		}else{
			selectAll();
			btn_check.setText("取消");
			isAll=true;
		}
		// selectAll and unSelectAll change only the model, so the visible checkboxes need this
		// refresh.
		adapter.notifyDataSetChanged();
	}
	private void unSelectAll() {
		for (TaskInfo info : taskInfos) {
			info.setChecked(false);
		}
		
	}
	private void selectAll() {
		for (TaskInfo info : taskInfos) {
			info.setChecked(true);
		}
	}
	/**
	 * Loads on a worker thread. The new list reaches the adapter, and the views are updated, only
	 * when the handler receives the message on the main thread.
	 */
	private void fillData() {
		new Thread() {
			@Override
			public void run() {
				List<TaskInfo> infos = TaskInfoProvider.getTaskInfos(mContext);
				//清点个数
				for (TaskInfo taskInfo : infos) {
					taskInfo.setChecked(true);
					if (!taskInfo.getPackname().equals(getPackageName())) {
						cleanableMem+=taskInfo.getMemsize();
					}
				}

				// The list travels as msg.obj; taskInfos is not touched off the main thread.
				handler.obtainMessage(what, infos).sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Overriding finish puts the result on every exit that calls it, including btn_back: "num"
	 * carries the remaining cleanable bytes and "mem" the total released.
	 */
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("num", cleanableMem);
		data.putExtra("mem", mem);
		setResult(0, data);
		super.finish();
	}
	
	class CPAAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return taskInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return taskInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TaskInfo taskInfo = taskInfos.get(position);
			CPAHolder holder;
			// Rows are inflated once and recycled; the injected holder is kept in the view's tag.
			if (convertView == null) {
				holder = new CPAHolder();
				convertView = View.inflate(mContext, R.layout.item_progress,
						null);
				ViewUtils.inject(holder, convertView);
				
				convertView.setTag(holder);
			} else {
				holder = (CPAHolder) convertView.getTag();
			}
			holder.iv_icon.setImageDrawable(taskInfo.getIcon());
			holder.tv_des.setText("占用内存:"
					+ Formatter.formatFileSize(mContext, taskInfo.getMemsize()));
			holder.tv_name.setText(taskInfo.getName());
			// Both branches set the checkbox because a recycled view still holds the previous
			// row's state.
			if (taskInfo.isChecked()) {
				holder.cb.setChecked(true);
			}else{
				holder.cb.setChecked(false);
				// Drawing any unchecked row clears isAll without changing the button label.
				isAll=false;
			}
			// INVISIBLE keeps the checkbox's space so this app's row lines up with the rest.
			if (taskInfo.getPackname().equals(getPackageName())) {
				holder.cb.setVisibility(View.INVISIBLE);
			}else{
				holder.cb.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	class CPAHolder {
		
		@ViewInject(R.id.iv_icon)
		ImageView iv_icon;
		@ViewInject(R.id.tv_name)
		TextView tv_name;
		@ViewInject(R.id.tv_des)
		TextView tv_des;
		@ViewInject(R.id.cb)
		CheckBox cb;
	}
	/**
	 * Holds the activity weakly so a pending message does not keep it alive; a message arriving
	 * after it is collected is dropped.
	 */
	static class CPAHandler extends Handler {
		WeakReference<CleanProgressActivity> mReference;

		public CPAHandler(CleanProgressActivity activity) {
			mReference = new WeakReference<CleanProgressActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CleanProgressActivity activity = mReference.get();
			if (activity == null) {
				return;
			}
			// Replaces the whole list, so rows from the empty initial list never mix with loaded
			// ones.
			activity.taskInfos = (List<TaskInfo>) msg.obj;
			activity.pb.setVisibility(View.GONE);
			activity.tv_des.setVisibility(View.GONE);
			activity.btn_clean.setVisibility(View.VISIBLE);
			activity.btn_check.setVisibility(View.VISIBLE);
			activity.btn_back.setText("进程管理(可清理 " + Formatter.formatFileSize(activity, activity.cleanableMem)+ ")");
			activity.adapter.notifyDataSetChanged();
		}
	}
}
