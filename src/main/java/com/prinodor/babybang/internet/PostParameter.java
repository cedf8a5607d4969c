/*
 * Immutable name-value pair for request parameters. The int constructor stores the value as a
 * decimal string, and HttpClient sends a null value as empty.
 */
package com.prinodor.babybang.internet;

import java.io.Serializable;

/**
 * 请求参数
 */
public class PostParameter implements Serializable {
	private static final long serialVersionUID = -8708108746980739212L;
	private String name;
	private String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public PostParameter(String name, int value) {
		this(name, String.valueOf(value));
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
