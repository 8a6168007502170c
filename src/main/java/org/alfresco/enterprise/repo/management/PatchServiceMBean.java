package org.alfresco.enterprise.repo.management;

import javax.management.openmbean.CompositeData;

/**
 * Repository/system integrity
 * 
 */
public interface PatchServiceMBean
{
    /**
     * @return           An array of {@link CompositeData composite} objects containing all patches applied to the
     *                   server.  These do not include optional/registered patches.
     *                   <p>
     *                   getAppliedPatches()[n]:javax.management.openmbean.CompositeData
     *                   <ul>
     *                   <li><b>id</b>: ID of the applied patch</li>
     *                   <li><b>description</b>: Description of the existing patch as found in the repository</li>
     *                   <li><b>fixesFromSchema</b>: Schema number where the change begins</li>
     *                   <li><b>fixesToSchema</b>: Schema number where the change ends</li>
     *                   <li><b>targetSchema</b>: Schema number of the system where the patch was installed</li>
     *                   <li><b>appliedOnDate</b>: The data of installation</li>
     *                   <li><b>appliedToServer</b>: The server on which the patch was applied</li>
     *                   <li><b>wasExecuted</b>: Indicates if the patch was successfully executed or just recorded</li>
     *                   <li><b>reportDescription</b>: A human-readable report on the applied patch</li>
     *                   <li><b>successDescription</b>: A human-readable report on the success of the applied patch</li>
     *                   </ul>
     *                   </p>
     */
    CompositeData[] getAppliedPatches();
}
