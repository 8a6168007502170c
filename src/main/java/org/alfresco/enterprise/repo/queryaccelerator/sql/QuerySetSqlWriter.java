package org.alfresco.enterprise.repo.queryaccelerator.sql;

import java.io.File;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;

/**
 * Interface for writing querySet tables and indexes to file
 */
public interface QuerySetSqlWriter
{
    /**
     * Writes table and index definitions to file for the given table details bean
     */
    QuerySetInfo write(File file, QuerySetDetails tableDetails);
}
