package de.bravito.support.metrics;

import com.sun.management.UnixOperatingSystemMXBean;

import de.bravito.support.mqtt.InfluxDbMeasurement;
import de.bravito.support.mqtt.MqttPublisher;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read JVM and OS metrics through management beans and publish each value as a
 * gauge measurement.
 */
public final class SystemMetrics
{
    private static final Logger log = LoggerFactory.getLogger(SystemMetrics.class);

    /**
     * These two lists are paired by index: attribute i of the BufferPool bean is published under
     * name i. Keep them the same length and order.
     */
    private static final List<String> BUFFER_POOL_ATTRIBUTES = Arrays.asList("Count", "MemoryUsed", "TotalCapacity");
    private static final List<String> BUFFER_POOL_NAMES = Arrays.asList("count", "used", "capacity");
    /**
     * Each entry becomes the name key of a java.nio BufferPool bean, for example name=direct.
     */
    private static final List<String> BUFFER_POOL_POOLS = Arrays.asList("direct", "mapped");

    private SystemMetrics()
    {
    }

    /**
     * Starts a scheduled report for system metrics
     * @param publisher the publisher which should be used to notify the system metrics
     * @param topicPrefix This prefix will be used in all published metrics
     * @param interval the delay between two reports
     * @param tags tags assigned to every published measurement
     * @return a future which can be used to stop the scheduled report
     * @see ScheduledMetric
     */
    @Nonnull
    public static ScheduledFuture<?> startSystemMetricReporter(@Nonnull final MqttPublisher<InfluxDbMeasurement> publisher,
                                                               @Nonnull final String topicPrefix,
                                                               @Nonnull final Duration interval,
                                                               @Nonnull final Map<String, String> tags) {
        // Delegates to the list variant, so one publisher and a one-element list behave the same.
        return startSystemMetricReporter(Collections.singletonList(publisher), topicPrefix, interval, tags);
    }

    /**
     * Starts a scheduled report for system metrics
     * @param publisherList the publisher which should be used
     * @param topicPrefix This prefix will be used in all published metrics
     * @param interval the delay between two reports
     * @param tags tags assigned to every published measurement
     * @return a future which can be used to stop the scheduled report
     * @see ScheduledMetric
     */
    @Nonnull
    public static ScheduledFuture<?> startSystemMetricReporter(@Nonnull final List<? extends MqttPublisher<InfluxDbMeasurement>> publisherList,
                                                               @Nonnull final String topicPrefix,
                                                               @Nonnull final Duration interval,
                                                               @Nonnull final Map<String, String> tags) {
        // Each call creates its own single-thread executor. It is shut down at once but keeps the
        // task running, so its thread ends when the returned future is cancelled.
        final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
        executorService.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        executorService.setRemoveOnCancelPolicy(true);
        // A fixed delay counts from the end of one run, so a slow report shifts later runs instead
        // of overlapping them. The initial delay of 0 reports at once.
        final ScheduledFuture<?> future = executorService.scheduleWithFixedDelay(() -> {
            // An exception thrown from here would end all later runs, as scheduleWithFixedDelay
            // stops a task once it throws.
            reportSystemMetrics(publisherList, topicPrefix, tags);
        }, 0L, interval.toMillis(), TimeUnit.MILLISECONDS);
        executorService.shutdown();
        return future;
    }


    /*
        Some methods are only available in the official sun vm, so they are looked up reflectively
     */
    @Nullable
    private static volatile Optional<Method> methodProcessCpuLoad = null;
    /**
     * Null means the method has not been looked up yet; an empty Optional means the lookup found
     * nothing. That keeps a failed lookup from repeating.
     */
    @Nullable
    private static volatile Optional<Method> methodSystemCpuLoad = null;

    /**
     * Null entries in the list are skipped instead of failing the whole run.
     */
    public static void reportSystemMetrics(@Nonnull final List<? extends MqttPublisher<InfluxDbMeasurement>> publisherList,
                                           @Nonnull final String topicPrefix,
                                           @Nonnull final Map<String, String> tags) {
        for (MqttPublisher<InfluxDbMeasurement> publisher : publisherList) {
            if (publisher != null) {
                reportSystemMetrics(publisher, topicPrefix, tags);
            }
        }
    }

