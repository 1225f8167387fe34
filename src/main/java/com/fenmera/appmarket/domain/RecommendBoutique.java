/*
 * Holds the fields of several kinds of rows in one object. Which fields are filled depends on
 * which constructor or setters were used. The app constructor fills the app fields. The banner
 * constructor fills the data* fields, and the download fields are set through setters as a
 * download runs. Unset strings stay null and unset numbers 0, so readers must expect values
 * missing for the kind of row they are reading.
 */
package com.fenmera.appmarket.domain;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * An app of a list or detail page, a special-group banner row of the home list, and the download
 * record that xUtils' DbUtils stores (table RecommendBoutique, key id; the package name is the
 * column name). appId is the server's app id, apkName the display name, state the download state
 * (null = none) and handler the running download, which is not stored.
 */
public class RecommendBoutique {

	/**
	 * Local record key, separate from appId; neither constructor assigns it.
	 */
	private int id;
	private String apkName;
	private String name;
	private String apkpath;
	private String discription;
	private String appId;
	private String downloadTotalNum;
	private String smallIcon;
	private String meduimIcon;
	private String largeIcon;
	private String apkSize;
	private String starNum;
	private String typeCode;
	private String mtypeCode;
	private String version;
	/**
	 * The class never assigns it, so it holds a value only when filled by reflection.
	 */
	private String btnText;
	private String dataName;
	private String dataTypeCode;
	/**
	 * Has no getter here, unlike dataImage_large.
	 */
	private String dataImage;
	private String dataImage_large;
	private boolean install;
	private boolean spacel;
	private boolean AD;
	private boolean download;
	private HttpHandler.State state;
	/**
	 * transient keeps Gson from writing the live handler out with the rest of the fields.
	 */
	private transient HttpHandler<File> handler;
	private String fileSavePath;
	private long progress;
	private long current;
	private long fileLength;
	private long total;
	private String speed;

	/** Row expanded in the download list. */
	public boolean expend;

	/**
	 * Builds an empty record that is filled through the setters or by reflection.
	 */
	public RecommendBoutique() {
	}

	/** An app row; id is the server's app id. */
	public RecommendBoutique(String apkName, String name, String apkpath,
			String discription, String id, String downloadTotalNum,
			String smallIcon, String meduimIcon, String largeIcon,
			String apkSize, String starNum) {
		this.apkName = apkName;
		this.name = name;
		this.apkpath = apkpath;
		this.discription = discription;
		// The parameter named id is stored in appId, so after this constructor the key field id is
		// still 0.
		this.appId = id;
		this.downloadTotalNum = downloadTotalNum;
		this.smallIcon = smallIcon;
		this.meduimIcon = meduimIcon;
		this.largeIcon = largeIcon;
		this.apkSize = apkSize;
		this.starNum = starNum;
	}

	/** A special-group banner row: its title, text, group code and images. */
	public RecommendBoutique(String name, String discription, String typeCode,
			String image, String image_large) {
		// Banner values go into the data* fields rather than name or typeCode, so every app field
		// stays null and every flag false.
		this.dataName = name;
		this.discription = discription;
		this.dataTypeCode = typeCode;
		this.dataImage = image;
		this.dataImage_large = image_large;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApkpath() {
		return apkpath;
	}

	public void setApkpath(String apkpath) {
		this.apkpath = apkpath;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDownloadTotalNum() {
		return downloadTotalNum;
	}

	public void setDownloadTotalNum(String downloadTotalNum) {
		this.downloadTotalNum = downloadTotalNum;
	}

	public String getLargeIcon() {
		return largeIcon;
	}

	public void setLargeIcon(String largeIcon) {
		this.largeIcon = largeIcon;
	}

	public String getApkSize() {
		return apkSize;
	}

	public void setApkSize(String apkSize) {
		this.apkSize = apkSize;
	}

	public String getStarNum() {
		return starNum;
	}

	public void setStarNum(String starNum) {
		this.starNum = starNum;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMtypeCode(String mtypeCode) {
		this.mtypeCode = mtypeCode;
	}

	public String getDiscription() {
		return discription;
	}

	public void setDiscription(String discription) {
		this.discription = discription;
	}

	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}

	public void setMeduimIcon(String meduimIcon) {
		this.meduimIcon = meduimIcon;
	}

	public String getBtnText() {
		return btnText;
	}

	public String getDataName() {
		return dataName;
	}

	public String getDataTypeCode() {
		return dataTypeCode;
	}

	public String getDataImage_large() {
		return dataImage_large;
	}

	public boolean isInstall() {
		return install;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public boolean isSpacel() {
		return spacel;
	}

	public void setSpacel(boolean spacel) {
		this.spacel = spacel;
	}

	public boolean isAD() {
		return AD;
	}

	public void setAD(boolean AD) {
		this.AD = AD;
	}

	/**
	 * expend is public as well, so direct writes and these accessors reach the same field.
	 */
	public boolean isExpend() {
		return expend;
	}

	public void setExpend(boolean expend) {
		this.expend = expend;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	/**
	 * Null means the row has no download; otherwise it is the state last stored with setState.
	 */
	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getCurrent() {
		return current;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

}
