package org.alfresco.enterprise.repo.management;

/**
 * Overview of the repository and theremote configuration
 * 
 *
 */
public interface RepositoryDescriptorMBean
{
    /**
     * @return unique ID of the repository.  Cannot be <code>null</code>
     */
    String getId();

    /**
     * @return name of the repository (<equation>${repository.name}</equation>)
     */
    String getName();
    
    /**
     * @return the major version number
     */
    String getVersionMajor();

    /**
     * @return the minor version number
     */
    String getVersionMinor();

    /**
     * @return the revision number
     */
    String getVersionRevision();

    /**
     * @return the release label - typically MAJOR.MINOR.REVISION
     */
    String getVersionLabel();

    /**
     * @return the build number 
     */
    String getVersionBuild();

    /**
     * @return the major.minor.revision.build version number
     */
    String getVersionNumber();

    /**
     * @return human-readable identifier of the version
     */
    String getVersion();

    /**
     * @return user-readable edition of this Alfresco repository
     */
    String getEdition();

    /**
     * @return indetifier of the current schema
     */
    int getSchema();
}
