// Stand-in for the platform's base data metadata: which fields hold the name and the number.
package kd.bos.entity;

import java.util.Map;

public class BasedataEntityType extends MainEntityType {

    private final String nameProperty;
    private final String numberProperty;

    public BasedataEntityType(String name, Map<String, String> properties, String nameProperty,
            String numberProperty) {
        super(name, properties);
        this.nameProperty = nameProperty;
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
