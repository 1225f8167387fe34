/*
 * Bean that adds APK file and display fields to RecommendBoutique: size, file name, name, path,
 * star count, download total and three icon references. Every field is a String, so numeric values
 * such as the size, star count or download total arrive as text. Callers must parse them before
 * any arithmetic or sorting. The accessors do no conversion or checks.
 */
package com.fenmera.appmarket.domain;

public class CategorySearch extends RecommendBoutique{
	
	/**
	 * Kept as text in whatever form the source supplies; no unit is fixed here.
	 */
	private String apkSize;
	private String apkName;
	private String name;
	private String apkpath;
	private String starNum;
	private String downloadTotalNum;
	private String smallIcon;
	private String meduimIcon;
	private String largeIcon;
	/**
	 * A field that was never set reads back as null.
	 */
	public String getApkSize() {
		return apkSize;
	}
	public void setApkSize(String apkSize) {
		this.apkSize = apkSize;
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
	public String getStarNum() {
		return starNum;
	}
	public void setStarNum(String starNum) {
		this.starNum = starNum;
	}
	public String getDownloadTotalNum() {
		return downloadTotalNum;
	}
	public void setDownloadTotalNum(String downloadTotalNum) {
		this.downloadTotalNum = downloadTotalNum;
	}
	public String getSmallIcon() {
		return smallIcon;
	}
	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}
	public String getMeduimIcon() {
		return meduimIcon;
	}
	public void setMeduimIcon(String meduimIcon) {
		this.meduimIcon = meduimIcon;
	}
	public String getLargeIcon() {
		return largeIcon;
	}
	public void setLargeIcon(String largeIcon) {
		this.largeIcon = largeIcon;
	}
	

}
