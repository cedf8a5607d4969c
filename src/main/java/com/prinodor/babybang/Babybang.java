/*
 * Wraps a server API, one method per remote action: each method appends an action name to a base
 * URL, packs its arguments into a PostParameter array and sends it through a single shared
 * HttpClient. Responses come back as a JSONObject, or are turned into beans through UserBean and
 * the constractList helpers. The sid and skey given to the two-argument constructor are attached
 * to every call except register, login and getState; with the no-argument constructor both stay
 * null. Optional string arguments that are null are sent as empty strings, and calls carrying a
 * file switch to a multipart upload.
 */
package com.prinodor.babybang;

import com.prinodor.babybang.bean.CommentBean;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.internet.HttpClient;
import com.prinodor.babybang.internet.PostParameter;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class Babybang implements Serializable {

	private static final long serialVersionUID = -7248271360609971577L;
	/**
	 * Read once, when the class loads, from the system property babybang.api, with a built-in
	 * fallback; the fallback ends in "act=", so appending "login" selects the login action in the
	 * query string.
	 */
	private static final String baseUrl = System.getProperty("babybang.api", "http://api.example/app/api_mobile.php?act=");
	/**
	 * One client per instance, reused by every request method below.
	 */
	private HttpClient httpClient = new HttpClient();
	private String sid;
	private String skey;

	public Babybang(){
		
	}
	
	/**
	 * These credentials are stored as given, without checks, and later sent with each session
	 * call; this() runs the empty default constructor first.
	 */
	public Babybang(String sid, String skey){
		this();
		this.sid = sid;
		this.skey = skey;
	}
	
	public JSONObject register(UserBean ub) throws SystemException{
		String url = baseUrl + "register";
		return httpClient.post(url, new PostParameter[]{
				new PostParameter("email", ub.getEmail()),
				new PostParameter("password", ub.getPassword()),
				new PostParameter("baby_name", ub.getBabyname()),
				new PostParameter("baby_dob", ub.getBirthday())
		}).asJSONObject();
	}
	
	public UserBean login(String email, String password) throws SystemException{
		String url = baseUrl + "login";
		return new UserBean(httpClient.post(url, new PostParameter[]{
				new PostParameter("email", email),
				new PostParameter("password", password)
		}).asJSONObject());
	}
	
	/**
	 * A non-null image makes this a multipart request with the file under the "avatar" field;
	 * otherwise it is a plain post. Both branches send the same five text fields, with null baby
	 * name, birthday or intro replaced by "".
	 */
	public JSONObject updateProfile(String babyname, String birthday, String intro_msg, File image) throws SystemException{
		String url = baseUrl + "update_profile";
		if(image != null){
			return httpClient.multPartURL("avatar", url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("baby_name", babyname == null ? "" : babyname),
				new PostParameter("baby_dob", birthday == null ? "" : birthday),
				new PostParameter("intro_msg", intro_msg == null ? "" : intro_msg)
			}, image).asJSONObject();
		} else {
			return httpClient.post(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("baby_name", babyname == null ? "" : babyname),
				new PostParameter("baby_dob", birthday == null ? "" : birthday),
				new PostParameter("intro_msg", intro_msg == null ? "" : intro_msg)
			}).asJSONObject();
		}
	}
	
	/**
	 * Same action as the four-argument form, but only intro_msg is sent besides the credentials,
	 * so no baby_name or baby_dob fields reach the server.
	 */
	public JSONObject updateProfile(String intro_msg, File image) throws SystemException{
		String url = baseUrl + "update_profile";
		if(image != null){
			return httpClient.multPartURL("avatar", url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("intro_msg", intro_msg == null ? "" : intro_msg)
			}, image).asJSONObject();
		} else {
			return httpClient.post(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("intro_msg", intro_msg == null ? "" : intro_msg)
			}).asJSONObject();
		}
	}
	
	public JSONObject updateRecord(RecordBean recordBean) throws SystemException{
		String url = baseUrl + "add_post";
		// The photo value is used as a local file path; multipart is chosen only when it is
		// neither null nor "". For example, a record with photo path null and contents "hi" goes
		// through the plain post with photo omitted. Every null text field, including the remote
		// id, becomes "", and source is always "android".
		if(recordBean.getPhotoUrl() != null && !"".equals(recordBean.getPhotoUrl())){
			return httpClient.multPartURL(
					"photo",
					url,
					new PostParameter[]{
						new PostParameter("sid", sid),
						new PostParameter("skey", skey),
						new PostParameter("contents", recordBean.getContents() == null ? "" : recordBean.getContents()),
						new PostParameter("story_date", recordBean.getRecordTime() == null ? "" : recordBean.getRecordTime()),
						new PostParameter("mood", recordBean.getMood() == null ? "" : recordBean.getMood()),
						new PostParameter("private_flag", recordBean.getPrivateFlag() == null ? "" : recordBean.getPrivateFlag()),
						new PostParameter("id", recordBean.getRemoteId() == null ? "" : recordBean.getRemoteId()),
						new PostParameter("source", "android")
					},
					new File(recordBean.getPhotoUrl())).asJSONObject();
		} else {
			return httpClient.post(
					url,
					new PostParameter[]{
						new PostParameter("sid", sid),
						new PostParameter("skey", skey),
						new PostParameter("contents", recordBean.getContents() == null ? "" : recordBean.getContents()),
						new PostParameter("story_date", recordBean.getRecordTime() == null ? "" : recordBean.getRecordTime()),
						new PostParameter("mood", recordBean.getMood() == null ? "" : recordBean.getMood()),
						new PostParameter("private_flag", recordBean.getPrivateFlag() == null ? "" : recordBean.getPrivateFlag()),
						new PostParameter("id", recordBean.getRemoteId() == null ? "" : recordBean.getRemoteId()),
						new PostParameter("source", "android")
					}).asJSONObject();
		}
	}
	
	/**
	 * Sent as a GET; from and limit go through PostParameter's int form, a null type becomes "",
	 * and RecordBean.constractList builds the list from the JSON response.
	 */
	public List<RecordBean> getRecords(int from, int limit, String type) throws SystemException{
		String url = baseUrl + "list_posts";
		return RecordBean.constractList(httpClient.get(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("from", from),
				new PostParameter("limit", limit),
				new PostParameter("type", type == null ? "" : type)
		}).asJSONObject());
	}
	
	/**
	 * Uses GET, like the other delete and read actions here.
	 */
	public JSONObject deleteRecord(String id) throws SystemException{
		String url = baseUrl + "delete_post";
		return httpClient.get(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("id", id)
		}).asJSONObject();
	}
	
	public JSONObject checkNotification() throws SystemException{
		String url = baseUrl + "check_notification";
		return httpClient.get(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey)
		}).asJSONObject();
	}
	
	public JSONObject getSegments() throws SystemException{
		String url = baseUrl + "get_segments";
		return httpClient.get(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey)
		}).asJSONObject();
	}
	
	/**
	 * The record id travels as "id" here, while addComment sends it as "story_id".
	 */
	public List<CommentBean> getComments(String recordId, int from, int limit) throws SystemException{
		String url = baseUrl + "list_comments";
		return CommentBean.constractList(httpClient.get(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("id", recordId),
				new PostParameter("from", from),
				new PostParameter("limit", limit)
		}).asJSONObject());
	}
	
	public JSONObject deleteComment(String commentId) throws SystemException{
		String url = baseUrl + "delete_comment";
		return httpClient.get(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("id", commentId)
		}).asJSONObject();
	}
	
	/**
	 * recordId, comment and is_reply are passed unchanged, so a null there is not replaced; only
	 * the two reply_to fields fall back to "".
	 */
	public JSONObject addComment(String recordId, String comment, String is_reply, String reply_to, String reply_to_uname) throws SystemException{
		String url = baseUrl + "add_comment";
		return httpClient.post(url, new PostParameter[]{
				new PostParameter("sid", sid),
				new PostParameter("skey", skey),
				new PostParameter("story_id", recordId),
				new PostParameter("comment", comment),
				new PostParameter("is_reply", is_reply),
				new PostParameter("reply_to", reply_to == null ? "" : reply_to),
				new PostParameter("reply_to_uname", reply_to_uname == null ? "" : reply_to_uname)
		}).asJSONObject();
	}
	
	/**
	 * Sends no parameters at all, so it works even when sid and skey are null.
	 */
	public JSONObject getState() throws SystemException{
		String url = baseUrl + "get_state";
		return httpClient.get(url).asJSONObject();
	}
}
