/*
 * Carries a user's account and baby profile, used both to send login or registration details and
 * to hold the server's reply. The four- and eight-argument constructors fill credentials and
 * profile fields by hand, while the JSON constructor unwraps a success/data response into the
 * session values uid, sid and skey plus the profile. email, password and avatarLocalUrl are never
 * read from JSON and must be set separately.
 */
package com.prinodor.babybang.bean;

import com.prinodor.babybang.SystemException;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户登录、注册、用户信息更新bean
 */
public class UserBean implements Serializable{

	private static final long serialVersionUID = -2994774763401744909L;
	
	private String uid;//服务端数据库中的标示
	private String sid;//服务端数据库中的标示
	private String skey;//服务端数据库中的标示
	private String email;//用户名
	private String password;//密码
	private String babyname;//宝宝昵称
	private String birthday;//出生日期
	private String babyage;//宝宝年龄
	private String intro;//宝宝简介
	private String avatarServerUrl;//服务器地址
	private String avatarLocalUrl;//本地地址
	

	public UserBean(){
	}
	/**
	 * Leaves uid, sid, skey, babyage, intro and both avatar fields null; only the caller's own
	 * four inputs are set.
	 */
	public UserBean(String email, String password, String babyname,
			String birthday) {
		this.email = email;
		this.password = password;
		this.babyname = babyname;
		this.birthday = birthday;
	}
	public UserBean(String uid, String sid, String skey, String email,
			String password, String babyname, String birthday, String babyage) {
		this.uid = uid;
		this.sid = sid;
		this.skey = skey;
		this.email = email;
		this.password = password;
		this.babyname = babyname;
		this.birthday = birthday;
		this.babyage = babyage;
	}
	public UserBean(JSONObject json) throws SystemException{
		try {
			// Unlike the list helpers, data here is a single object. Any failure, including a
			// false success flag whose data holds the server's message, lands in the catch below,
			// which replaces that message with the fixed text 登录失败 while keeping the original
			// exception as cause.
			if(!json.getBoolean("success"))
				throw new SystemException(json.getString("data"));
			JSONObject data=json.getJSONObject("data");
			uid=data.getString("uid");
			sid=data.getString("sid");
			skey=data.getString("skey");
			babyage=data.getString("baby_age");
			babyname=data.getString("baby_name");
			// baby_dob maps to birthday and baby_age to babyage; both stay strings with no date or
			// number parsing here.
			birthday=data.getString("baby_dob");
			// The server avatar address fills only avatarServerUrl, so avatarLocalUrl keeps
			// whatever value it had, which is null for a bean built by this constructor.
			avatarServerUrl=data.getString("avatar");
			intro=data.getString("intro_msg");
		} catch (Exception e) {
			throw new SystemException("登录失败", e);
		}
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the birthday
	 */
	public String getBirthday() {
		return birthday;
	}

	/**
	 * @param birthday the birthday to set
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setSkey(String skey) {
		this.skey = skey;
	}
	public String getSkey() {
		return skey;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getSid() {
		return sid;
	}
	public void setBabyname(String babyname) {
		this.babyname = babyname;
	}
	public String getBabyname() {
		return babyname;
	}
	public String getBabyage() {
		return babyage;
	}
	public void setBabyage(String babyage) {
		this.babyage = babyage;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getIntro() {
		return intro;
	}
	public void setAvatarServerUrl(String avatarServerUrl) {
		this.avatarServerUrl = avatarServerUrl;
	}
	public String getAvatarServerUrl() {
		return avatarServerUrl;
	}
	public void setAvatarLocalUrl(String avatarLocalUrl) {
		this.avatarLocalUrl = avatarLocalUrl;
	}
	public String getAvatarLocalUrl() {
		return avatarLocalUrl;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUid() {
		return uid;
	}
	
	
}
