/*
 * Builds JAX-RS StreamingOutput bodies whose JSON is produced only when the container calls write.
 * output delegates to the shared JsonMapper. simpleMap and flatDeploymentResourceMap build a map
 * from alternating key and value arguments and serialize it with a fresh mapper given the same
 * date settings. message and error are single-entry shortcuts. convert produces a JSON string
 * through the shared mapper.
 */
package com.welvitro.virtserver.resources.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.virtserver.resources.json.mixin.DeploymentSummaryMixIn;
import com.welvitro.virtserver.resources.json.mixin.RemoteVirtStateMixIn;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonOutput {

	private final static Logger logger = LoggerFactory.getLogger(JsonOutput.class);

	public static StreamingOutput output(final Object data) {
		return out -> JsonMapper.writeObject(out, data);
	}

	public static StreamingOutput simpleMap(final Object... values) {
		return out -> {
			// Pairs go in order: simpleMap("error", "x") writes {"error":"x"}. A repeated key
			// keeps its last value, key order is not kept, and an odd count fails only at write
			// time.
			Map<Object, Object> map = new HashMap<>();
			for (int i = 0; i < values.length; i += 2) {
				map.put(values[i], values[i + 1]);
			}

			// This fresh mapper lacks the HttpVirtResponse serializer that the shared JsonMapper
			// has.
			ObjectMapper mapper = new ObjectMapper();
			configureMapper(mapper);
			mapper.writeValue(out, map);
		};
	}

	public static StreamingOutput flatDeploymentResourceMap(final Object... values) {
		return out -> {
			Map<Object, Object> map = new HashMap<>();
			for (int i = 0; i < values.length; i += 2) {
				map.put(values[i], values[i + 1]);
			}

			ObjectMapper mapper = new ObjectMapper();
			// The mix-ins apply annotations from the mix-in classes to DeploymentSummary and
			// RemoteVirtState for this mapper only.
			mapper.registerModule(new SimpleModule() {
				@Override
				public void setupModule(SetupContext context) {
					context.setMixInAnnotations(DeploymentSummary.class, DeploymentSummaryMixIn.class);
					context.setMixInAnnotations(RemoteVirtState.class, RemoteVirtStateMixIn.class);
				}
			});
			configureMapper(mapper);
			mapper.writeValue(out, map);
		};
	}

	public static StreamingOutput message(String message) {
		return simpleMap("message", message);
	}

	public static StreamingOutput error(Throwable ex) {
		// toString gives the class name, followed by ": " and the message when the message is not
		// null.
		return simpleMap("error", ex.toString());
	}

	/**
	 * Repeats JsonMapper's date setup, so fresh mappers write dates the same way.
	 */
	private static void configureMapper(ObjectMapper mapper) {
		JavaTimeModule javaTimeModule = new JavaTimeModule();
		javaTimeModule.addSerializer(ZonedDateTime.class, new ZonedDateTimeSerializer(DateTimeFormatter.ISO_ZONED_DATE_TIME));
		mapper.registerModule(javaTimeModule);
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
	}

	public static String convert(Object object) throws JsonProcessingException {
		try {
			return JsonMapper.getMapper().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
}
