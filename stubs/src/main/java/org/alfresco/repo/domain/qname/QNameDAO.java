/* Stand-in of the host (Alfresco) type QNameDAO: the ids of qnames in the alf_qname table. */
package org.alfresco.repo.domain.qname;

import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public interface QNameDAO
{
    /**
     * @return the id and qname of the id, or null when unknown
     */
    Pair<Long, QName> getQName(Long id);

    /**
     * @return the id and qname, or null when the qname has no id yet
     */
    Pair<Long, QName> getQName(QName qname);

    /**
     * @return the id and qname, the qname stored first when it has no id yet
     */
    Pair<Long, QName> getOrCreateQName(QName qname);
}
