/*
 * Abstract base for messages that give a client its dvpId with the named URL paths and the SCE
 * name; subclasses choose the wire format in writeMessage.
 */
package mesc.dvt.messaging;

import java.io.IOException;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NewDVTIdMessage {

    /**
     * Shared by all instances of this class but separate from other message classes; the first
     * message gets id 1, and the atomic increment keeps ids distinct across threads.
     */
    static AtomicInteger id = new AtomicInteger(0);
    AbstractMap.SimpleEntry[] urls;
    int dvpId;
    String sceName;
    int messageId;

    public NewDVTIdMessage(int dvpId, AbstractMap.SimpleEntry[] urls, String sceName) {
        messageId = id.incrementAndGet();
        this.dvpId = dvpId;
        this.urls = urls;
        this.sceName = sceName;
    }

    public void setUrls(AbstractMap.SimpleEntry[] urls) {
        this.urls = urls;
    }

    public void setSceName(String sceName) {
        this.sceName = sceName;
    }

    public int getId() {
        return messageId;
    }

    public AbstractMap.SimpleEntry[] getUrls() {
        return urls;
    }

    public String getSceName() {
        return sceName;
    }

    public void setDvpId(int dvpId) {
        this.dvpId = dvpId;
    }

    public int getDvpId() {
        return this.dvpId;
    }

    public abstract void writeMessage(Writer output) throws IOException;

}
