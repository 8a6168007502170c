/*
 * Builds and registers a trial-license heartbeat data collector, but only when a valid trial uid
 * has been set. The constructor fixes the collector id, version, cron expression and uid pattern,
 * the setters inject services and the uid, and create() passes them all to a new collector. The
 * uid and services must be set before create() is called.
 */
package org.alfresco.enterprise.license;

import java.util.regex.Pattern;

import org.alfresco.enterprise.heartbeat.TrialLicenseDataCollector;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.service.cmr.repository.HBDataCollectorService;
import org.alfresco.service.descriptor.DescriptorService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrialLicenseDataCollectorFactory
{
	private static final Log logger = LogFactory.getLog(TrialLicenseDataCollectorFactory.class);
	private final String collectorId;
	private final String collectorVersion;
	private final String cronExpression;

	private HBDataCollectorService hbDataCollectorService;
	private DescriptorDAO currentRepoDescriptorDAO;
	private DescriptorService descriptorService;
	private String trialUid;
	private Pattern trialUidPattern;
	private HeartBeatJobScheduler hbJobScheduler;

	public TrialLicenseDataCollectorFactory(String collectorId, String collectorVersion, String cronExpression)
	{
		// The default pattern accepts uids such as "id42". It rejects "id" and "ID42", because
		// matches() must cover the whole string.
		this(collectorId, collectorVersion, cronExpression, "id\\d+");
	}

	public TrialLicenseDataCollectorFactory(String collectorId, String collectorVersion, String cronExpression,
			String trialUidPattern)
	{
		super();
		this.collectorId = collectorId;
		this.collectorVersion = collectorVersion;
		this.cronExpression = cronExpression;
		this.trialUidPattern = Pattern.compile(trialUidPattern);
	}

	public void setHbDataCollectorService(HBDataCollectorService hbDataCollectorService)
	{
		this.hbDataCollectorService = hbDataCollectorService;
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
		// The uid is cleared first, so a blank, placeholder or invalid value also drops any uid
		// accepted earlier.
		this.trialUid = null;
		if (trialUid != null)
		{
			// The value is trimmed before it is checked, so " id7 " is stored as "id7".
			trialUid = trialUid.trim();
			// Empty values and unresolved property placeholders are ignored
			if (!trialUid.isEmpty() && !trialUid.startsWith("${"))
			{
				if (trialUidPattern.matcher(trialUid).matches())
				{
					this.trialUid = trialUid;
				}
				else
				{
					logger.error("Invalid trialUid " + trialUid);
				}
			}
		}
	}

	public void setHbJobScheduler(HeartBeatJobScheduler hbJobScheduler)
	{
		this.hbJobScheduler = hbJobScheduler;
	}

	public String getTrialUid()
	{
		return trialUid;
	}

	public TrialLicenseDataCollector create()
	{
		TrialLicenseDataCollector trialLicenseDataCollector = null;
		// With no accepted uid, nothing is built or registered and null is returned, so callers
		// must handle null.
		if (trialUid != null)
		{
			trialLicenseDataCollector = new TrialLicenseDataCollector(collectorId, collectorVersion, cronExpression,
					hbJobScheduler);
			trialLicenseDataCollector.setTrialUid(trialUid);
			trialLicenseDataCollector.setHbDataCollectorService(hbDataCollectorService);
			trialLicenseDataCollector.setCurrentRepoDescriptorDAO(currentRepoDescriptorDAO);
			trialLicenseDataCollector.setDescriptorService(descriptorService);
			// register() runs only after every setter, so the collector is fully wired when it is
			// scheduled.
			trialLicenseDataCollector.register();
		}
		return trialLicenseDataCollector;
	}
}
