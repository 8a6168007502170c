package org.alfresco.enterprise.repo.management;

/**
 * Activiti Workflow MBean
 */
public interface WorkflowMBean
{
    /**
     * Return whether the Activiti engine is enabled
     */
    public boolean isActivitiEngineEnabled();

    /**
     * Together with isActivitiEngineEnabled, this makes ActivitiEngineEnabled a writable JMX
     * attribute. Definition visibility is a separate attribute, set only through
     * setActivitiWorkflowDefinitionsVisible.
     */
    public void setActivitiEngineEnabled(boolean isEngineEnabled);

    /**
     * Return whether Activiti Workflow Definitions will be visible in the workflow dropdown.
     *
     * @return boolean
     */
    public boolean isActivitiWorkflowDefinitionsVisible();

    /**
     * Set whether Activiti Workflow Definitions should be visible in the workflow dropdown. If not visible, they may still be started by sending the request with the definition key.
     *
     * @param isVisible
     */
    public void setActivitiWorkflowDefinitionsVisible(boolean isVisible);

    /**
     * Returns the number of Activiti workflow definitions deployed to the Activiti engine.
     *
     * @return int
     */
    public int getNumberOfActivitiWorkflowDefinitionsDeployed();

    /**
     * Returns the number of Activiti workflow instances.
     *
     * @return int
     */
    public int getNumberOfActivitiWorkflowInstances();

    /**
     * Returns the number of Activiti task instances.
     *
     * @return int
     */
    public int getNumberOfActivitiTaskInstances();
}
