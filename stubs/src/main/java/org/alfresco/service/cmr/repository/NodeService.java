/* Stand-in of the host (Alfresco) type NodeService: the repository's nodes, their parents, types, aspects and properties. */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.namespace.QName;

public interface NodeService
{
    boolean exists(NodeRef nodeRef);

    /**
     * Creates a node of the given type in the store, with its properties, and fires onCreateNode.
     */
    ChildAssociationRef createNode(StoreRef storeRef, QName typeQName, Map<QName, Serializable> properties);

    /**
     * @return the store's root node, made when missing
     */
    NodeRef getRootNode(StoreRef storeRef);

    /**
     * Creates a node of the given type as a child of the parent, named by its cm:name, and fires onCreateNode.
     */
    ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName,
            Map<QName, Serializable> properties);

    /**
     * @return the child of the association type with the name, or null
     */
    NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName);

    QName getType(NodeRef nodeRef);

    Set<QName> getAspects(NodeRef nodeRef);

    /**
     * Adds the aspect with its properties, and fires onUpdateNode.
     */
    void addAspect(NodeRef nodeRef, QName aspectQName, Map<QName, Serializable> properties);

    /**
     * Removes the aspect, and fires onRemoveAspect.
     */
    void removeAspect(NodeRef nodeRef, QName aspectQName);

    /**
     * @return the node's properties, with its system reference properties
     */
    Map<QName, Serializable> getProperties(NodeRef nodeRef);

    Serializable getProperty(NodeRef nodeRef, QName qname);

    /**
     * Sets (adds or replaces) the properties, and fires onUpdateNode.
     */
    void addProperties(NodeRef nodeRef, Map<QName, Serializable> properties);

    void setProperty(NodeRef nodeRef, QName qname, Serializable value);

    /**
     * Fires beforeDeleteNode, then marks the node deleted (type sys:deleted, no properties, aspects or child associations).
     */
    void deleteNode(NodeRef nodeRef);
}
