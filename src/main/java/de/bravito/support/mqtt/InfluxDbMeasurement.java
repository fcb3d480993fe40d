package de.bravito.support.mqtt;

import de.bravito.support.metrics.AttributesMerger;
import de.bravito.support.metrics.MetricType;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains all elements of an influxDB measurement:
 * a Schema, fields, tags and a timestamp.
 * To ease the creation of the measurement, several static method are provided.
 *
 */
public final class InfluxDbMeasurement {

	/**
	 *
	 * Map of fields which values are of the scalar types {@link Long}, {@link Float}, {@link Integer}, {@link Boolean} and {@link String}.
	 */
	@Nonnull
	private final Map<String, ?> fields;

	/**
	 * Map of tags of the measurement. Refer to {@link #multi(Map, Map, Map, Instant, MetricType)} for details.
	 */
	@Nullable
	private final Map<String, String> tags;

	/**
	 * Tags of a metrics measurement which are equal for all metrics.
	 */
	@Nullable
	private final Map<String,String> globalTags;

	/**
	 * Tags of a metrics measurement which are unique for each event.
	 */
	@Nullable
	private final Map<String,String> eventTags;

	/**
	 * The timestamps field of a metrics measurement. May contain null to indicate that the timestamp of the metric should be evaluated at serialization time.
	 */
	@Nullable
	private final Instant timestamp;

	/**
	 * The type of the metrics measurement.
	 */
	@Nonnull
	private final MetricType type;

	/**
	 * Creates a new measurement with schema "value" which contains it's value. For tags null will be returned in {@link #getGlobalTags()} and  {@link #getEventTags()}.
	 *
	 * @param value The value of the measurement.
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement single(@Nonnull final Object value, @Nonnull final MetricType type) {
		// Convenience overload: the value becomes the single field named "value", with no tags and
		// no timestamp, so the time is taken when the message is serialized.
		return multi(Collections.singletonMap("value", value),null,null,null, type);
	}

	/**
	 * Creates a new measurement. For tags null will be returned in {@link #getGlobalTags()} and  {@link #getEventTags()}.
	 *
	 * @param fields The fields of the measurement.
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement multi(@Nonnull final Map<String, ?> fields, @Nonnull final MetricType type) {
		// Delegates with null tags and a null timestamp; the fields map is kept as given, and
		// later changes by the caller show up in this measurement.
		return multi(fields, null, null, null, type);
	}

	/**
	 * Creates a new measurement with schema "value" which contains it's value. For tags null will be returned in {@link #getGlobalTags()} and  {@link #getEventTags()}.
	 *
	 * @param value The value of the measurement.
	 * @param timestamp The timestamp of the measurement.
	 *
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement single(@Nonnull final Object value, @Nullable final Instant timestamp, @Nonnull final MetricType type) {
		// Same as the single value overload above, but with a fixed timestamp; a null timestamp
		// still means the time is taken at serialization.
		return multi(Collections.singletonMap("value", value), null, null, timestamp, type);
	}

	/**
	 * Creates a new measurement. For tags null will be returned in {@link #getGlobalTags()} and  {@link #getEventTags()}.
	 *
	 * @param fields The fields of the measurement.
	 * @param timestamp The timestamp of the measurement.
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement multi(@Nonnull final Map<String, ?> fields, @Nullable final Instant timestamp, @Nonnull final MetricType type) {
		// Delegates with null tags, so both getGlobalTags() and getEventTags() return null for
		// this measurement.
		return multi(fields, null, null, timestamp, type);
	}

	/**
	 * Creates a new measurement.
	 *
	 * @param value The value of the measurement.
	 * @param globalTags The global tags of the measurement.
	 * @param eventTags The tags of the event of the measurement.
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement single(@Nonnull final Object value, @Nullable final Map<String, String> globalTags, @Nullable final Map<String, String> eventTags, @Nonnull final MetricType type) {
		// The tags are passed on unchanged; merging them into one tag map happens only in the
		// constructor.
		return multi(Collections.singletonMap("value", value), globalTags, eventTags, null, type);
	}

	/**
	 * Creates a new measurement.
	 *
	 * @param fields The fields of the measurement.
	 * @param globalTags The global tags of the measurement.
	 * @param eventTags The tags of the event of the measurement.
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement multi(@Nonnull final Map<String, ?> fields, @Nullable final Map<String, String> globalTags, @Nullable final Map<String, String> eventTags, @Nonnull final MetricType type) {
		// A null timestamp is passed, so the time is evaluated when the payload is built, not when
		// the measurement is created.
		return multi(fields, globalTags, eventTags, null, type);
	}

	/**
	 * Creates a new measurement with schema "value" which contains it's value.
	 *
	 * @param value The value of the measurement.
	 * @param globalTags The global tags of the measurement.
	 * @param eventTags The tags of the event of the measurement.
	 * @param timestamp The done timestamp of the measurement.
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement single(@Nonnull final Object value, @Nullable final Map<String, String> globalTags, @Nullable final Map<String, String> eventTags, @Nullable final Instant timestamp, @Nonnull final MetricType type) {
		// The value is wrapped in an immutable single entry map, so getFields() of this
		// measurement cannot be modified.
		return multi(Collections.singletonMap("value", value), globalTags, eventTags, timestamp, type);
	}

	/**
	 * Creates a new measurement.
	 *
	 * @param fields The fields of the measurement.
	 * @param globalTags The global tags of the measurement.
	 * @param eventTags The tags of the event of the measurement.
	 * @param timestamp The done timestamp of the measurement.
	 * @param type The type of the metrics measurement.
	 * @return The new measurement as requested.
	 */
	@Nonnull
	public static InfluxDbMeasurement multi(@Nonnull final Map<String, ?> fields, @Nullable final Map<String, String> globalTags, @Nullable final Map<String,String> eventTags, @Nullable final Instant timestamp, @Nonnull final MetricType type) {
		// All factory methods end here; this is the only place that creates instances.
		return new InfluxDbMeasurement(fields, globalTags, eventTags, timestamp, type);
	}

