/*
 * Sends HTTP requests with HttpURLConnection and returns each body as a UTF-8 Response. get
 * appends URL-encoded parameters to the query, and post sends them as a form body. multPartURL
 * builds a multipart body in memory with the parameters followed by one file. All three go through
 * request, which throws SystemException on any IO failure or on a status outside 200 to 299, and
 * disconnects in every case.
 */
package com.prinodor.babybang.internet;

import com.prinodor.babybang.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 与服务器通信: GET、表单POST和带文件的multipart POST
 */
public class HttpClient implements Serializable {
	private static final long serialVersionUID = 2237442934217744398L;
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 60000;

	public Response get(String url) throws SystemException {
		return get(url, new PostParameter[0]);
	}

	public Response get(String url, PostParameter[] params) throws SystemException {
		String query = encodeParameters(params);
		if (query.length() > 0) {
			// Joins an existing query with '&': a URL already holding "?x=1" gains "&b=2", one
			// without gains "?b=2". An empty parameter list leaves the URL unchanged.
			url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
		}
		return request(url, null, null);
	}

	public Response post(String url, PostParameter[] params) throws SystemException {
		try {
			return request(url, "application/x-www-form-urlencoded; charset=UTF-8",
					encodeParameters(params).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public Response multPartURL(String fileField, String url, PostParameter[] params, File file)
			throws SystemException {
		// The boundary is derived from the current time in milliseconds.
		String boundary = "----babybang" + System.currentTimeMillis();
		// The whole body, file included, is built in memory before sending, so its exact length is
		// known for setFixedLengthStreamingMode.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (PostParameter param : params) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ param.getName() + "\"\r\n\r\n" + nullToEmpty(param.getValue()) + "\r\n")
						.getBytes("UTF-8"));
			}
			// The file part always comes after every parameter and is sent as
			// application/octet-stream under the file's own name.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			// The closing delimiter is the boundary followed by "--".
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			throw new SystemException("读取文件失败:" + e.getMessage(), e);
		}
		return request(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private Response request(String url, String contentType, byte[] body) throws SystemException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// A null body means GET; any body, even an empty one, makes the request a POST.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// This must come before getOutputStream. It sends a Content-Length instead of
				// buffering or chunking the body.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// A SystemException thrown here is not an IOException, so it passes the catch below
			// unchanged while the finally block still disconnects.
			if (code < 200 || code >= 300) {
				throw new SystemException("HTTP " + code + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			try {
				copy(in, content);
			} finally {
				in.close();
			}
			return new Response(content.toString("UTF-8"));
		} catch (IOException e) {
			throw new SystemException("网络连接失败:" + e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Produces name=value pairs joined by '&', with each side URL-encoded as UTF-8. A null value
	 * becomes "name=", and an empty array gives an empty string.
	 */
	private static String encodeParameters(PostParameter[] params) throws SystemException {
		StringBuilder sb = new StringBuilder();
		try {
			for (PostParameter param : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(nullToEmpty(param.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new SystemException(e.getMessage(), e);
		}
		return sb.toString();
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
