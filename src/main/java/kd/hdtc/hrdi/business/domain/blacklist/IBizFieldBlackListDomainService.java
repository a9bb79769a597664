package kd.hdtc.hrdi.business.domain.blacklist;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IBizFieldBlackListDomainService {

    /**
     * blacklisted field names grouped by entity number
     */
    Map<String, Set<String>> getBizFieldBlackLit(List<String> entityNumbers);
}
