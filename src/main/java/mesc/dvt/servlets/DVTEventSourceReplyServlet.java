/*
 * Gathers replies that clients send back over HTTP and lets other code wait for one particular
 * reply. doGet parses the request into an SSEReplyMessage and appends it to a shared static deque.
 * waitForSSEReply polls that deque for the entry whose dvpId and id both match, and removes it
 * when found.
 */
package mesc.dvt.servlets;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mesc.dvt.messaging.SSEReplyMessage;

public class DVTEventSourceReplyServlet extends HttpServlet {
	/**
	 * Shared by request threads and waiting callers; the concurrent deque's iterator allows
	 * removal while doGet is adding entries.
	 */
	static LinkedBlockingDeque<SSEReplyMessage> replies = new LinkedBlockingDeque<SSEReplyMessage>();

	/**
	 * The timeout is in milliseconds; with no match this returns null after about the timeout plus
	 * one 50 ms sleep, so a timeout of 0 still gives one scan.
	 */
	public static SSEReplyMessage waitForSSEReply(int dvpId, int messageId, int timeout) {

		long startTime = System.currentTimeMillis();
		
		// poll the reply queue until the matching reply arrives or the timeout expires
		do {
			Iterator<SSEReplyMessage> iter = replies.iterator();
			while (iter.hasNext()){
				SSEReplyMessage message = iter.next();
				if (message.dvpId==dvpId && message.id==messageId){
					iter.remove();
					return message;
				}
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can see it, then gives up with null.
				Thread.currentThread().interrupt();
				return null;
			}

		} while (System.currentTimeMillis()-startTime<=timeout);

		return null;
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	 	response.setContentType("application/json");
          	response.setStatus(HttpServletResponse.SC_OK); 
          	response.setHeader("Access-Control-Allow-Origin","*");

		try{
			int id = Integer.parseInt(request.getParameter("id"));
			int dvpId = Integer.parseInt(request.getParameter("dvpId"));
			int type = Integer.parseInt(request.getParameter("type"));
			String data = request.getParameter("data");

			// Negative ids and a missing data parameter are dropped without a message; a missing
			// numeric parameter makes parseInt throw NumberFormatException.
			if (id > -1 && dvpId > -1 && type > -1 && data != null ) {
				replies.add(new SSEReplyMessage(id, dvpId, type, data));
				
			}
		}catch(NumberFormatException e){
			response.getWriter().println("{exception:"+e.getMessage()+"}");
		}

        	response.flushBuffer();
	}
         
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
