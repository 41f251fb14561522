package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's system parameters, held in memory by app and org.
 */
public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    public static synchronized Object getAppParameter(String appNumber, long orgId, String name) {
        return PARAMETERS.get(appNumber + "/" + orgId + "/" + name);
    }

    public static synchronized void setAppParameter(String appNumber, long orgId, String name, Object value) {
        PARAMETERS.put(appNumber + "/" + orgId + "/" + name, value);
    }
}
