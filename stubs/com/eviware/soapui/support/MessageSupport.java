/* Stand-in for the vendor framework's MessageSupport: texts from messages.properties in the calling class's package. */
package com.eviware.soapui.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class MessageSupport {

    private final Properties texts = new Properties();

    private MessageSupport(Class<?> owner) {
        try (InputStream in = owner.getResourceAsStream("messages.properties")) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MessageSupport getMessages(Class<?> owner) {
        return new MessageSupport(owner);
    }

    /**
     * A missing key gives the key itself. Arguments fill MessageFormat placeholders ({0}, {1}...).
     */
    public String get(String key, Object... args) {
        String text = texts.getProperty(key);
        if (text == null) {
            return key;
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
