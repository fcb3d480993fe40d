package de.bravito.support.metrics;

/**
 * Interface combining gauge interfaces - Writer current values only need to be combined with reader values to make
 * sense
 * Same functionality as RWGauge, but report multiple values
 *
 * @see RGauge
 * @see WMultiGauge
 */
public interface RWMultiGauge extends RGauge, WMultiGauge {
}
