/*
 * A mutable login record. uid, city, area, school and noti_num can be rewritten through setters,
 * so the stored record can change in place. nickname, gender, ruxue_year and xueli have getters
 * only.
 */
package com.mc.mmbaihuo.domain;

/**
 * The login record (user_info). uid 0 means not logged in. gender indexes @array/array_gender,
 * xueli @array/array_xueli (0 = not set); ruxue_year 0 = not set.
 */
public class UserInfo {

	private int uid;
	private String nickname;
	private int area_id;
	private String area_name;
	private int school_id;
	private String school_name;
	private int city_id;
	private int noti_num;
	private int gender;
	private int ruxue_year;
	private int xueli;

	/**
	 * Test this against 0 before any step that needs a logged-in user.
	 */
	public int getUid() {
		return uid;
	}

	/**
	 * Storing 0 here marks the record as logged out.
	 */
	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public int getArea_id() {
		return area_id;
	}

	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public int getSchool_id() {
		return school_id;
	}

	public void setSchool_id(int school_id) {
		this.school_id = school_id;
	}

	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public int getCity_id() {
		return city_id;
	}

	public void setCity_id(int city_id) {
		this.city_id = city_id;
	}

	public void setNoti_num(int noti_num) {
		this.noti_num = noti_num;
	}

	public int getGender() {
		return gender;
	}

	public int getRuxue_year() {
		return ruxue_year;
	}

	public int getXueli() {
		return xueli;
	}
}
