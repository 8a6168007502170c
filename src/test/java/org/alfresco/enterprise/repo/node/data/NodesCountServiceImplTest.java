/*
 * Creates four content nodes in a new workspace store with a random name, so no other nodes fall
 * in the count. Nodes with isIndexed unset or true are counted; the one with false and the deleted
 * one are not, which gives 2.
 */
package org.alfresco.enterprise.repo.node.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.UUID;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.junit.jupiter.api.Test;

/**
 * The indexable nodes count of a store of its own, with nodes of the host's node service.
 */
class NodesCountServiceImplTest
{
    @Test
    void countsAllNodesLessNotIndexedAndDeleted()
    {
        NodeService nodeService = RepositoryContext.bean("nodeService", NodeService.class);
        StoreRef store = new StoreRef("workspace", "count-" + UUID.randomUUID());
        nodeService.createNode(store, ContentModel.TYPE_CONTENT, Map.of());
        nodeService.createNode(store, ContentModel.TYPE_CONTENT, Map.of(ContentModel.PROP_IS_INDEXED, true));
        nodeService.createNode(store, ContentModel.TYPE_CONTENT, Map.of(ContentModel.PROP_IS_INDEXED, false));
        // Created and deleted at once, so it is in the store only as a deleted node.
        nodeService.deleteNode(nodeService.createNode(store, ContentModel.TYPE_CONTENT, Map.of()).getChildRef());

        assertEquals(2L, RepositoryContext.bean("nodesCountService", NodesCountService.class).getIndexableNodeCount(store));
    }
}