    /**
     * Publishes one snapshot of OS, CPU, memory, buffer-pool, netty and GC metrics under the
     * prefix. Values that cannot be read are left out rather than published.
     */
    public static void reportSystemMetrics(@Nonnull final MqttPublisher<InfluxDbMeasurement> publisher,
                                           @Nonnull final String topicPrefix,
                                           @Nonnull final Map<String, String> tags) {
        final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        // File-descriptor counts exist only on Unix beans, so on other platforms these two topics
        // are not published.
        if (operatingSystemMXBean instanceof UnixOperatingSystemMXBean) {
            final UnixOperatingSystemMXBean unixBean = (UnixOperatingSystemMXBean) operatingSystemMXBean;
            report(publisher,topicPrefix + "/open-files", unixBean.getOpenFileDescriptorCount(), tags);
            report(publisher,topicPrefix + "/max-open-files", unixBean.getMaxFileDescriptorCount(), tags);
        }
        final long processCpuLoad = getProcessCpuLoad(operatingSystemMXBean);
        // A negative value means the load could not be read, so no measurement is published.
        if (processCpuLoad >= 0) {
            report(publisher,topicPrefix + "/cpu-load", processCpuLoad, tags);
        }
        final long systemCpuLoad = getSystemCpuLoad(operatingSystemMXBean);
        if (systemCpuLoad >= 0) {
            report(publisher,topicPrefix + "/system-load", systemCpuLoad, tags);
        }

        final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        final String memoryBaseTopic = topicPrefix + "/memory";
        reportMemoryUsage(publisher,memoryBaseTopic + "/heap", memoryMXBean.getHeapMemoryUsage(), tags);
        reportMemoryUsage(publisher,memoryBaseTopic + "/non-heap",memoryMXBean.getNonHeapMemoryUsage(), tags);
        report(publisher,memoryBaseTopic + "/pending-finalization", memoryMXBean.getObjectPendingFinalizationCount(), tags);

        final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        final String bufferPoolTopic = topicPrefix + "/buffer-pool";
        reportBufferPoolMetrics(publisher, bufferPoolTopic, platformMBeanServer, tags);

        final String nettyTopic = topicPrefix + "/netty";
        reportNettyMetrics(publisher, nettyTopic, platformMBeanServer, tags);

        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // A fresh copy per collector lets the collector name be added as a tag without
            // changing the caller's map.
            Map<String, String> gcTags = new HashMap<>(tags);
            gcTags.put("name", gc.getName());
            final String gcBaseTopic = topicPrefix + "/gc";
            long collectionCount = gc.getCollectionCount();
            long collectionTime = gc.getCollectionTime();
            report(publisher,gcBaseTopic + "/collection-count", collectionCount, gcTags);
            report(publisher,gcBaseTopic + "/collection-time", collectionTime, gcTags);
            // Guards against dividing by zero for a collector that has not run. For example, 300
            // ms over 4 collections gives an average of 75.0.
            if (collectionCount > 0) {
                report(publisher,gcBaseTopic + "/collection-time-average", ((double)collectionTime) / collectionCount, gcTags);
            }
        }
    }

    /**
     * Each pool/attribute pair is read on its own, so one failing read logs a warning and the
     * others are still published.
     */
    private static void reportBufferPoolMetrics(MqttPublisher<InfluxDbMeasurement> publisher, String bufferPoolTopic, MBeanServer
            platformMBeanServer, Map<String, String> tags) {
        for (String pool : BUFFER_POOL_POOLS) {
            for (int i = 0; i < BUFFER_POOL_ATTRIBUTES.size(); i++) {
                String attribute = BUFFER_POOL_ATTRIBUTES.get(i);
                String name = BUFFER_POOL_NAMES.get(i);
                try {
                    final ObjectName objectName = new ObjectName("java.nio:type=BufferPool,name=" + pool);
                    // The returned info is not used. The call makes a missing pool fail here with
                    // InstanceNotFoundException.
                    platformMBeanServer.getMBeanInfo(objectName);
                    Object obj = platformMBeanServer.getAttribute(objectName, attribute);
                    String topic = bufferPoolTopic + "/" + pool + "/" + name;
                    report(publisher, topic, obj, tags);
                } catch (MalformedObjectNameException | InstanceNotFoundException | IntrospectionException | ReflectionException | MBeanException | AttributeNotFoundException e) {
                    log.warn("Could not read buffer-pool metric for pool '" + pool + "' with attribute '" + attribute + "'", e);
                }
            }
        }
    }

    /**
     * The netty bean exists only when a registered allocator exposes it. If it is absent, that is
     * logged at debug level only, and any other failure is logged as a warning.
     */
    private static void reportNettyMetrics(MqttPublisher<InfluxDbMeasurement> publisher, String nettyTopic, MBeanServer platformMBeanServer, Map<String, String> tags) {
        try {
            final ObjectName objectName = new ObjectName("io.netty:type=ByteBufAllocator");
            platformMBeanServer.getMBeanInfo(objectName);
            Object usedDirectMemory = platformMBeanServer.getAttribute(objectName, "UsedDirectMemory");
            report(publisher, nettyTopic + "/used-direct-memory", usedDirectMemory, tags);
            Object usedHeapMemory = platformMBeanServer.getAttribute(objectName, "UsedHeapMemory");
            report(publisher, nettyTopic + "/used-heap-memory", usedHeapMemory, tags);
        } catch (InstanceNotFoundException e) {
            log.debug("No netty metrics found. Skipping ...");
        } catch (Exception e) {
            log.warn("Could not read netty metrics", e);
        }
    }

    /**
     * Gets the <i>"recent cpu usage"</i> for the Java Virtual Machine process.
     * This value is a double in the [0.0,1.0] interval. A value of 0.0 means
     * that none of the CPUs were running threads from the JVM process during
     * the recent period of time observed, while a value of 1.0 means that all
     * CPUs were actively running threads from the JVM 100% of the time during
     * the recent period being observed. Threads from the JVM include the application
     * threads as well as the JVM internal threads.
     * @return CPU load as percentage multiplied with the number of cores [0.0,100 * #cores] if available, -1 otherwise.
     */
    public static int getProcessCpuLoad() {
        return getProcessCpuLoad(ManagementFactory.getOperatingSystemMXBean());
    }

    /**
     * Gets the <i>"recent cpu usage"</i> for the whole system.
     * This value is a double in the [0.0,1.0] interval. A value of 0.0 means
     * that none of the CPUs were running threads during the recent period of
     * time observed, while a value of 1.0 means that all CPUs were actively
     * running 100% of the time during the recent period being observed. All
     * values between 0.0 and 1.0 are possible depending of the activities going
     * on in the system. If the system recent cpu usage is not available, the
     * method returns a negative value.
     * @return CPU load as percentage multiplied with the number of cores [0.0,100 * #cores] if available, -1 otherwise.
     */
    public static int getSystemCpuLoad() {
        return getSystemCpuLoad(ManagementFactory.getOperatingSystemMXBean());
    }

    /**
     * Gets the <i>"recent cpu usage"</i> for the Java Virtual Machine process.
     * This value is a double in the [0.0,1.0] interval. A value of 0.0 means
     * that none of the CPUs were running threads from the JVM process during
     * the recent period of time observed, while a value of 1.0 means that all
     * CPUs were actively running threads from the JVM 100% of the time during
     * the recent period being observed. Threads from the JVM include the application
     * threads as well as the JVM internal threads.
     * @param operatingSystemMXBean The bean from which the ProcessCPUTime method will be called if available.
     * @return CPU load as percentage multiplied with the number of cores [0.0,100 * #cores] if available, -1 otherwise.
     */
    public static int getProcessCpuLoad(@Nonnull final OperatingSystemMXBean operatingSystemMXBean) {
        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            // The load fraction is scaled by cores and 100, then truncated to int. For example,
            // 0.25 on 8 cores gives 200. A negative fraction reported when the value is
            // unavailable stays negative.
            return (int) (((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuLoad()
            // This makes it independent from the number of cores
            * operatingSystemMXBean.getAvailableProcessors() * 100.0);
        }
        // Double-checked locking on the volatile field, so only one thread does the reflective
        // lookup.
        if (methodProcessCpuLoad == null) {
            synchronized (SystemMetrics.class) {
                if (methodProcessCpuLoad == null) {
                    try {
                        methodProcessCpuLoad =
                                Optional.of(operatingSystemMXBean.getClass().getDeclaredMethod("getProcessCpuLoad"));
                    } catch (NoSuchMethodException ex) {
                        methodProcessCpuLoad = Optional.empty();
                    }
                }
            }
        }
        if (methodProcessCpuLoad.isPresent()) {
            try {
                // The reflective result is unboxed as a Double; any other return type, or a failed
                // call, falls through to -1.
                return (int) ((Double)methodProcessCpuLoad.get().invoke(operatingSystemMXBean)
                // This makes it independent from the number of cores
                * operatingSystemMXBean.getAvailableProcessors() * 100.0);
            } catch (IllegalAccessException
                    | InvocationTargetException
                    | ClassCastException ex) {
                // return invalid
            }
        }
        // -1 is the marker for an unavailable value, checked by callers with >= 0.
        return -1;
    }

    /**
     * Gets the <i>"recent cpu usage"</i> for the whole system.
     * This value is a double in the [0.0,1.0] interval. A value of 0.0 means
     * that none of the CPUs were running threads during the recent period of
     * time observed, while a value of 1.0 means that all CPUs were actively
     * running 100% of the time during the recent period being observed. All
     * values between 0.0 and 1.0 are possible depending of the activities going
     * on in the system. If the system recent cpu usage is not available, the
     * method returns a negative value.
     * @param operatingSystemMXBean The bean from which the SystemCPULoad method will be called if available.
     * @return CPU load as percentage multiplied with the number of cores [0.0,100 * #cores] if available, -1 otherwise.
     */
    public static int getSystemCpuLoad(@Nonnull final OperatingSystemMXBean operatingSystemMXBean) {
        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            // Same scaling as the process load: for example, 0.5 on 4 cores gives 200.
            return (int) (((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getSystemCpuLoad()
            // This makes it independent from the number of cores
            * operatingSystemMXBean.getAvailableProcessors() * 100.0);
        }
        // Same lazy lookup scheme as methodProcessCpuLoad, kept in a separate field.
        if (methodSystemCpuLoad == null) {
            synchronized (SystemMetrics.class) {
                if (methodSystemCpuLoad == null) {
                    try {
                        methodSystemCpuLoad =
                                Optional.of(operatingSystemMXBean.getClass().getDeclaredMethod("getSystemCpuLoad"));
                    } catch (NoSuchMethodException ex) {
                        methodSystemCpuLoad = Optional.empty();
                    }
                }
            }
        }
        if (methodSystemCpuLoad.isPresent()) {
            try {
                return (int) ((Double)methodSystemCpuLoad.get().invoke(operatingSystemMXBean)
                // This makes it independent from the number of cores
                * operatingSystemMXBean.getAvailableProcessors() * 100.0);
            } catch (IllegalAccessException
                    | InvocationTargetException
                    | ClassCastException ex) {
                // return invalid
            }
        }
        return -1;
    }
    /**
     * Publishes the four MemoryUsage values as sub-topics of the given prefix. A max of -1 from
     * the bean is published as is.
     */
    private static void reportMemoryUsage(@Nonnull final MqttPublisher<InfluxDbMeasurement> publisher,
                                          @Nonnull final String topicPrefix,
                                          @Nonnull final MemoryUsage memoryUsage,
                                          @Nonnull final Map<String, String> tags) {
        report(publisher,topicPrefix + "/init", memoryUsage.getInit(), tags);
        report(publisher,topicPrefix + "/max",  memoryUsage.getMax(), tags);
        report(publisher,topicPrefix + "/used", memoryUsage.getUsed(), tags);
        report(publisher,topicPrefix + "/committed", memoryUsage.getCommitted(),tags);
    }

    private static void report(@Nonnull final MqttPublisher<InfluxDbMeasurement> publisher,
                               @Nonnull final String topic,
                               @Nonnull final Object value,
                               @Nonnull final Map<String, String> globalTags) {
        Map<String, String> tagsToReport;
        // When the caller gives no name tag, the last topic segment is used. For example,
        // ".../memory/heap/used" gets the name "used". The caller's map is copied, not changed.
        if (globalTags.get(MetricTag.NAME.getTagValue()) == null) {
            tagsToReport = new HashMap<>(globalTags);
            String[] pathElements = topic.split("/");
            tagsToReport.put(MetricTag.NAME.getTagValue(), pathElements[pathElements.length - 1]);
        } else {
            tagsToReport = globalTags;
        }
        // Every value from this class is published as a gauge.
        publisher.publish(topic, InfluxDbMeasurement.single(value,tagsToReport,null, MetricType.GAUGE));
    }
}
