/*
 * Abstract base for server-sent event messages holding data for the client with the given dvpId;
 * subclasses write the event text to the output.
 */
package mesc.dvt.messaging;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SSEMessage {

    /**
     * Counts separately from the other message classes, so an SSEMessage and another message type
     * can share an id; the first gets 1.
     */
    static AtomicInteger id = new AtomicInteger(0);
    String data = "";
    int dvpId;
    int messageId;


    public SSEMessage(String data, int dvpId) {
        this.data = data;
        messageId = id.incrementAndGet();
        this.dvpId = dvpId;
    }

    public void setdata(String data) {
        this.data = data;
    }

    public int getId() {
        return messageId;
    }

    public String getData() {
        return data;
    }

    public void setDvpId(int dvpId) {
        this.dvpId = dvpId;
    }

    public int getDvpId() {
        return this.dvpId;
    }

    /**
     * Appends this message to an output which will then be sent to the client.
     */
    public abstract void writeMessage(Writer output) throws IOException;

}
