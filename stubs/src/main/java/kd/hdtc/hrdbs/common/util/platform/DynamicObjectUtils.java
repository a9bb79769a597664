// Stand-in for the host platform's HR library: sets a big text value.
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    public static void setBigText(DynamicObject obj, String key, String text) {
        obj.set(key, text);
    }
}
