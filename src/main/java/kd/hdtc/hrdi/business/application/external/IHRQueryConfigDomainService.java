package kd.hdtc.hrdi.business.application.external;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询接口配置服务
 */
public interface IHRQueryConfigDomainService {

    /**
     * 生成并注册查询方案（查询实体），保存配置
     *
     * @param config 查询接口配置
     */
    void saveQuerySchema(DynamicObject config);
}
