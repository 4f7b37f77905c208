/*
 * Holds one web message as either a string (type 0) or a byte array (type 1), plus any ports sent
 * with it. The accessor checks the stored type and throws IllegalStateException on a mismatch.
 */
package app.webview.compat;

import java.util.Objects;

public class WebMessagePayload {

    public final String stringValue;
    public final byte[] bytesValue;
    public final WebMessagePort[] ports;
    public final int type;

    public WebMessagePayload(String string, WebMessagePort[] ports) {
        this.stringValue = string;
        this.type = 0;
        this.bytesValue = null;
        this.ports = ports;
    }

    /**
     * Unlike the string form, the byte array must not be null.
     */
    public WebMessagePayload(byte[] arrayBuffer, WebMessagePort[] ports) {
        Objects.requireNonNull(arrayBuffer);
        this.bytesValue = arrayBuffer;
        this.type = 1;
        this.stringValue = null;
        this.ports = ports;
    }

    public String getStringValue() {
        checkType(0);
        return this.stringValue;
    }

    public final void checkType(int type) {
        if (type != this.type) {
            // For a byte payload read as a string, the message is "ArrayBuffer expected, but got
            // String".
            throw new IllegalStateException("Wrong data accessor type detected. " + typeName(this.type) + " expected, but got " + typeName(type));
        }
    }

    public final String typeName(int type) {
        if (type == 0) {
            return "String";
        } else if (type != 1) {
            return "Unknown";
        } else {
            return "ArrayBuffer";
        }
    }

}
