// Stand-in for the platform's query service, over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stub.MemoryStore;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection(MemoryStore.get().find(entityName, selectFields, filters));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.get().find(entityName, "id", filters).isEmpty();
    }
}
