/*
 * Helpers that build the JSON text frames sent over the WebSocket: an enum of message type tags, a
 * way to capture a StreamingOutput as a string, and two functions that wrap a payload in a small
 * JSON envelope by string concatenation.
 */
package com.welvitro.virtserver.resources.websocket;

import java.io.IOException;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.io.output.WriterOutputStream;

public class SocketOutput {
    public enum SocketInfo {
        UPDATEDEPLOYMENT("updatedeployment"),
        INFO("info"),
        TAGS("tags"),
        DEPLOYMENTTAGS("deploymenttags"),
        REMOVEDEPLOYMENT("removedeployment"),
        SLMLICENSELOST("slmlicenselost"),
        SLMLICENSERECOVERED("slmlicenserecovered"),
        SLMLICENSEINSTALLED("slmlicenseinstalled"),
        SLMLICENSEUNINSTALLED("slmlicenseuninstalled");

        private final String value;

        SocketInfo(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // The lower-case wire name, which becomes the "type" field of each frame.
            return value;
        }

    }

    /**
     * Runs the stream's write into an in-memory writer and returns whatever text has reached it.
     */
    public static String streamingToString(StreamingOutput stream) throws IOException {
        StringBuilderWriter stringWriter = new StringBuilderWriter();

        stream.write(new WriterOutputStream(stringWriter));
        return stringWriter.toString();
    }

    public static String addResourcePadding(SocketInfo info, String message) {
        // The message is inserted raw and must already be JSON. For example, INFO with "{}" gives
        // {"type":"info",\n"payload":{}\n}.
        return "{\"type\":\"" + info.toString() + "\",\n\"payload\":" + message + "\n}";
    }

    public static String addDeploymentTagsPadding(String deploymentId, String tags) {
        // The deployment ID is quoted as a string, while tags are inserted raw as JSON.
        return "{\"deploymentID\":\"" + deploymentId + "\",\n\"tags\":" + tags + "\n}";
    }
}
