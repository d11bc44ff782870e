/*
 * Checks the errcode that HttpService.httpPost puts in its JSON reply: 0 from the backend, -3 when
 * the backend answers 404, and -1 when nothing listens, with the maibei.server property choosing
 * the host.
 */
package com.prilerix.maibei.util;

import static org.junit.Assert.assertEquals;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.entity.Param;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

public class HttpServiceTest extends AppTestSupport {

	@Test
	public void settingSendsToTheBackendAndFailuresGiveErrorCodes() throws Exception {
		ArrayList<Param> home = new ArrayList<Param>();
		home.add(new Param("key", "3001"));
		// the setting replaces the URL's host and keeps its path
		assertEquals(0, errcode(home, "http://api.example/mob/"));
		System.setProperty("maibei.server", server.baseUrl() + "/");
		assertEquals(0, errcode(home, "http://server.example/mob/"));
		// a path the backend answers with 404
		assertEquals(-3, errcode(home, "http://api.example/nowhere/"));
		// no server at the address
		BackendServer gone = BackendServer.start(0);
		gone.stop();
		System.setProperty("maibei.server", gone.baseUrl());
		assertEquals(-1, errcode(home, "http://api.example/mob/"));
	}

	private static int errcode(ArrayList<Param> params, String url) throws Exception {
		// getInt throws if the reply has no errcode, which fails the test.
		return new JSONObject(HttpService.getInstance().httpPost(url, params)).getInt("errcode");
	}
}
