/*
 * Checks the licence and trial licence collectors against a licence descriptor built as a dynamic
 * proxy. The descriptor is set on the host's descriptor service before each test and cleared after
 * it. The proxy answers each getter from a map keyed by method name and returns null for any
 * method not in the map. The trial test runs factories with different trial ids and checks that
 * only a valid id yields a collector, which sends once and then unregisters.
 */
package org.alfresco.enterprise.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.license.TrialLicenseDataCollectorFactory;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.descriptor.DescriptorServiceImpl;
import org.alfresco.repo.usage.RepoUsageComponent;
import org.alfresco.service.cmr.repository.HBDataCollectorService;
import org.alfresco.service.license.LicenseDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * Licence and trial licence data, from a licence descriptor that the test sets on the host's descriptor service.
 */
class LicenseDataCollectorTest
{
    private final ApplicationContext ctx = RepositoryContext.get();
    private final DescriptorServiceImpl descriptorService = ctx.getBean(DescriptorServiceImpl.class);
    /**
     * A fixed date, so the collected issued value can be compared with equals.
     */
    private final Date issued = new Date(1_000_000L);

    @BeforeEach
    void setLicence()
    {
        Map<String, Object> values = Map.of("getIssued", issued, "getDays", 30, "getMaxUsers", 5L,
                "getLicenseMode", "ENTERPRISE", "isClusterEnabled", true, "isCryptodocEnabled", false);
        // getExtras returns a fresh mutable map on each call, so nothing the collector does to it
        // carries over. The data is expected to carry uid as UID and keep only holder in extras.
        descriptorService.setLicenseDescriptor((LicenseDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LicenseDescriptor.class}, (proxy, method, args) -> method.getName().equals("getExtras")
                        ? new HashMap<>(Map.of("uid", "lic-1", "licenseMode", "x", "holder", "ACME"))
                        : values.get(method.getName())));
    }

    @AfterEach
    void removeLicence()
    {
        // Clearing the descriptor keeps the proxy from leaking into other tests that share the
        // single context.
        descriptorService.setLicenseDescriptor(null);
    }

    @Test
    void collectsLicenceValues()
    {
        Map<String, Object> data = ctx.getBean(LicenseDataCollector.class).collectData().get(0).getData();
        assertEquals(issued, data.get("issued"));
        assertEquals(30, data.get("days"));
        assertEquals(5L, data.get("maxUsers"));
        assertEquals("ENTERPRISE", data.get("licenseMode"));
        assertEquals(true, data.get("isClusterEnabled"));
        assertEquals("lic-1", data.get("UID"));
        assertEquals(Map.of("holder", "ACME"), data.get("extras"));
        // getIssuer is not in the proxy's map, so it returns null, and the key must then be
        // missing from the data.
        assertFalse(data.containsKey("issuer"));
        assertEquals(ctx.getBean(RepoUsageComponent.class).getUsage().getUsers(), data.get("licenseUsers"));
        // Must equal the proxy's getMaxUsers value of 5, the same value reported as maxUsers.
        assertEquals(5L, data.get("licenseMaxUsers"));
    }

    @Test
    void trialCollectorSendsOnceWithValidUid()
    {
        HBDataCollectorService collectors = ctx.getBean(HBDataCollectorService.class);
        // With the id id42, create registers the new collector with the collector service.
        TrialLicenseDataCollector collector = factory("id42").create();
        assertTrue(collectors.getCollectors().contains(collector));
        // A single send returns the licence uid and the trial id. Afterwards the collector is
        // unregistered and collects nothing.
        assertEquals(Map.of("licenseUID", "lic-1", "trialUID", "id42"),
                collectors.collectAndSendData(collector).get(0).getData());
        assertFalse(collectors.getCollectors().contains(collector));
        assertTrue(collector.collectData().isEmpty());

        // The id trial42, an unresolved placeholder and the context's own factory bean each give
        // no collector.
        assertNull(factory("trial42").create());
        assertNull(factory("${trial.uid}").create());
        assertNull(ctx.getBean("trialLicenseDataCollectorFactory", TrialLicenseDataCollectorFactory.class).create());
    }

    private TrialLicenseDataCollectorFactory factory(String uid)
    {
        // Name, version and cron expression for the collector. The expression fires at 03:00 each
        // day.
        TrialLicenseDataCollectorFactory factory = new TrialLicenseDataCollectorFactory("test.trial", "1.0", "0 0 3 * * ?");
        factory.setHbDataCollectorService(ctx.getBean(HBDataCollectorService.class));
        factory.setCurrentRepoDescriptorDAO(ctx.getBean("currentRepoDescriptorDAO", DescriptorDAO.class));
        factory.setDescriptorService(descriptorService);
        factory.setTrialUid(uid);
        return factory;
    }
}
