/*
 * Saves and reads the login session, user profile, avatar locations, baby intro, one cached diary
 * record, guide type, last update time and the list of logged-in user ids, all in the default
 * SharedPreferences of the given Context. Every method opens that same store, so a key written by
 * one method is read by the others, and every writer ends with a commit. The profile and record
 * writers skip empty fields, so they merge into what is already stored instead of replacing it.
 * The clear methods remove groups of keys, and clearCache runs clearAccount and clearRecord before
 * it drops the update time.
 */
package com.prinodor.babybang.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;

/**
 * SharedPreferences操作
 * 
 */

public class SharedPref {

	// 登录用户标识
	public static final String UID = "uid";
	public static final String LOGIN_SID = "sid";
	public static final String LOGIN_SKEY = "skey";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String BABYNAME = "babyname";
	public static final String BIRTHDAY = "birthday";
	public static final String BABYAGE = "babyage";
	/**
	 * The avatar keys and BABY_INTRO have their own setters and are not written by setUserBean;
	 * clearCache leaves them in place.
	 */
	public static final String AVATAR_SERVER_URL = "avatar_server_url";
	public static final String AVATAR_LOCAL_URL = "avatar_local_url";
	public static final String BABY_INTRO = "baby_intro";
	
	/**
	 * These five keys hold a single cached record at a time, so a new setRecordBean call writes
	 * over the previous record field by field.
	 */
	public static final String RECORD_PHOTO_URL = "record_photo_url";
	public static final String RECORD_CONTENT = "record_content";
	public static final String RECORD_MOOD = "record_mood";
	public static final String RECORD_TIME = "record_time";
	public static final String RECORD_FLAG = "record_flag";

	public static final String LAST_UPDATE_TIME = "last_update_time";
	public static final String GUIDE_TYPE = "guide_type";
	public static final String LOGINED_USER = "logined_user";

	// guide_type
	public static final int GUIDE_TYPE_REGIST = 1;// 注册
	/**
	 * getGuideType returns 0 when no type was ever saved, and 0 matches neither of these values.
	 */
	public static final int GUIDE_TYPE_LOGIN = 2;// 登录

