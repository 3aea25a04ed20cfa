/* Stand-in for the vendor framework's SoapUITools: copies a stream, handed to commons-io. */
package com.eviware.soapui.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public final class SoapUITools {

    private SoapUITools() {
    }

    public static void writeAll(OutputStream out, InputStream in) throws IOException {
        IOUtils.copy(in, out);
    }
}
