/*
 * Sends form-encoded POST requests over HttpURLConnection and always returns a string, so callers
 * parse a single format. On HTTP 200 that string is the UTF-8 response body; otherwise it is a
 * small JSON error object. getInstance returns one lazily created shared object. resolve rewrites
 * each request address first, so a system property can redirect every call to another server.
 */
package com.prilerix.maibei.util;

import com.prilerix.maibei.entity.Param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 网络请求：以表单 POST 参数并返回服务器的应答；网络错误时返回 errcode -1（连接失败）、-2（超时）、-3（非 200 应答）
 */
public class HttpService {

	private static final int TIMEOUT = 10 * 1000;

	/**
	 * The instance holds no per-request state, so all callers share it.
	 */
	private static HttpService instance;

	public static synchronized HttpService getInstance() {
		if (instance == null) {
			instance = new HttpService();
		}
		return instance;
	}

	/**
	 * 设置了系统属性 maibei.server（如 http://127.0.0.1:8765）时，把地址的协议、主机和端口换成它，保留路径和参数
	 */
	public static String resolve(String url) {
		String server = System.getProperty("maibei.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		try {
			// The trailing slash is stripped because getFile starts with one; without this the
			// result would contain a double slash.
			if (server.endsWith("/")) {
				server = server.substring(0, server.length() - 1);
			}
			// getFile keeps the path and the query, so an address whose path is /x/y.php?id=1
			// becomes the configured server followed by /x/y.php?id=1.
			return server + new URL(url).getFile();
		} catch (MalformedURLException e) {
			// A malformed original address is returned unchanged, and the error then appears when
			// the connection is opened.
			return url;
		}
	}

	/**
	 * POST 表单（UTF-8），值为 null 的参数作为空字段发送
	 * @return 应答内容
	 */
	public String httpPost(String url, ArrayList<Param> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// params must not be null; their order is kept in the body.
			for (Param param : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Names and values are percent-encoded; e.g. a name "a b" with value 中 becomes
				// a+b=%E4%B8%AD.
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
				if (param.getValue() != null) {
					body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			// The body of a non-200 reply is discarded and replaced by errcode -3.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "{\"errcode\":-3}";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				result.write(buffer, 0, len);
			}
			in.close();
			return result.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			return "{\"errcode\":-2}";
		} catch (IOException e) {
			return "{\"errcode\":-1}";
		} finally {
			// Runs on every path, including the early error returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
