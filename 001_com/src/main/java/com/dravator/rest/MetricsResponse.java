/*
 * Turns a list of metrics into a JSON array for the REST layer. snapshot reads every metric's
 * value and the current time when it is built, while delayed keeps only the metrics, so values and
 * time are read when the serializer runs. Serializer writes a cli.version entry first, then one
 * object per metric with the shared time fields, units, an incremental flag and one field per tag.
 */
package com.dravator.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dravator.metrics.Metric;
import com.dravator.util.BuildInfo;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * This type gets serialized by {@link MetricsResponse.Serializer}. The fields
 * of this class and their types are not relevant; serialization behavior is
 * implemented completely by {@link MetricsResponse.Serializer#serialize}. The
 * fields are simply configuration for the serializer, provided by the instances
 * returned by {@link #snapshot(List)} and {@link #delayed(List)}.
 *
 */
@JsonSerialize(using = MetricsResponse.Serializer.class)
public class MetricsResponse {
	/**
	 * Values are kept in the same order as the metrics list, so index i in values belongs to
	 * metric i.
	 */
	private static class Snapshot {
		final Instant instant;
		final List<?> values;

		Snapshot(final Instant instant, final List<?> values) {
			this.instant = instant;
			this.values = values;
		}
	}

	private final List<Metric<?>> metrics;
	private final Snapshot nullableSnapshot;

	public static MetricsResponse delayed(final List<Metric<?>> metrics) {
		return new MetricsResponse(metrics, null);
	}

	public static MetricsResponse snapshot(final List<Metric<?>> metrics) {
		final Instant now = Instant.now();
		final List<?> values = metrics.stream().map(m -> m.get()).collect(Collectors.toList());

		return new MetricsResponse(metrics, new Snapshot(now, values));
	}

	private MetricsResponse(final List<Metric<?>> metrics, final Snapshot nullableSnapshot) {
		this.metrics = metrics;
		this.nullableSnapshot = nullableSnapshot;
	}

	public static class Serializer extends JsonSerializer<MetricsResponse> {
		/**
		 * Read once when the class loads; it is "unknown" when BuildInfo has no version.
		 */
		private static final String VERSION = BuildInfo.getVersion().orElse("unknown");

		@Override
		public void serialize(final MetricsResponse value, final JsonGenerator gen,
				final SerializerProvider serializers) throws IOException {
			// Every entry in one response shares this instant. The timestamp is whole microseconds
			// since the epoch: epoch second 2 with 500000 nanos gives 2000000 + 500 = 2000500.
			final Instant instant = value.nullableSnapshot == null ? Instant.now() : value.nullableSnapshot.instant;
			final long timestamp = TimeUnit.SECONDS.toMicros(instant.getEpochSecond())
					+ TimeUnit.NANOSECONDS.toMicros(instant.getNano());
			final String time = instant.atZone(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);
					
			gen.writeStartArray();
			
			// add CLI metric 
			gen.writeStartObject();
			gen.writeStringField("time", time);
			gen.writeNumberField("timestamp", timestamp);
			gen.writeStringField("name", "cli.version");
			gen.writeStringField("value", VERSION);
			gen.writeStringField("units", Metric.Units.UNITLESS.name().toLowerCase());
			gen.writeBooleanField("incremental", false);
			gen.writeEndObject();

			// write all other metrics 
			final int size = value.metrics.size();
			for(int i = 0; i < size; ++i) {
				final Metric<?> m = value.metrics.get(i);

				gen.writeStartObject();
				gen.writeStringField("time", time);
				gen.writeNumberField("timestamp", timestamp);
				gen.writeStringField("name", m.path().basePath());

				// Only LONG metrics can be written; any other data type throws
				// IllegalStateException partway through the array.
				switch(m.dataType()) {
					case LONG:
						// A delayed response reads the metric now; a snapshot uses the value
						// captured at index i.
						final long v = (Long) (value.nullableSnapshot == null ? m.get() : value.nullableSnapshot.values.get(i));
						gen.writeNumberField("value", v);
						break;
					default:
						throw new IllegalStateException();
				}

				gen.writeStringField("units", m.units().name().toLowerCase());
				// incremental is true only for INCREMENTAL_VALUE counters.
				gen.writeBooleanField("incremental", m.counterType() == Metric.CounterType.INCREMENTAL_VALUE);

				// Each tag becomes its own field, named by the lower-cased tag name.
				for(final Metric.NamedTag tag : m.path().tags()) {
					gen.writeStringField(tag.tag().name().toLowerCase(), tag.id());
				}

				gen.writeEndObject();
			}
			gen.writeEndArray();
		}
	}
}
