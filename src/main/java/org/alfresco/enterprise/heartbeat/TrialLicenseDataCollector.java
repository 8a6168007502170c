/*
 * Sends one heartbeat record that pairs the configured trial uid with the license's own uid.
 * Setters inject the descriptor service, descriptor DAO and trial uid, and afterPropertiesSet
 * rejects a missing service or DAO. A scheduled collectData call sends nothing until the
 * repository is bootstrapped and a trial uid is set. After it builds the record, it clears the uid
 * and deregisters, so the data goes out only once.
 */
package org.alfresco.enterprise.heartbeat;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.license.LicenseDescriptor;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class TrialLicenseDataCollector extends HBBaseDataCollector implements InitializingBean
{
	private static final Log logger = LogFactory.getLog(TrialLicenseDataCollector.class);
	
	private DescriptorDAO currentRepoDescriptorDAO;
	private DescriptorService descriptorService;
	/**
	 * Null means there is no usable trial uid. collectData also sets it back to null once the uid
	 * has been sent.
	 */
	private String trialUid;
	
	public TrialLicenseDataCollector(final String collectorId, final String collectorVersion, final String cronExpression,
			final HeartBeatJobScheduler hbJobScheduler)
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

	public void setTrialUid(String trialUid)
	{
		// The value is trimmed, then blank text or text starting with "${" is stored as null. So "
		// abc " becomes "abc", while "  " and "${x}" both leave the field null.
		this.trialUid = trialUid == null ? null : trialUid.trim();
		this.trialUid = (this.trialUid == null || this.trialUid.isEmpty() || this.trialUid.startsWith("${") ? null : this.trialUid);
	}
	
	public String getTrialUid()
	{
		return trialUid;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception
	{
		PropertyCheck.mandatory(this, "descriptorService", descriptorService);
		PropertyCheck.mandatory(this, "currentRepoDescriptorDAO", currentRepoDescriptorDAO);
	}

	@Override
	public List<HBData> collectData()
	{
		final List<HBData> collectedData = new LinkedList<>();
		
		// Check if the repository descriptor data is available
		if (!descriptorService.isBootstrapped() || trialUid == null)
		{
			// An empty list sends nothing on this run, but the collector stays registered and
			// checks again at its next scheduled run.
			return collectedData;
		}
		
		LicenseDescriptor licenseDescriptor = descriptorService.getLicenseDescriptor();
		
		logger.debug("Preparing trial license data...");

		final Map<String,Object> licenseValues = new HashMap<>();
		
		Map<String,Object> extras = licenseDescriptor.getExtras();
		
		// licenseUID is added only when the license extras hold a non-null uid; trialUID is added
		// every time.
		if(extras.get("uid") != null)
		{
			licenseValues.put("licenseUID", extras.get("uid"));
		}
		licenseValues.put("trialUID", trialUid);

		final HBData licenseData = new HBData(currentRepoDescriptorDAO.getDescriptor().getId(), getCollectorId(),
				getCollectorVersion(), new Date(), licenseValues);
		collectedData.add(licenseData);
		
		// The trial data is not required anymore
		trialUid = null;
		// Because the uid is already null, any call after this one stops at the guard above and
		// returns an empty list.
		deregister();

		return collectedData;
	}
}
