/*
 * Checked exception with a message and an optional cause; HttpClient and Response wrap IO and JSON
 * errors in it.
 */
package com.prinodor.babybang;

/**
 * 接口调用、数据解析出错时抛出
 */
public class SystemException extends Exception {

	private static final long serialVersionUID = 5391406123573592458L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
