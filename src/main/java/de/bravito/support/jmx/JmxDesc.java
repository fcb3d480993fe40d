/*
 * Holds one JMX polling target: a name that becomes a topic segment, a class-name filter, an
 * ObjectName pattern and the attribute names to read. JmxMetrics reads each field on every poll.
 * Fields are set once, and the attributes array is stored and returned without copying.
 */
package de.bravito.support.jmx;

import javax.annotation.Nonnull;

public final class JmxDesc {

    @Nonnull
    private final String name;

    @Nonnull
    private final String query;

    @Nonnull
    private final String objectName;

    @Nonnull
    private final String[] attributes;

    public JmxDesc(@Nonnull final String name, @Nonnull final String query, @Nonnull final String objectName, @Nonnull final String[] attributes) {
        this.name = name;
        this.query = query;
        this.objectName = objectName;
        this.attributes = attributes;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public String getQuery() {
        return query;
    }

    @Nonnull
    public String getObjectName() {
        return objectName;
    }

    @Nonnull
    public String[] getAttributes() {
        return attributes;
    }
}
