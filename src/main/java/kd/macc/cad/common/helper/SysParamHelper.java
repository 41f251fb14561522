/*
 * Reads an org's app parameter and checks whether its comma-separated value lists a given entity
 * number.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数
 */
public class SysParamHelper {

    /**
     * 参数：启用生失效控制的基础资料，实体编码以逗号分隔
     */
    private static final String ENABLE_EFFECT = "enableeffect";

    /**
     * 组织的参数是否对该实体启用生失效控制
     *
     * @param orgId 核算组织
     * @param appNum 应用编码，为空时取 cad
     * @param entityNumber 实体编码
     */
    public static boolean getEnableEffectByOrg(long orgId, String appNum, String entityNumber) {
        Object value = SystemParamServiceHelper.getAppParameter(appNum == null ? "cad" : appNum, orgId, ENABLE_EFFECT);
        // Each split part must equal the entity number exactly, with no trimming, so "a, b"
        // matches " b" but not "b". A missing parameter gives false.
        return value != null && Arrays.asList(value.toString().split(",")).contains(entityNumber);
    }
}
