/*
 * Keeps one Jetty server-sent-event source per dvpId and pushes JSON messages to the clients.
 * newEventSource registers sources, and Jetty's onOpen and onClose callbacks attach the emitter or
 * drop the entry. Every access to the shared static list holds the class lock, including while
 * emitting.
 */
package mesc.dvt.servlets.sse;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import mesc.dvt.messaging.JSON.SSEJsonMessage;

import org.eclipse.jetty.servlets.EventSource;
import org.eclipse.jetty.servlets.EventSourceServlet;

public class DVTEventSourceServlet extends EventSourceServlet {
	static ArrayList<DVTEventSource> eventSources = new ArrayList<DVTEventSource>();
	
	static synchronized public int[] getDvpIds(){
		int[] ids = new int[eventSources.size()];
		for(int i = 0; i<eventSources.size(); i++){
			ids[i]=eventSources.get(i).getDvpId();
		}
		return ids;
	}
	
	/**
	 * Returns -1 when no client is attached; for example, ids 2, 7 and 4 give 7.
	 */
	static synchronized public int getHighestDVPId(){
		int highest = -1;
		
		for(int index = 0; index < eventSources.size(); index++){
			if(eventSources.get(index).getDvpId() > highest ){
				highest = eventSources.get(index).getDvpId();
			}
		}
		return highest;
	}
	
	@Override
	protected DVTEventSource newEventSource(HttpServletRequest req) {
		try{
			// A missing or non-numeric dvpId makes this return null, and no source is registered.
			int dvpId = Integer.parseInt(req.getParameter("dvpId"));
			synchronized(DVTEventSourceServlet.class){
				for(int i =0; i<eventSources.size(); i++){
					if(eventSources.get(i).getDvpId() == dvpId){
						System.out.println("reconnected to dvp: "+dvpId);
						// On a reconnect the old source is replaced by a new one whose emitter
						// stays unset until onOpen runs. A later onClose on the old object removes
						// nothing, because list removal compares by identity.
						eventSources.set(i, new DVTEventSource(dvpId));
						return eventSources.get(i);
					} 
				}
				
				System.out.println("DVP id: "+dvpId+" attached");
				DVTEventSource eventSource = new DVTEventSource(dvpId);
				addEventSource(eventSource);
				return eventSource;
			}
		}catch(NumberFormatException e){
			return null;
		}
	}
	
	public static class DVTEventSource implements EventSource {
		private int dvpId;
		private Emitter emitter;
		
		public DVTEventSource(int dvpId){
			this.dvpId = dvpId;
		}
		
		@Override
		public void onOpen(Emitter emitter) throws IOException {
			this.emitter = emitter;
		}

		public void emitEvent(String data) throws IOException {
			// Sending before Jetty calls onOpen throws an IOException, which the send methods turn
			// into -1.
			if(emitter == null){
				throw new IOException("dvp "+dvpId+" is not open yet");
			}
			emitter.data(data);
		}

		@Override
		public void onClose() {
			DVTEventSourceServlet.removeEventSource(this);
		}
		
		public int getDvpId(){
			return dvpId;
		}
	}
	
	public static synchronized void removeEventSource(DVTEventSource eventSource){
		eventSources.remove(eventSource);
		System.out.println("removed EventSource for dvpId: "+eventSource.dvpId);
	}
	
	public static synchronized void addEventSource(DVTEventSource eventSource){
		eventSources.add(eventSource);
	}
	
	public static synchronized int getEventSourcesCount(){
		return eventSources.size();
	}
	
	/**
	 * Broadcasts one message id to all clients, rewriting dvpId before each serialization. Any
	 * failed emit makes the result -1, but the remaining clients still get the message.
	 */
	public static synchronized int sendDataToDVTClient(String message){
		SSEJsonMessage msg = new SSEJsonMessage(message,0);
		int msgId = msg.getId();
		for(int i = 0; i<eventSources.size(); i++){
			try{
				StringWriter so = new StringWriter();
				msg.setDvpId(eventSources.get(i).getDvpId());
				msg.writeMessage(so);
				eventSources.get(i).emitEvent(so.toString());
				
			}catch(IOException e){
				msgId = -1;
			}
		}
		return msgId;		
	}
	
	/**
	 * Sends only to the first source with this dvpId and returns -1 if writing fails. If no source
	 * matches, nothing is sent but the message id is still returned.
	 */
	public static synchronized int sendDataToDVTClient(String message, Integer dvpId){
		StringWriter so = new StringWriter();
		SSEJsonMessage msg = new SSEJsonMessage(message,dvpId);
		int msgId = msg.getId();
		try{
			msg.writeMessage(so);
			for(int i = 0; i<eventSources.size(); i++){
				
				if( eventSources.get(i).getDvpId() == dvpId){
					eventSources.get(i).emitEvent(so.toString());
					break;
				}
			}
		}catch(IOException e){
			msgId = -1;
		}
		return msgId;		
	}
}
