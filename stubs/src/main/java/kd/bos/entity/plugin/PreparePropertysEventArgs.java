package kd.bos.entity.plugin;

import java.util.List;

/**
 * Stand-in for the host platform: the fields an operation loads with its entities.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