	/**
	 * Only non-null fields are written. A null field leaves the stored value as it was, so passing
	 * null cannot erase a field, and a uid or password from an earlier call is kept after a later
	 * partial bean.
	 */
	public static void setUserBean(Context context, UserBean ub) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		if (ub.getUid() != null) {
			editor.putString(UID, ub.getUid());
		}
		if (ub.getSid() != null) {
			editor.putString(LOGIN_SID, ub.getSid());
		}
		if (ub.getSkey() != null) {
			editor.putString(LOGIN_SKEY, ub.getSkey());
		}
		if (ub.getEmail() != null) {
			editor.putString(EMAIL, ub.getEmail());
		}
		if (ub.getPassword() != null) {
			editor.putString(PASSWORD, ub.getPassword());
		}
		if (ub.getBabyname() != null) {
			editor.putString(BABYNAME, ub.getBabyname());
		}
		if (ub.getBirthday() != null) {
			editor.putString(BIRTHDAY, ub.getBirthday());
		}
		if (ub.getBabyage() != null) {
			editor.putString(BABYAGE, ub.getBabyage());
		}
		// commit blocks until the write finishes, so a read made right after this call sees the
		// new values.
		editor.commit();
	}

	/**
	 * Builds the bean in constructor order: uid, sid, skey, email, password, babyname, birthday,
	 * babyage. Any key that was never saved comes back as null, and a bean is returned even when
	 * nothing is stored.
	 */
	public static UserBean getUserBean(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		UserBean ub = new UserBean(sp.getString(UID, null), sp.getString(LOGIN_SID, null),
				sp.getString(LOGIN_SKEY, null), sp.getString(EMAIL, null), sp.getString(PASSWORD, null),
				sp.getString(BABYNAME, null), sp.getString(BIRTHDAY, null), sp.getString(BABYAGE, null));
		return ub;
	}
	
	public static String getEmail(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString(EMAIL, null);
    }
	
	public static String getPassword(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString(PASSWORD, null);
    }
	
	/**
	 * This setter, unlike setUserBean, also writes a null value, and SharedPreferences treats a
	 * null putString as removing the key.
	 */
	public static void setAvatarServerUrl(Context context, String avatarServerUrl) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString(AVATAR_SERVER_URL, avatarServerUrl);
        editor.commit();
    }
	
	public static void setAvatarLocalUrl(Context context, String avatarLocalUrl) {
	    SharedPreferences sp = PreferenceManager
	            .getDefaultSharedPreferences(context);
	    Editor editor = sp.edit();
	    editor.putString(AVATAR_LOCAL_URL, avatarLocalUrl);
	    editor.commit();
    }
	
	public static void setBabyIntro(Context context, String intro) {
	    SharedPreferences sp = PreferenceManager
	            .getDefaultSharedPreferences(context);
	    Editor editor = sp.edit();
	    editor.putString(BABY_INTRO, intro);
	    editor.commit();
    }
	
	/**
	 * Returns null when no avatar url has been saved yet.
	 */
	public static String getAvatarServerUrl(Context context) {
	    SharedPreferences sp = PreferenceManager
	            .getDefaultSharedPreferences(context);
	    return sp.getString(AVATAR_SERVER_URL, null);
    }
	
	public static String getAvatarLocalUrl(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString(AVATAR_LOCAL_URL, null);
    }
	
	public static String getBabyIntro(Context context) {
	    SharedPreferences sp = PreferenceManager
	            .getDefaultSharedPreferences(context);
	    return sp.getString(BABY_INTRO, null);
    }

	/**
	 * Removes only the session sid and skey. The uid, email, password and profile fields stay, so
	 * getEmail and getPassword still return the last saved values after this call.
	 */
	public static void clearAccount(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.remove(LOGIN_SID);
		editor.remove(LOGIN_SKEY);
		editor.commit();
	}

	public static void setGuideType(Context context, int type) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putInt(GUIDE_TYPE, type);
		editor.commit();
	}

	/**
	 * The default is 0 when nothing is stored, which also covers the time after clearCache,
	 * because clearCache does not touch this key.
	 */
	public static int getGuideType(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(GUIDE_TYPE, 0);
	}
	
	/**
	 * The value is stored as the given string without any parsing, and clearCache removes it.
	 */
	public static void setLastUpdate(Context context,String lastUpdate) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString(LAST_UPDATE_TIME, lastUpdate);
        editor.commit();
    }
	
	public static String getLastUpdate(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString(LAST_UPDATE_TIME, null);
    }
	
	/**
	 * Each field that Utils.isBlank reports as blank is skipped, and any earlier cached value for
	 * that field stays in place. For example, saving a record with an empty mood keeps the mood of
	 * the previous cached record until clearRecord runs.
	 */
	public static void setRecordBean(Context context, RecordBean rb) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        if (!Utils.isBlank(rb.getPhotoUrl())) {
            editor.putString(RECORD_PHOTO_URL, rb.getPhotoUrl());
        }
        if (!Utils.isBlank(rb.getContents())) {
            editor.putString(RECORD_CONTENT, rb.getContents());
        }
        if (!Utils.isBlank(rb.getMood())) {
            editor.putString(RECORD_MOOD, rb.getMood());
        }
        if (!Utils.isBlank(rb.getRecordTime())) {
            editor.putString(RECORD_TIME, rb.getRecordTime());
        }
        if (!Utils.isBlank(rb.getPrivateFlag())) {
            editor.putString(RECORD_FLAG, rb.getPrivateFlag());
        }
        editor.commit();
    }
	
	public static RecordBean getRecordBean(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        RecordBean rb = null;
        String photoUrl = sp.getString(RECORD_PHOTO_URL, null);
        String contents = sp.getString(RECORD_CONTENT, null);
        // A cached record exists only when the photo url or the contents is not blank. Otherwise
        // the method returns null even if mood, time or flag are stored.
        if (!Utils.isBlank(photoUrl) || !Utils.isBlank(contents)) {
            rb = new RecordBean();
            String recrodTime = null;
            rb.setPhotoUrl(photoUrl);
            rb.setContents(contents);
            rb.setMood(sp.getString(RECORD_MOOD, null));
            recrodTime = sp.getString(RECORD_TIME, null);
            // Dashes in the stored time become dots on read, so "x-y-z" turns into "x.y.z". A
            // missing time stays null, and replace is never called on it.
            if(recrodTime != null) {
                recrodTime = recrodTime.replace("-", ".");
            }
            rb.setRecordTime(recrodTime);
            rb.setPrivateFlag(sp.getString(RECORD_FLAG, null));
        }
        return rb;
    }
	
	 /**
     * 清除日记Cache
     */
    public static void clearRecord(Context context) {
        // Removes all five record keys in one commit, after which getRecordBean returns null.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.remove(RECORD_PHOTO_URL);
        editor.remove(RECORD_CONTENT);
        editor.remove(RECORD_MOOD);
        editor.remove(RECORD_TIME);
        editor.remove(RECORD_FLAG);
        editor.commit();
    }
	
	/**
	 * 清除缓存
	 */
	public static void clearCache(Context context) {
        // Each helper commits on its own before the update time is removed. This method does not
        // remove uid, email, password, profile, avatar, intro, guide type or the logged-in user
        // list.
        clearAccount(context);
        clearRecord(context);

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.remove(LAST_UPDATE_TIME);
        editor.commit();
        
    }
	
	/**
	 * Puts the uid and a comma in front of the stored list without checking for repeats. Starting
	 * empty, saving "a" gives "a,", and then saving "b" gives "b,a,". The newest id comes first,
	 * the string ends with a comma, and a uid saved twice appears twice.
	 */
	public static void setLoginedUser(Context context, String uid) {
	    SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
	    String loginedUser = sp.getString(LOGINED_USER, "");
	    Editor editor = sp.edit();
	    editor.putString(LOGINED_USER, uid + "," + loginedUser);
	    editor.commit();
    }
	
	/**
	 * Returns the raw comma-joined string built by setLoginedUser, or an empty string when nothing
	 * has been saved.
	 */
	public static String getLoginedUsers(Context context) {
	    SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
	    return sp.getString(LOGINED_USER, "");
    }

}
