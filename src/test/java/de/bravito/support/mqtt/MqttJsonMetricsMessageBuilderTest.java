package de.bravito.support.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravito.support.metrics.MetricType;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MqttJsonMetricsMessageBuilderTest {

    private final MqttJsonMetricsMessageBuilder builder = new MqttJsonMetricsMessageBuilder();

    private String payload(final InfluxDbMeasurement measurement) {
        return new String(builder.toPayload(measurement), StandardCharsets.UTF_8);
    }

    @Test
    void writesFieldsMergedTagsAndTime() {
        final Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("count", 3L);
        fields.put("ratio", 0.5);
        fields.put("state", "up");
        fields.put("ok", true);
        fields.put("missing", null);

        final String json = payload(InfluxDbMeasurement.multi(fields, Map.of("a", "global", "b", "global"),
                Map.of("b", "event"), Instant.parse("2026-01-02T03:04:05Z"), MetricType.MULTIGAUGE));

        assertEquals("{\"fields\":{\"count\":3,\"ratio\":0.5,\"state\":\"up\",\"ok\":true,\"missing\":null},"
                + "\"tags\":{\"a\":\"global\",\"b\":\"event\"},\"time\":\"2026-01-02T03:04:05Z\"}", json);
    }

    @Test
    void measurementWithoutTimestampGetsTheCurrentTime() {
        final Instant before = Instant.now();
        final String json = payload(InfluxDbMeasurement.single(1, MetricType.GAUGE));
        final Instant after = Instant.now();

        assertTrue(json.startsWith("{\"fields\":{\"value\":1},\"tags\":{},\"time\":\""));
        final Instant time = Instant.parse(json.substring(json.lastIndexOf(":\"") + 2, json.length() - 2));
        assertFalse(time.isBefore(before) || time.isAfter(after));
    }

    @Test
    void escapesQuotesBackslashesAndControlCharacters() {
        final String json = payload(InfluxDbMeasurement.single("say \"hi\"\n", Map.of("dir", "C:\\tmp"), null,
                Instant.parse("2026-01-02T03:04:05Z"), MetricType.GAUGE));

        assertEquals("{\"fields\":{\"value\":\"say \\u0022hi\\u0022\\u000a\"},\"tags\":{\"dir\":\"C:\\u005ctmp\"},"
                + "\"time\":\"2026-01-02T03:04:05Z\"}", json);
    }
}
