/*
 * Writes a server-sent event payload as a JSON object of id, dvpId and data; DVTEventSourceServlet
 * sets dvpId for each client before every write.
 */
package mesc.dvt.messaging.JSON;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

import mesc.dvt.messaging.SSEMessage;

public class SSEJsonMessage extends SSEMessage{
	public SSEJsonMessage(String data, int dvpId){
		super(data, dvpId);
	}
	
	@Override
	public void writeMessage(Writer out) throws IOException {
		JsonWriter jw = new JsonWriter(out);
		jw.beginObject();
		jw.name("id").value(getId());
		jw.name("dvpId").value(getDvpId());
		jw.name("data").value(getData());
		jw.endObject();		
	}
}