	/**
	 * Construct a new influxDB measurement. The measurement may contain multiple metrics.
	 *
	 * @param fields Map of fields which values are of the scalar types {@link Long}, {@link Float}, {@link Integer}, {@link Boolean} and {@link String}.
	 * @param globalTags Tags of the metrics measurement which are equal for each event.
	 * @param eventTags Tags of the metrics measurement which are unique for each event.
	 * @param type The type of the metrics measurement.
	 * @param timestamp The timestamps field of a metrics measurement. May be null to indicate  that the timestamp of the metric should be evaluated at serialization time.
	 */
	private InfluxDbMeasurement(@Nonnull final Map<String, ?> fields, @Nullable final Map<String, String> globalTags, @Nullable final Map<String,String> eventTags, @Nullable final Instant timestamp, @Nonnull final MetricType type) {
		this.fields = fields;
		// The merged tag map is computed once here, so later changes to either input map may not
		// be seen by getTags(). Both inputs may be null.
		this.tags = AttributesMerger.merge(globalTags, eventTags);
		// Both input tag maps are kept as given next to the merged one, so callers can still tell
		// global tags from event tags.
		this.eventTags = eventTags;
		this.globalTags = globalTags;
		this.timestamp = timestamp;
		this.type = type;
	}



	/**
	 * Returns the fields of the measurement.
	 * @return The fields of the measurement.
	 */
	@Nonnull
	public Map<String, ?> getFields() {
		return fields;
	}

	/**
	 * Returns the tags of the measurement or null if there are no.
	 * @return The tags of the measurement or null if there are no.
	 */
	@Nullable
	public Map<String, String> getTags() {
		// This is the map the JSON builder writes as "tags"; a null result is written as an empty
		// object.
		return tags;
	}

	/**
	 * Returns the global tags of the measurement or null if there are no.
	 * @return The global tags of the measurement or null if there are no.
	 */
	@Nullable
	public Map<String,String> getGlobalTags() {
		return globalTags;
	}

	/**
	 * Returns the event tags of the measurement or null if there are no.
	 * @return The event tags of the measurement or null if there are no.
	 */
	@Nullable
	public Map<String,String> getEventTags() {
		return eventTags;
	}

	/**
	 * Returns the timestamp of the measurement or null if the current time should be taken as timestamp.
	 * @return The timestamp of the measurement or null if the current time should be taken as timestamp.
	 */
	@Nullable
	public Instant getTimestamp() {
		// Null means "now at serialization time"; the JSON builder substitutes Instant.now() when
		// it writes the payload.
		return timestamp;
	}

	/**
	 * Returns the type of the measurement.
	 *
	 * @return The type of the measurement.
	 */
	@Nonnull
	public MetricType getType() {
		return type;
	}
}
