/*
 * Holds the views of one download row and redraws them from a RecommendBoutique: a progress bar
 * with its byte counts and speed, and a button whose label follows the download state. The caller
 * must assign the public view fields before the first update or refresh, since refresh uses them
 * without null checks. update swaps the bound item and redraws; refresh redraws the current item
 * and does nothing when none is bound. showProgress and hideProgress swap the progress widgets
 * with the medium view and re-anchor tvDes below whichever one is shown.
 */
package com.fenmera.appmarket.download;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.RecommendBoutique;
import com.lidroid.xutils.http.HttpHandler;

import java.text.DecimalFormat;
import java.util.Random;

/**
 * 下载更新的基本holder
 */
public class ViewHolderDownloadBase {
	public TextView tvDes, tvPro, tvSpeed;
	public Button btnDownLoad;

	public ProgressBar progressBar;
	public View medium;
	public RecommendBoutique downloadInfo;
	Context mAppContext;
	/**
	 * Formats megabyte figures with two decimals, e.g. 1.5 becomes "1.50".
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	Random random = new Random();

	public ViewHolderDownloadBase(Context mAppContext, RecommendBoutique downloadInfo) {
		this.downloadInfo = downloadInfo;
		this.mAppContext = mAppContext;
	}

	public void update(RecommendBoutique downloadInfo) {
		this.downloadInfo = downloadInfo;
		refresh();
	}

	public void refresh() {
		if (downloadInfo != null) {
			// 刷新进度条
			if (downloadInfo.getFileLength() > 0) {
				// Percent done from bytes: 512 of 2048 gives 512*100/2048 = 25. The length check
				// above keeps this from dividing by zero.
				progressBar.setProgress((int) (downloadInfo.getProgress() * 100 / downloadInfo
						.getFileLength()));
				// The secondary bar runs a random 0 to 9 points ahead of the real progress.
				progressBar.setSecondaryProgress((int) (downloadInfo.getProgress() * 100 / downloadInfo.getFileLength() + random.nextInt(10)));
				// Shows the byte counts as megabytes: 1572864 of 5242880 reads "1.50M/5.00M".
				tvPro.setText(new StringBuilder()
				.append(df.format((double) downloadInfo.getCurrent() / (1024 * 1024)))
				.append("M/")
				.append(df.format((double) downloadInfo.getFileLength() / (1024 * 1024)))
				.append("M").toString());
				tvSpeed.setText(downloadInfo.getSpeed());
			}else {
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				tvPro.setText("0/0");
			}
			
			
			HttpHandler.State state = downloadInfo.getState();
			// 刷新按钮状态
			if (state != null) {
				switch (state) {
				case WAITING:
					btnDownLoad.setText(mAppContext.getString(R.string.wait));
					showProgress();
					tvSpeed.setText("0/KB");
					break;
				case STARTED:
					btnDownLoad.setText(mAppContext.getString(R.string.stop));
					showProgress();
					tvSpeed.setText("0/KB");
					break;
				// LOADING keeps the speed text set above, while the other active states reset it
				// to "0/KB".
				case LOADING:
					btnDownLoad.setText(mAppContext.getString(R.string.stop));
					showProgress();
					break;
				case FAILURE:
					btnDownLoad.setText(mAppContext.getString(R.string.retry));
					showProgress();
					tvSpeed.setText("0/KB");
					break;
				case CANCELLED:
					btnDownLoad.setText(mAppContext.getString(R.string.resume));
					tvSpeed.setText("0/KB");
					showProgress();
					break;
				case SUCCESS:
					hideProgress();
					btnDownLoad.setText(mAppContext.getString(R.string.install));
					break;
				default:

					break;
				}
			} else {
				if (downloadInfo.getVersion() != null) {
					btnDownLoad.setText(mAppContext.getString(R.string.update));
				} else {
					btnDownLoad.setText(mAppContext.getString(R.string.download));
				}
				hideProgress();
			}

		}
	}

	private void showProgress() {
		medium.setVisibility(View.GONE);
		tvPro.setVisibility(View.VISIBLE);
		tvSpeed.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		// tvDes must sit in a RelativeLayout or this cast fails. The rule places it under the
		// progress bar.
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) tvDes.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, progressBar.getId());
	}

	private void hideProgress() {
		medium.setVisibility(View.VISIBLE);
		tvPro.setVisibility(View.GONE);
		tvSpeed.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) tvDes.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, medium.getId());
	}
}
