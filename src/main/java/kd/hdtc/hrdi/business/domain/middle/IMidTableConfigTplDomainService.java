package kd.hdtc.hrdi.business.domain.middle;

import java.util.Set;

public interface IMidTableConfigTplDomainService {

    /**
     * numberalias of the must-input tree rows in the saved templates of the entity object
     */
    Set<String> getMustFieldsByBizNumber(String entityObjId);
}
