/*
 * Builds one heartbeat license record once the descriptor service is bootstrapped, and none before
 * that. The record combines fields of the license descriptor, its extra properties minus ignored
 * keys, the user limit from the repository usage component, and the current user count read in a
 * read-only transaction. Each record carries the current repository id, this collector's id and
 * version, and the time of collection.
 */
package org.alfresco.enterprise.heartbeat;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.usage.RepoUsageComponent;
import org.alfresco.service.cmr.admin.RepoUsage;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.license.LicenseDescriptor;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Handles the collection of the heartbeat licence data.
 * 
 */
public class LicenseDataCollector extends HBBaseDataCollector implements InitializingBean
{
    private static final Log logger = LogFactory.getLog(LicenseDataCollector.class);

    /**
     * Keys removed from the license extras before they are reported; uid is copied to the
     * top-level UID entry first, so its value is still sent.
     */
    private static final List<String> EXTRAS_IGNORE = Arrays.asList("licenseMode", "clusterEnabled", "cryptodocEnabled", "uid");

    /** Central services **/
    private DescriptorDAO currentRepoDescriptorDAO;
    private DescriptorService descriptorService;
    private RepoUsageComponent repoUsageComponent;
    private TransactionService transactionService;

    public LicenseDataCollector(String collectorId, String collectorVersion, String cronExpression,
            HeartBeatJobScheduler hbJobScheduler)
    {
        super(collectorId, collectorVersion, cronExpression, hbJobScheduler);
    }

    public void setCurrentRepoDescriptorDAO(DescriptorDAO currentRepoDescriptorDAO)
    {
        this.currentRepoDescriptorDAO = currentRepoDescriptorDAO;
    }

    public void setDescriptorService(DescriptorService descriptorService)
    {
        this.descriptorService = descriptorService;
    }

    public void setRepoUsageComponent(RepoUsageComponent repoUsageComponent)
    {
        this.repoUsageComponent = repoUsageComponent;
    }

    public void setTransactionService(TransactionService transactionService)
    {
        this.transactionService = transactionService;
    }

    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "descriptorService", descriptorService);
        PropertyCheck.mandatory(this, "currentRepoDescriptorDAO", currentRepoDescriptorDAO);
        PropertyCheck.mandatory(this, "repoUsageComponent", repoUsageComponent);
    }

    @Override
    public List<HBData> collectData()
    {
        List<HBData> collectedData = new LinkedList<>();

        // Before bootstrap no license descriptor is read and an empty list is returned, so that
        // run sends no license record.
        if (descriptorService.isBootstrapped())
        {
            LicenseDescriptor licenseDescriptor = descriptorService.getLicenseDescriptor();

            logger.debug("Preparing license data...");
            Map<String, Object> licenseValues = new HashMap<String, Object>();

            licenseValues.put("issued", licenseDescriptor.getIssued());

            // The issuer is optional; when it is absent the issuer key is left out instead of
            // being stored as null.
            if (licenseDescriptor.getIssuer() != null)
            {
                licenseValues.put("issuer", licenseDescriptor.getIssuer().getName());
            }

            licenseValues.put("validUntil", licenseDescriptor.getValidUntil());
            licenseValues.put("days", licenseDescriptor.getDays());
            licenseValues.put("remainingDays", licenseDescriptor.getRemainingDays());
            licenseValues.put("maxDocs", licenseDescriptor.getMaxDocs());
            licenseValues.put("maxUsers", licenseDescriptor.getMaxUsers());

            licenseValues.put("licenseMode", licenseDescriptor.getLicenseMode());
            licenseValues.put("isClusterEnabled", licenseDescriptor.isClusterEnabled());
            licenseValues.put("isCryptodocEnabled", licenseDescriptor.isCryptodocEnabled());
            licenseValues.put("transformationServerExpiryDate", licenseDescriptor.getTransformationServerExpiryDate());
            licenseValues.put("subject", licenseDescriptor.getSubject());

            // Expects getExtras to return a non-null map. removeIf then works on that returned map
            // itself, not on a copy made here, and an extras map left empty after the removal is
            // not reported at all.
            Map<String, Object> extras = licenseDescriptor.getExtras();
            if(extras.get("uid") != null)
            {
                licenseValues.put("UID", extras.get("uid"));
            }
            extras.entrySet().removeIf(e -> EXTRAS_IGNORE.contains(e.getKey()));
            if(!extras.isEmpty())
            {
                licenseValues.put("extras", extras);
            }

            // This limit comes from the usage component's restrictions, separately from the
            // descriptor's maxUsers above.
            licenseValues.put("licenseMaxUsers", repoUsageComponent.getRestrictions().getUsers());

            // Usage is read in a read-only retrying transaction; licenseUsers is left out when
            // there is no usage or it has no user count.
            RepoUsage usage = transactionService.getRetryingTransactionHelper().doInTransaction(
                    () -> repoUsageComponent.getUsage(),
                    true
            );

            if(usage != null && usage.getUsers() != null)
            {
                licenseValues.put("licenseUsers", usage.getUsers());
            }

            HBData licenseData = new HBData(currentRepoDescriptorDAO.getDescriptor().getId(), getCollectorId(),
                    getCollectorVersion(), new Date(), licenseValues);
            collectedData.add(licenseData);
        }

        return collectedData;
    }
}
