/*
 * Abstract base for SCE evaluation messages carrying an integer type and a data string, each
 * stamped with its own message id; subclasses write the wire form.
 */
package mesc.dvt.messaging;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SCEEvalMessage {

    /**
     * Shared across instances of this class only; ids start at 1 and rise by one per construction.
     */
    static AtomicInteger id = new AtomicInteger(0);
    int type = 0;
    String data = "";
    int messageId;


    public SCEEvalMessage(int type, String data) {
        this.type = type;
        this.data = data;
        messageId = id.incrementAndGet();
    }

    public void setdata(String data) {
        this.data = data;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return messageId;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    /**
     * Appends this message to an output which will then be sent to the client.
     */
    public abstract void writeMessage(Writer output) throws IOException;

}
