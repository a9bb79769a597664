package kd.hdtc.hrdi.business.domain.adaptor;

public interface IIntSceneRuleDomainService {

    /**
     * whether an integration scene rule of the entity object needs the field (entity.field)
     */
    Boolean isExistIntScene(String entityId, String field);
}
