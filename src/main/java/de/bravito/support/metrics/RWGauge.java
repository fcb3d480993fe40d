package de.bravito.support.metrics;

/**
 * Interface combining gauge interfaces - Writer current value only need to be combined with reader value to make
 * sense
 *
 * @see RGauge
 * @see WGauge
 */
public interface RWGauge extends RGauge, WGauge {
}
