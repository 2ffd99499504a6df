// Stand-in for the platform's save service: inserts each object, or updates the row with its id,
// in the in-memory store, and logs it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import stub.MemoryStore;

public final class SaveServiceHelper {

    private static final Log log = LogFactory.getLog(SaveServiceHelper.class);

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MemoryStore.get().save(object);
            log.info("saved {} {}", object.getEntityName(), object.getValues());
        }
    }
}
