/* Stand-in of the host (Alfresco) type org.alfresco.service.license.LicenseDescriptor: the licence details read by the licence heartbeat collectors. */
package org.alfresco.service.license;

import java.security.Principal;
import java.util.Date;
import java.util.Map;

public interface LicenseDescriptor
{
    Date getIssued();

    Date getValidUntil();

    Integer getDays();

    Integer getRemainingDays();

    Long getMaxDocs();

    Long getMaxUsers();

    String getLicenseMode();

    boolean isClusterEnabled();

    boolean isCryptodocEnabled();

    Date getTransformationServerExpiryDate();

    String getSubject();

    Principal getIssuer();

    Map<String, Object> getExtras();
}
