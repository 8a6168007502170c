package org.alfresco.enterprise.repo.queryaccelerator;

import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;

/**
 * Functional Validation of each Query Set configuration file.
 */
public interface QuerySetConfigValidator
{

    /**
     * @param querySetDetails
     */

    void validate(QuerySetDetails querySetDetails);

}
