/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: hands out new record
 * ids.
 */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }
}
