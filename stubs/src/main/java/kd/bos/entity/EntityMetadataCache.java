package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's metadata: reads the application's /metadata.properties,
 * where "entity.fields" lists an entity's fields and "entity.operation" the plug-ins and
 * validators registered on that operation.
 */
public class EntityMetadataCache {

    private static Properties metadata;

    public static synchronized Properties getMetadata() {
        if (metadata == null) {
            metadata = new Properties();
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.properties")) {
                if (in != null) {
                    metadata.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return metadata;
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        String fields = getMetadata().getProperty(entity + ".fields", "");
        return new DynamicObjectType(entity, fields.isEmpty() ? new String[0] : fields.split(","));
    }
}
