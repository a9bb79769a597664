// Stand-in for the host platform's HR library: tells an entity's history template from its metadata.
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public String entityInhRelation(String entityNumber) {
        String template = EntityMetadataCache.getDataEntityType(entityNumber).getMetadata().getString("template");
        return StringUtils.isEmpty(template) ? EnumEntityTpl.COMMON_TPL.getNumber() : template;
    }
}
