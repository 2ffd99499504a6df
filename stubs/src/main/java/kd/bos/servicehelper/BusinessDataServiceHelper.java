// Stand-in for the platform's business data service, over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stub.MemoryStore;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The row with that id, with just the given fields; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(entityName, selectProperties, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** The first row meeting all filters, with just the given fields; null when there is none. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.get().find(entityName, selectProperties, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
