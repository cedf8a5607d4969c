/*
 * Holds one comment on a record as plain strings, including who wrote it and, for replies, whom it
 * answers. Instances come from the six-argument constructor, which fills the basic fields by hand,
 * or from the JSON constructor, which reads one comment object from the server. constractList
 * takes a whole response, checks its success flag, then passes each element of its data array to
 * that JSON constructor in array order. Any JSON problem comes out as SystemException.
 */
package com.prinodor.babybang.bean;

import com.prinodor.babybang.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录评论bean
 */
public class CommentBean implements Serializable {
	private static final long serialVersionUID = -2004019981850197567L;
	private String id;
	private String uid;
	private String uname;
	private String comment;
	private String avatar;
	private String addTime;
	private String isReply;
	private String replyTo;
	private String replyToUname;
	
	public CommentBean() {
	}
	/**
	 * Leaves isReply, replyTo and replyToUname null, so a bean built here carries no reply
	 * information at all.
	 */
	public CommentBean(String id, String uid, String uname, String comment,
			String avatar, String addTime) {
		this.id = id;
		this.uid = uid;
		this.uname = uname;
		this.comment = comment;
		this.avatar = avatar;
		this.addTime = addTime;
	}
	//////Constructor///////////
	public CommentBean(JSONObject json) throws SystemException {
		// All nine keys are required: org.json throws JSONException for a missing key, which is
		// rethrown as SystemException with the cause kept, so one absent field fails the whole
		// comment. The time comes from added_on.
		try {
			id = json.getString("id");
			uid = json.getString("uid");
			uname = json.getString("uname");
			comment = json.getString("comment");
			avatar=json.getString("avatar");
			addTime=json.getString("added_on");
			isReply=json.getString("is_reply");
			replyTo=json.getString("reply_to");
			replyToUname=json.getString("reply_to_uname");
		} catch (JSONException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}
	/////data map function///////////
	public static List<CommentBean> constractList(JSONObject json) throws SystemException {
		List<CommentBean> cbList=new ArrayList<CommentBean>();
		try {
			// A false success means data holds an error text rather than an array; the
			// SystemException thrown here is caught by the catch below and wrapped again with the
			// same message.
			if(!json.getBoolean("success"))
				throw new SystemException(json.getString("data"));
			JSONArray recordArr = json.getJSONArray("data");
			// One bad element aborts the loop and no partial list is returned; an empty data array
			// gives an empty list.
			for (int i = 0; i < recordArr.length(); i++) {
				cbList.add(new CommentBean(recordArr.getJSONObject(i)));
			}
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
		return cbList;
	}
	
	//////////setter/getter function////////////
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public String getAddTime() {
		return addTime;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUid() {
		return uid;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getComment() {
		return comment;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getUname() {
		return uname;
	}
	public void setIsReply(String isReply) {
		this.isReply = isReply;
	}
	public String getIsReply() {
		return isReply;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	public String getReplyTo() {
		return replyTo;
	}
	public void setReplyToUname(String replyToUname) {
		this.replyToUname = replyToUname;
	}
	public String getReplyToUname() {
		return replyToUname;
	}
	
}
