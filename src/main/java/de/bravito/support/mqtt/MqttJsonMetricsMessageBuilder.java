/*
 * Serializes an InfluxDbMeasurement into a UTF-8 JSON object with the keys fields, tags and time.
 * toPayload builds that three-entry map. writeMapToStringBuilder and writeField call each other,
 * so the fields and tags maps are written as nested objects.
 */
package de.bravito.support.mqtt;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MqttJsonMetricsMessageBuilder implements MqttMessageBuilder<InfluxDbMeasurement> {

	@Nonnull
	private static final Pattern JSON_ESCAPE = Pattern.compile("[\"\\\\\\x00-\\x1f]");

	private static void writeMapToStringBuilder(@Nonnull final Map<String,Object> map, @Nonnull final StringBuilder builder) {
		builder.append("{");
		boolean previousEntry = false;
		for (@Nonnull final Map.Entry<String, Object> e : map.entrySet()) {

			// A comma goes before every entry but the first, and an empty map yields {}.
			if(previousEntry) {
				builder.append(",");
			} else {
				previousEntry=true;
			}
			writeField(builder, e.getValue(), e.getKey());
		}
		builder.append("}");
	}

	@Nonnull
	private static byte[] writeMap(@Nonnull final Map<String, Object> map) {
		@Nonnull final StringBuilder builder = new StringBuilder();
		writeMapToStringBuilder(map, builder);
		return builder.toString().getBytes(StandardCharsets.UTF_8);
	}
	@Nonnull
	private static String escapeJson(@Nonnull final CharSequence s) {
		// Double quotes, backslashes and control characters are written as JSON unicode escapes of
		// their code, so the value reads back unchanged.
		return JSON_ESCAPE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(String.format("\\u%04x", (int) m.group().charAt(0))));
	}

	private static void writeField(@Nonnull final StringBuilder builder, @Nullable final Object value, @Nonnull final CharSequence name) {
		builder.append("\"").append(escapeJson(name)).append("\":");

		// Numbers and booleans are written bare through toString. Values other than null and maps
		// become quoted, escaped strings.
		if (value instanceof Number || value instanceof Boolean) {
			builder.append(value.toString());
		}else if(value==null) {
			builder.append("null");
		} else if( value instanceof Map ) {
			writeMapToStringBuilder( (Map<String, Object>) value, builder);
		} else {
			builder.append("\"").append(escapeJson(value.toString())).append("\"");
		}
	}

	@Override
	@Nonnull
	public byte[] toPayload(@Nonnull final InfluxDbMeasurement measurement) {
		// Being a HashMap, the order of the three keys in the output is not fixed.
		@Nonnull final Map<String,Object> resultMap = new HashMap<>(3);
		resultMap.put("fields", measurement.getFields());
		// Missing tags are written as an empty object.
		resultMap.put("tags", Optional.ofNullable(measurement.getTags()).orElse(Collections.emptyMap()) );
		// A missing timestamp takes the time the payload is built, written as ISO-8601 text by
		// Instant.toString.
		resultMap.put("time", Optional.ofNullable(measurement.getTimestamp()).orElse(Instant.now()).toString() );

		return writeMap(resultMap);
	}
}
