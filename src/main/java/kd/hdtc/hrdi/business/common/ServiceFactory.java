/*
 * Hands out one lazily created instance per registered service interface. A static block maps
 * seven interfaces to their implementation classes. getService returns the cached instance if
 * there is one, otherwise creates the implementation through its no-argument constructor and
 * caches it. The method is synchronized, so concurrent first calls for one interface still produce
 * a single instance.
 */
package kd.hdtc.hrdi.business.common;

import java.util.HashMap;
import java.util.Map;

import kd.hdtc.hrdi.business.application.external.IHRQueryConfigDomainService;
import kd.hdtc.hrdi.business.application.external.impl.HRQueryConfigDomainServiceImpl;
import kd.hdtc.hrdi.business.domain.adaptor.IIntSceneRuleDomainService;
import kd.hdtc.hrdi.business.domain.adaptor.impl.IntSceneRuleDomainServiceImpl;
import kd.hdtc.hrdi.business.domain.blacklist.IBizFieldBlackListDomainService;
import kd.hdtc.hrdi.business.domain.blacklist.impl.BizFieldBlackListDomainServiceImpl;
import kd.hdtc.hrdi.business.domain.common.IBaseCommonDomainService;
import kd.hdtc.hrdi.business.domain.common.impl.BaseCommonDomainServiceImpl;
import kd.hdtc.hrdi.business.domain.datamapping.entity.IIntFieldSourceEntityRelEntityService;
import kd.hdtc.hrdi.business.domain.datamapping.entity.impl.IntFieldSourceEntityRelEntityServiceImpl;
import kd.hdtc.hrdi.business.domain.middle.IMidTableConfigDomainService;
import kd.hdtc.hrdi.business.domain.middle.IMidTableConfigTplDomainService;
import kd.hdtc.hrdi.business.domain.middle.impl.MidTableConfigDomainServiceImpl;
import kd.hdtc.hrdi.business.domain.middle.impl.MidTableConfigTplDomainServiceImpl;

/**
 * One service instance per interface, created from the interface -> implementation map.
 */
public class ServiceFactory {

    /**
     * Filled only in the static block and only read afterwards.
     */
    private static final Map<Class<?>, Class<?>> IMPL_MAP = new HashMap<>(16);
    /**
     * Read and written only inside the synchronized getService.
     */
    private static final Map<Class<?>, Object> INSTANCE_MAP = new HashMap<>(16);

    static {
        IMPL_MAP.put(IBaseCommonDomainService.class, BaseCommonDomainServiceImpl.class);
        IMPL_MAP.put(IBizFieldBlackListDomainService.class, BizFieldBlackListDomainServiceImpl.class);
        IMPL_MAP.put(IIntSceneRuleDomainService.class, IntSceneRuleDomainServiceImpl.class);
        IMPL_MAP.put(IIntFieldSourceEntityRelEntityService.class, IntFieldSourceEntityRelEntityServiceImpl.class);
        IMPL_MAP.put(IMidTableConfigDomainService.class, MidTableConfigDomainServiceImpl.class);
        IMPL_MAP.put(IMidTableConfigTplDomainService.class, MidTableConfigTplDomainServiceImpl.class);
        IMPL_MAP.put(IHRQueryConfigDomainService.class, HRQueryConfigDomainServiceImpl.class);
    }

    private ServiceFactory() {
    }

    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = INSTANCE_MAP.get(clazz);
        if (service == null) {
            Class<?> implClass = IMPL_MAP.get(clazz);
            // An interface with no mapping fails at once with IllegalArgumentException, and
            // nothing is cached.
            if (implClass == null) {
                throw new IllegalArgumentException("no service for " + clazz.getName());
            }
            try {
                // Needs an accessible no-argument constructor. The mapped implementations declare
                // no constructor, so each has the default public one.
                service = implClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A failed construction is rethrown as IllegalStateException and caches nothing,
                // so a later call tries again.
                throw new IllegalStateException("cannot create " + implClass.getName(), e);
            }
            INSTANCE_MAP.put(clazz, service);
        }
        // cast checks the instance against the requested interface before returning it.
        return clazz.cast(service);
    }
}
