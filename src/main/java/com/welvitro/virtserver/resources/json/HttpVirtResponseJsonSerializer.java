/*
 * A Jackson serializer that writes an HttpVirtResponse into one JSON object, field by field, in a
 * fixed order.
 */
package com.welvitro.virtserver.resources.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import java.io.IOException;

/**
 * Writes a virt's recorded response in transaction-log entries as
 * {"statusCode":200,"contentType":"application/json","headers":{"Name":["value"]},"content":"..."}.
 */
public class HttpVirtResponseJsonSerializer extends JsonSerializer<HttpVirtResponse> {

	@Override
	public void serialize(HttpVirtResponse response, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		gen.writeStartObject();
		gen.writeNumberField("statusCode", response.getStatusCode());
		// A null content type is written as JSON null, because writeStringField does not skip
		// nulls; the same holds for content.
		gen.writeStringField("contentType", response.getContentType());
		// The headers map goes through Jackson's general object serialization, so each header's
		// values become a JSON array.
		gen.writeObjectField("headers", response.getHeaders());
		gen.writeStringField("content", response.getContent());
		gen.writeEndObject();
	}
}
