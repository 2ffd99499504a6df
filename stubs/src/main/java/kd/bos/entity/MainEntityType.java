// Stand-in for the platform's entity metadata: the entity's number and its field names.
package kd.bos.entity;

import java.util.Map;

public class MainEntityType {

    private final String name;
    private final Map<String, String> properties;

    public MainEntityType(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
