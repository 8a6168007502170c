/*
 * Connects repository node events to RqaDataService. At bootstrap, and only if enabled, it binds
 * four class behaviours through the policy component. Each callback then passes the affected node
 * reference to the service's create, update or delete processing, which keeps the query tables in
 * step with the node. Call order is setters, then afterPropertiesSet, then onBootstrap, which is
 * where binding happens.
 */
package org.alfresco.enterprise.repo.queryaccelerator.data;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.extensions.surf.util.AbstractLifecycleBean;

/**
 * This class intercepts ACM flows for every node creation, update and deletion and processes it
 * against the supported RQA tables.
 */
public class RqaDataProcessor extends AbstractLifecycleBean
        implements InitializingBean,
                    NodeServicePolicies.OnCreateNodePolicy,
                    NodeServicePolicies.OnUpdateNodePolicy,
                    NodeServicePolicies.BeforeDeleteNodePolicy,
                    NodeServicePolicies.OnRemoveAspectPolicy
{
    private PolicyComponent policyComponent;
    private RqaDataService rqaDataService;

    /**
     * Defaults to false, so unless configuration sets it to true, bootstrap binds nothing.
     */
    private boolean enabled;

    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet()
    {
        // Fails startup if no policy component was injected, since bindBehaviours uses it at
        // bootstrap.
        PropertyCheck.mandatory(this, "policyComponent", policyComponent);
    }

    /**
     * Injectable Spring bean.
     *
     * @param policyComponent
     */
    public void setPolicyComponent(PolicyComponent policyComponent)
    {
        this.policyComponent = policyComponent;
    }

    /**
     * Injectable Spring bean.
     *
     * @param rqaDataService
     */
    public void setRqaDataService(RqaDataService rqaDataService)
    {
        this.rqaDataService = rqaDataService;
    }

    /**
     * Injectable configuration property.
     *
     * @param enabled the enabled
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Binding of Alfresco behaviours.
     */
    private void bindBehaviours()
    {
        // JavaBehaviour finds the callback by this method-name string. Renaming any of the four
        // callback methods without changing its string here breaks that binding.
        this.policyComponent.bindClassBehaviour(
                NodeServicePolicies.OnCreateNodePolicy.QNAME,
                this,
                new JavaBehaviour(this, "onCreateNode"));

        this.policyComponent.bindClassBehaviour(
                NodeServicePolicies.OnUpdateNodePolicy.QNAME,
                this,
                new JavaBehaviour(this, "onUpdateNode"));

        this.policyComponent.bindClassBehaviour(
                NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                this,
                new JavaBehaviour(this, "beforeDeleteNode"));

        this.policyComponent.bindClassBehaviour(
                NodeServicePolicies.OnRemoveAspectPolicy.QNAME,
                this,
                new JavaBehaviour(this, "onRemoveAspect"));
    }

    /**
     * Policy binding.
     * 
     * @see org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy#onCreateNode(org.alfresco.service.cmr.repository.ChildAssociationRef)
     */
    @Override
    public void onCreateNode(ChildAssociationRef childAssociationRef)
    {
        // The node just created is the child end of the new association, so that is what gets
        // processed.
        rqaDataService.processCreateNode(childAssociationRef.getChildRef());
    }

    /**
     * Policy binding.
     * 
     * @see org.alfresco.repo.node.NodeServicePolicies.OnUpdateNodePolicy#onUpdateNode(org.alfresco.service.cmr.repository.NodeRef)
     */
    @Override
    public void onUpdateNode(NodeRef nodeRef)
    {
        rqaDataService.processUpdateNode(nodeRef);
    }

    /**
     * Policy binding.
     * 
     * @see org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy#beforeDeleteNode(org.alfresco.service.cmr.repository.NodeRef)
     */
    @Override
    public void beforeDeleteNode(NodeRef nodeRef)
    {
        // Runs before the node is gone, so the service can still read the node's database id
        // property. It needs that id to find, delete or mark the row.
        rqaDataService.processDeleteNode(nodeRef);
    }

    /**
     * Policy binding to support tracking of removeAspect operation.
     */
    @Override
    public void onRemoveAspect(NodeRef nodeRef, QName aspectTypeQName)
    {
        // The aspect name is not passed on. A full update recomputes every aspect flag from the
        // node's remaining aspects. If the node no longer matches a query set, its row is deleted
        // from that table.
        rqaDataService.processUpdateNode(nodeRef);
    }

    /**
     * @see org.springframework.extensions.surf.util.AbstractLifecycleBean#onBootstrap(org.springframework.context.ApplicationEvent)
     */
    @Override
    protected void onBootstrap(ApplicationEvent event)
    {
        // The flag is read only here. Changing it after bootstrap neither binds nor unbinds the
        // behaviours.
        if (enabled)
        {
            bindBehaviours();
        }
    }

    /**
     * @see org.springframework.extensions.surf.util.AbstractLifecycleBean#onShutdown(org.springframework.context.ApplicationEvent)
     */
    @Override
    protected void onShutdown(ApplicationEvent event)
    {
        // Intentionally do nothing
    }
}
