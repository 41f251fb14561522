package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: an entity's name and its fields keyed by name.
 */
public class DynamicObjectType {

    private final String name;

    private final Map<String, String> fields = new LinkedHashMap<>();

    public DynamicObjectType(String name, String... fields) {
        this.name = name;
        for (String field : fields) {
            this.fields.put(field, field);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
