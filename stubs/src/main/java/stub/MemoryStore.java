/*
 * Stand-in for the platform's database and metadata: one in-memory store, loaded from a JSON data
 * file, behind the stand-in service helpers. Per entity the file holds its fields, whether it is
 * base data (with its name and number fields) or inherits the history-model template, and its
 * rows; beside them the OpenAPI proxy user's id (none: 0).
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static MemoryStore current;

    private final long proxyUserId;
    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Set<String> hisModelEntities = new HashSet<>();
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private long lastId;

    @SuppressWarnings("unchecked")
    private MemoryStore(Map<String, Object> data) {
        Number proxyUser = (Number) data.get("proxyUserId");
        proxyUserId = proxyUser != null ? proxyUser.longValue() : 0L;
        Map<String, Map<String, Object>> entities = (Map<String, Map<String, Object>>) data.get("entities");
        for (Map.Entry<String, Map<String, Object>> entity : entities.entrySet()) {
            String number = entity.getKey();
            Map<String, Object> meta = entity.getValue();
            Map<String, String> properties = new LinkedHashMap<>();
            for (String field : (List<String>) meta.get("fields")) {
                properties.put(field, field);
            }
            types.put(number, Boolean.TRUE.equals(meta.get("basedata"))
                    ? new BasedataEntityType(number, properties, (String) meta.get("nameProperty"),
                            (String) meta.get("numberProperty"))
                    : new MainEntityType(number, properties));
            if (Boolean.TRUE.equals(meta.get("hisModel"))) {
                hisModelEntities.add(number);
            }
            List<Map<String, Object>> table = new ArrayList<>();
            for (Map<String, Object> row : (List<Map<String, Object>>) meta.get("rows")) {
                table.add(new LinkedHashMap<>(row));
                lastId = Math.max(lastId, ((Number) row.get("id")).longValue());
            }
            tables.put(number, table);
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void load(String dataFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        current = new MemoryStore(SerializationUtils.fromJsonString(json, Map.class));
    }

    public static synchronized MemoryStore get() {
        return current;
    }

    public long getProxyUserId() {
        return proxyUserId;
    }

    public MainEntityType getType(String entityName) {
        return types.get(entityName);
    }

    public boolean isHisModel(String entityName) {
        return hisModelEntities.contains(entityName);
    }

    /** The rows meeting all filters, in stored order, each with its id and the given fields. */
    public synchronized List<DynamicObject> find(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (Map<String, Object> row : table(entityName)) {
            boolean meetsAll = true;
            for (QFilter filter : filters) {
                meetsAll &= filter.test(row);
            }
            if (meetsAll) {
                DynamicObject object = new DynamicObject(entityName);
                object.set("id", row.get("id"));
                for (String field : selectFields.split(",")) {
                    object.set(field.trim(), row.get(field.trim()));
                }
                found.add(object);
            }
        }
        return found;
    }

    /** Inserts the object under a new id, or updates the row with its id. */
    public synchronized void save(DynamicObject object) {
        List<Map<String, Object>> table = table(object.getEntityName());
        if (object.getLong("id") == 0L) {
            object.set("id", ++lastId);
        }
        for (Map<String, Object> row : table) {
            if (String.valueOf(row.get("id")).equals(object.getString("id"))) {
                row.putAll(object.getValues());
                return;
            }
        }
        table.add(new LinkedHashMap<>(object.getValues()));
    }

    private List<Map<String, Object>> table(String entityName) {
        List<Map<String, Object>> table = tables.get(entityName);
        if (table == null) {
            throw new IllegalArgumentException("unknown entity " + entityName);
        }
        return table;
    }
}
