/*
 * Represents one diary record kept both in a local database and on a server, with id holding the
 * local row key and remoteId the server key. The state field tracks local synchronisation through
 * STATE_INSERT, STATE_SYNCED, STATE_UPDATE and STATE_DELETE, and privateFlag holds PRI_FLAG or
 * PUB_FLAG as strings. Records parsed from a server response through constractList and the JSON
 * constructor start as synced, with no local id or local path. Equality and hashing use remoteId
 * alone, so collections match records only by their server key.
 */
package com.prinodor.babybang.bean;

import com.prinodor.babybang.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordBean implements Serializable {
	private static final long serialVersionUID = -681382802774572825L;
	public static final String PRI_FLAG = "1";
	public static final String PUB_FLAG = "0";
	public static final int STATE_INSERT=0;
	public static final int STATE_SYNCED=1;//默认数据库中存储为同步状态
	public static final int STATE_UPDATE=2;
	public static final int STATE_DELETE=3;//更新数据库中删除状态
	
	private Integer id;//数据库ID
	private String remoteId;//服务器ID
	private String photoUrl;
	private String contents;
	private String recordTime;
	private String storyAge;
	private String mood;
	private String privateFlag;
	private String comments;
	private String recordUpdateTime;
	private String  localUrl;
	private Integer state;//数据库同步状态
	
	public RecordBean() {
	}
	/**
	 * Full constructor for rebuilding a bean from local storage; localUrl is the fourth parameter,
	 * ahead of contents, which differs from the field order, so argument positions must be checked
	 * when calling it.
	 */
	public RecordBean(Integer id, String remoteId, String photoUrl,
			String localUrl, String contents, String recordTime,
			String storyAge, String mood, String privateFlag, String comments,
			String recordUpdateTime, Integer state) {
		this.id = id;
		this.remoteId = remoteId;
		this.photoUrl = photoUrl;
		this.contents = contents;
		this.recordTime = recordTime;
		this.storyAge = storyAge;
		this.mood = mood;
		this.privateFlag = privateFlag;
		this.comments = comments;
		this.recordUpdateTime = recordUpdateTime;
		this.localUrl=localUrl;
		this.state = state;
	}
	//// setter/getter///////////
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	public String getContents() {
		return contents;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	public String getRecordTime() {
		return recordTime;
	}
	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	public String getMood() {
		return mood;
	}
	public void setMood(String mood) {
		this.mood = mood;
	}
	public void setPrivateFlag(String privateFlag) {
		this.privateFlag = privateFlag;
	}
	public String getPrivateFlag() {
		return privateFlag;
	}
	public String getRecordUpdateTime() {
		return recordUpdateTime;
	}
	public void setRecordUpdateTime(String recordUpdateTime) {
		this.recordUpdateTime = recordUpdateTime;
	}
	public void setStoryAge(String storyAge) {
		this.storyAge = storyAge;
	}
	public String getStoryAge() {
		return storyAge;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getComments() {
		return comments;
	}
	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}
	public String getLocalUrl() {
		return localUrl;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public Integer getState() {
		return state;
	}
	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}
	public String getRemoteId() {
		return remoteId;
	}

	//////Constructor///////////
	public RecordBean(JSONObject json) throws SystemException {
		// Every key must be present or org.json throws and the whole record fails as
		// SystemException. recordTime takes the display form story_date_display while
		// recordUpdateTime takes the raw story_date; id and localUrl stay null.
		try {
			remoteId = json.getString("id");
			photoUrl = json.getString("img_url");
			contents = json.getString("contents");
			recordTime = json.getString("story_date_display");
			mood = json.getString("mood");
			storyAge = json.getString("story_age");
			recordUpdateTime=json.getString("story_date");
			comments=json.getString("comments");
			privateFlag=json.getString("private_flag");
			state=STATE_SYNCED;
		} catch (JSONException e) {
			throw new SystemException(e.getMessage(), e);
		}

	}

	/////data map function///////////
	public static List<RecordBean> constractList(JSONObject json) throws SystemException {
		List<RecordBean> rbList=new ArrayList<RecordBean>();
		try {
			// Same envelope as the comment list: a false success puts an error text in data, and
			// the SystemException thrown here is rewrapped by the catch below with the same
			// message.
			if(!json.getBoolean("success"))
				throw new SystemException(json.getString("data"));
			JSONArray recordArr = json.getJSONArray("data");
			for (int i = 0; i < recordArr.length(); i++) {
				// Elements are added in array order; the first element that fails to parse
				// discards the whole list.
				rbList.add(new RecordBean(recordArr.getJSONObject(i)));
			}
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
		return rbList;
	}
	
	@Override
	public int hashCode() {
		// Hashes only remoteId, matching equals; with a null remoteId the result is 31 * 1 + 0 =
		// 31, so every record without a server key shares one hash value.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((remoteId == null) ? 0 : remoteId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecordBean other = (RecordBean) obj;
		// Two beans whose remoteId is null are equal whatever their local id, state or contents,
		// so in a set such records collapse into one.
		if (remoteId == null) {
			if (other.remoteId != null)
				return false;
		} else if (!remoteId.equals(other.remoteId))
			return false;
		return true;
	}
	
}
