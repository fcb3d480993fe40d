/*
 * Maps each constant to a fixed string returned by getTagValue; for example, NAME yields valueName
 * rather than its constant name.
 */
package de.bravito.support.metrics;

public enum MetricTag {
    PROD_STATE("prodState"),
    PRODUCT("product"),
    CUSTOMER("customer"),
    TRIGGER_SERVER("triggerServer"),
    HAFAS_SERVER("hafasServer"),
    NAME("valueName"),
    CLUSTER("cluster"),
    PUSH_CHANNEL("pushChannel");

    private final String tagValue;

    MetricTag(final String tagValue) {
        this.tagValue = tagValue;
    }

    public String getTagValue() {
        return tagValue;
    }
}
