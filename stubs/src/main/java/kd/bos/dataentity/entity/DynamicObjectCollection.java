package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: the rows of an entry, or of a query result.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
