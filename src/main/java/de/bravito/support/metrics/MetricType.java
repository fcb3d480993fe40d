package de.bravito.support.metrics;

/**
 * Different types of available/known metric types
 *
 * <ul>
 *   <li>Counters: Simplest type. Can count up and down</li>
 *   <li>Gauges: Only read, sample or calculate an actual value</li>
 *   <li>MultiGauge: Same as gauges, but report a key-value map as sample</li>
 *   <li>Timer: Can report Durations</li>
 * </ul>
 */
public enum MetricType {
    /** Different types of metrics */
    COUNTER, GAUGE, MULTIGAUGE, TIMER
}
