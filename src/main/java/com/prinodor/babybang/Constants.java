/*
 * Shared constants: request codes, reply flags, a photo directory name, string codes matching
 * server results, list type values, and mood and privacy codes.
 */
package com.prinodor.babybang;

public class Constants {
	
	public static final int ADD_REQUEST_CODE = 0;
	public static final int DETAIL_REQUEST_CODE = 1;
	public static final int COMMENT_REQUEST_CODE = 2;
	public static final int UPDATE_REQUEST_CODE = 3;
	
	/**
	 * String flags "1" and "0", matching the String is_reply parameter of Babybang.addComment.
	 */
	public static final String DO_REPLY = "1";
	public static final String NOT_REPLY = "0";
	
	public static final String PHOTO_DIR_NAME = "babybang";
	
	public static final String INVALID_EMAIL = "INVALID_EMAIL";
	public static final String EMAIL_REGISTERED = "EMAIL_REGISTERED";
	public static final String REG_FAILED = "REG_FAILED";
	public static final String NOT_LOGIN = "NOT_LOGIN";
	public static final String POST_FAILED = "POST_FAILED";
	public static final String DEL_POST_NOT_PERMIT = "DEL_POST_NOT_PERMIT";
	public static final String DEL_COMMENT_NOT_PERMIT = "DEL_COMMENT_NOT_PERMIT";
	/**
	 * Unlike the codes above, this value is lowercase and differs from its constant's name.
	 */
	public static final String SERVER_MAINTAINING = "maintain";
	
	public static final String ALL = "all";
	public static final String NEW_COMMENTS = "new_comments";
	public static final int AUTO_LOAD_COUNT = 3;
	
	/**
	 * Parallel to MOODS: index i pairs a code with a drawable, e.g. code "3" at index 2 maps to
	 * mood_03, so both arrays must keep the same length and order.
	 */
	public static final String[] MOOD_CODES = {"1", "2", "3", "4", "5"};
	public static final int[] MOODS = {R.drawable.mood_01, R.drawable.mood_02, R.drawable.mood_03, R.drawable.mood_04, R.drawable.mood_05};
	public static final String[] PRIVATE_FLAGS = {"0", "1"};
}
