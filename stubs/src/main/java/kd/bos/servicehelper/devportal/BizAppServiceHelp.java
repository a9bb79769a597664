// Stand-in for the host platform: looks up a business app record (number, parentid).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
    public static DynamicObject getParentIdAndNumberByAppId(String appId) {
        return BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
    }
}
