// Stand-in for the platform's metadata cache, read from the in-memory store; null for an unknown number.
package kd.bos.entity;

import stub.MemoryStore;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return MemoryStore.get().getType(number);
    }
}
