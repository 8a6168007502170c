package org.alfresco.enterprise.repo.queryaccelerator.data;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * This service is responsible for processing the synchronization of Alfresco nodes with RQA tables.
 */
public interface RqaDataService
{
    /**
     * Service method to capture the creation of a new node on Alfresco.
     * <br>
     * <strong>Note:</strong> the RQA table data will be persisted synchronously.
     *
     * @param nodeRef the Alfresco {@link NodeRef}
     */
    void processCreateNode(NodeRef nodeRef);

    /**
     * Service method to capture the change of a given node on Alfresco.<br>
     * <strong>Note:</strong> the RQA table data will be persisted synchronously.
     *
     * @param nodeRef the Alfresco {@link NodeRef}
     */
    void processUpdateNode(NodeRef nodeRef);

    /**
     * Service method to capture the deletion of a given node on Alfresco.<br>
     * <strong>Note:</strong> the RQA table data will be persisted synchronously.
     *
     * @param nodeRef the Alfresco {@link NodeRef}
     */
    void processDeleteNode(NodeRef nodeRef);

}
