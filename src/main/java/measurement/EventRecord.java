/*
 * Immutable record of one named value with its origin and timestamp, whose constructor checks its
 * input before setting any field.
 */
package measurement;

import com.google.android.gms.common.internal.Preconditions;

final class EventRecord
{

    final String name;

    final String origin;

    final String valueName;

    final long timestamp;

    final Object value;

    /**
     * name and valueName must be non-empty and value non-null or the Preconditions call throws;
     * origin is not checked.
     */
    EventRecord(String name, String origin, String valueName, long timestamp, Object value)
    {
        Preconditions.checkNotEmpty(name);
        Preconditions.checkNotEmpty(valueName);
        Preconditions.checkNotNull(value);
        this.name = name;
        this.origin = origin;
        this.valueName = valueName;
        this.timestamp = timestamp;
        this.value = value;
    }
}
