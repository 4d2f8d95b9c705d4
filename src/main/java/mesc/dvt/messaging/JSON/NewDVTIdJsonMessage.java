/*
 * Serializes a new-id message as one flat JSON object using Gson's JsonWriter: fixed id, dvpId and
 * sceName fields, then one field per URL entry, with the entry key as the field name.
 */
package mesc.dvt.messaging.JSON;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.AbstractMap;

import mesc.dvt.messaging.NewDVTIdMessage;

public class NewDVTIdJsonMessage extends NewDVTIdMessage {
	public NewDVTIdJsonMessage(int id, AbstractMap.SimpleEntry[] urls, String sceName) {
		super(id, urls, sceName);
	}

	@Override
	public void writeMessage(Writer out) throws IOException {
		JsonWriter jw = new JsonWriter(out);
		jw.beginObject();
		jw.name("id").value(getId());
		jw.name("dvpId").value(getDvpId());
		jw.name("sceName").value(getSceName());
		for ( AbstractMap.SimpleEntry<String, String> url : getUrls() ){
			jw.name(url.getKey()).value(url.getValue());
		}
		jw.endObject();
	}
}
