package com.fenmera.appmarket.engine;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.fenmera.appmarket.domain.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskInfoProvider {

	/**
	 * The running app processes with their private memory in bytes. A process that is no
	 * installed package keeps its process name and the default icon and counts as a system task.
	 */
	public static List<TaskInfo> getTaskInfos(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = context.getPackageManager();
		List<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return taskInfos;
		}
		for (RunningAppProcessInfo process : processes) {
			TaskInfo taskInfo = new TaskInfo();
			String packname = process.processName;
			taskInfo.setPackname(packname);
			Debug.MemoryInfo[] memoryInfos = am
					.getProcessMemoryInfo(new int[] { process.pid });
			// null when the system does not answer: the size then stays 0
			if (memoryInfos != null && memoryInfos.length > 0) {
				taskInfo.setMemsize(memoryInfos[0].getTotalPrivateDirty() * 1024L);
			}
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(packname, 0);
				taskInfo.setName(appInfo.loadLabel(pm).toString());
				taskInfo.setIcon(appInfo.loadIcon(pm));
				taskInfo.setUserTask((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
			} catch (PackageManager.NameNotFoundException e) {
				taskInfo.setName(packname);
				taskInfo.setIcon(pm.getDefaultActivityIcon());
				taskInfo.setUserTask(false);
			}
			taskInfos.add(taskInfo);
		}
		return taskInfos;
	}
}
