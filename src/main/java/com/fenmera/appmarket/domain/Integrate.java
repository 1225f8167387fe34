/*
 * Response bean that adds online, points and addPoints strings to BaseDomain; the points values
 * stay text, so arithmetic on them needs parsing first.
 */
package com.fenmera.appmarket.domain;

public class Integrate extends BaseDomain {
	private String online;
	private String points;
	private String addPoints;

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getAddPoints() {
		return addPoints;
	}

	public void setAddPoints(String addPoints) {
		this.addPoints = addPoints;
	}

}
