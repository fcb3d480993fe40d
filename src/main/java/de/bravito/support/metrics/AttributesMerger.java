/*
 * Combines two optional attribute maps into a new mutable HashMap, so callers can change the
 * result without touching either input.
 */
package de.bravito.support.metrics;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AttributesMerger {

    private AttributesMerger() {
    }

    /**
     * Every branch returns a fresh map. When a key is in both maps, the event value wins because
     * it is put last: static {a=1, b=2} with event {b=3} gives {a=1, b=3}.
     */
    @Nonnull
    public static <K,V> Map<K,V> merge(@Nullable final Map<? extends K, ? extends V> staticAttributes,
                                       @Nullable final Map<? extends K, ? extends V> eventAttributes) {
        // If both arguments are the same reference, a copy of one is enough. If both are null, the
        // result is an empty map.
        if(staticAttributes == eventAttributes) {
           if(staticAttributes != null) {
               return new HashMap<>(staticAttributes);
           }
           return new HashMap<>();
        }
        if(staticAttributes == null) {
            return new HashMap<>(eventAttributes);
        }
        if(eventAttributes == null) {
            return new HashMap<>(staticAttributes);
        }
        final Map<K, V> merged = new HashMap<>();
        merged.putAll(staticAttributes);
        merged.putAll(eventAttributes);
        return merged;
    }
}
