/*
 * Holds one shared, statically configured Jackson ObjectMapper and exposes read and write helpers
 * over it. The static block sets that mapper up once, so every helper and every caller of
 * getMapper sees the same settings: ISO zoned date-time strings instead of numeric timestamps,
 * plus a custom HttpVirtResponse serializer. The filtered writers take their filters as
 * alternating id and PropertyFilter arguments.
 */
package com.welvitro.virtserver.resources.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class JsonMapper {

	private static final ObjectMapper objectMapper;

	static {
		objectMapper = new ObjectMapper();
		//timestamps format in the json objects.
		JavaTimeModule javaTimeModule = new JavaTimeModule();
		javaTimeModule.addSerializer(ZonedDateTime.class, new ZonedDateTimeSerializer(DateTimeFormatter.ISO_ZONED_DATE_TIME));
		objectMapper.registerModule(javaTimeModule);
		// Without this, dates would be written as numbers despite the ISO serializer.
		objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

		SimpleModule svpModule = new SimpleModule("Svp Module");
		svpModule.addSerializer(HttpVirtResponse.class, new HttpVirtResponseJsonSerializer());

		// getMapper returns the same field assigned above, so this module is registered on the
		// shared mapper. That works only because the assignment comes first.
		getMapper().registerModule(svpModule);
	}

	public static <T> T readObject(Reader in, Class<T> type) throws IOException {
		return objectMapper.readValue(in, type);
	}

	public static <T> T readObject(Reader in, TypeReference<T> valueTypeRef) throws IOException {
		return objectMapper.readValue(in, valueTypeRef);
	}

	public static void writeObject(Writer out, Object value) throws IOException {
		objectMapper.writeValue(out, value);
	}

	/**
	 * The arguments pair up: ("a", f1, "b", f2) registers filter ids "a" and "b". An odd count
	 * throws ArrayIndexOutOfBoundsException, and a non-PropertyFilter in a value slot throws
	 * ClassCastException.
	 */
	public static void writeFilteredObject(Writer out, Object value, Object... filters) throws IOException {
		SimpleFilterProvider fp = new SimpleFilterProvider();

		for (int i = 0; i < filters.length; i += 2) {
			fp.addFilter(String.valueOf(filters[i]), (PropertyFilter) filters[i + 1]);
		}

		// writer(fp) builds a per-call writer, so the filters never change the shared mapper.
		objectMapper.writer(fp).writeValue(out, value);
	}

	public static void writeObject(OutputStream out, Object value) throws IOException {
		objectMapper.writeValue(out, value);
	}

	/**
	 * This stream variant follows the same pairing rules as writeFilteredObject.
	 */
	public static void writeFilteredValue(OutputStream out, Object value, Object... filters) throws IOException {
		SimpleFilterProvider fp = new SimpleFilterProvider();

		for (int i = 0; i < filters.length; i += 2) {
			fp.addFilter(String.valueOf(filters[i]), (PropertyFilter) filters[i + 1]);
		}

		objectMapper.writer(fp).writeValue(out, value);
	}

	public static ObjectMapper getMapper() {
		return objectMapper;
	}
}
