/*
 * Hands out a new client id on every GET or POST, as a JSON message that also carries the URL list
 * and SCE name. The counter, URL array and name are static, so every instance of the servlet
 * shares them. Values passed to the setters are used by each request made afterwards.
 */
package mesc.dvt.servlets;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mesc.dvt.messaging.JSON.NewDVTIdJsonMessage;

public class DVTNewDVTIdServlet extends HttpServlet {
	/**
	 * Starts at 0, so the first request gets 1, and incrementAndGet gives concurrent requests
	 * distinct ids.
	 */
	private static AtomicInteger dvpId = new AtomicInteger(0);
	private static AbstractMap.SimpleEntry[] urls = new AbstractMap.SimpleEntry[0];
	private static String sceName = "";

	public static void setSceName(String sce){
		sceName = sce;
	}

	public static void setUrls(AbstractMap.SimpleEntry[] urlList){
		urls = urlList;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_OK);
		// Lets a page from any origin read the reply.
		response.setHeader("Access-Control-Allow-Origin","*");

		//every request gets a new dvpId
		new NewDVTIdJsonMessage(dvpId.incrementAndGet(), urls, sceName).writeMessage(response.getWriter());

		response.flushBuffer();
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
