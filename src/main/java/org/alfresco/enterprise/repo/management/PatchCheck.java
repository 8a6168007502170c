/*
 * Exposes, through PatchCheckMBean, the patch ID and applied flag held by an injected
 * OptionalPatchApplicationCheckBootstrapBean. Both getters only delegate to it, so the setter must
 * be called first or they throw NullPointerException.
 */
package org.alfresco.enterprise.repo.management;

import org.alfresco.repo.admin.patch.OptionalPatchApplicationCheckBootstrapBean;

/**
 * Implementation for $(rootName}\:type=PatchCheck
 *
 */
public class PatchCheck implements PatchCheckMBean
{
    private OptionalPatchApplicationCheckBootstrapBean optionalPatchApplicationCheckBootstrapBean;

    /**
     * @param optionalPatchApplicationCheckBootstrapBean injected
     */
    public void setOptionalPatchApplicationCheckBootstrapBean(
            OptionalPatchApplicationCheckBootstrapBean optionalPatchApplicationCheckBootstrapBean)
    {
        this.optionalPatchApplicationCheckBootstrapBean = optionalPatchApplicationCheckBootstrapBean;
    }

    @Override
    public String getPatchId()
    {
        return optionalPatchApplicationCheckBootstrapBean.getPatchId();
    }

    @Override
    public boolean getApplied()
    {
        // Reports what the bootstrap bean recorded; no check runs here.
        return optionalPatchApplicationCheckBootstrapBean.getPatchApplied();
    }
}
