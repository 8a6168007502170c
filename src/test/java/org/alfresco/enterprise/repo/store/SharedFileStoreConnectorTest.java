/*
 * Runs the shared file store connector bean against the live store and the repository's node and
 * content services. It uploads a node's content and reads it back by the returned file reference,
 * expecting the same bytes. It also checks the errors for a missing node, a node without content,
 * and an unknown file reference. The node a test creates is kept in a field and deleted after that
 * test.
 */
package org.alfresco.enterprise.repo.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The shared file store client against the host's shared file store, with nodes of the host's node and content services.
 */
class SharedFileStoreConnectorTest
{
    private final SharedFileStoreConnector connector = RepositoryContext.bean("sharedFileStoreConnector", SharedFileStoreConnector.class);
    private final NodeService nodeService = RepositoryContext.bean("nodeService", NodeService.class);
    /**
     * The node created by the current test, or null if it made none; JUnit uses a new instance per
     * test, so it starts null each time.
     */
    private NodeRef node;

    @AfterEach
    void deleteNode()
    {
        if (node != null)
        {
            nodeService.deleteNode(node);
        }
    }

    private NodeRef createNode()
    {
        node = nodeService.createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_CONTENT,
                Map.of(ContentModel.PROP_NAME, "sfs-" + UUID.randomUUID())).getChildRef();
        return node;
    }

    @Test
    void uploadsNodeContentAndReadsItBack()
    {
        // 70000 bytes from a Random seeded with 8, so every run uploads the same data; the content
        // is stored as application/octet-stream with no encoding.
        byte[] content = new byte[70000];
        new Random(8).nextBytes(content);
        RepositoryContext.bean("contentService", ContentService.class).putContent(createNode(), ContentModel.PROP_CONTENT,
                new ByteArrayInputStream(content), "application/octet-stream", null);

        String fileRef = connector.uploadFile(node);

        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand back what it reads.
        byte[][] read = new byte[1][];
        connector.readFile(fileRef, in ->
        {
            try
            {
                read[0] = in.readAllBytes();
            }
            catch (IOException e)
            {
                // readAllBytes throws the checked IOException, which the consumer lambda cannot
                // throw, so it is wrapped as unchecked.
                throw new UncheckedIOException(e);
            }
        });
        assertArrayEquals(content, read[0]);
    }

    @Test
    void missingNodeOrNoContentFails()
    {
        NodeRef missing = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, UUID.randomUUID().toString());
        // A random UUID ref names a node that was never created and is expected to fail with "does
        // not exist". A created node that was never given content is expected to fail with "has no
        // content".
        assertTrue(assertThrows(IllegalArgumentException.class, () -> connector.uploadFile(missing)).getMessage().contains("does not exist"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> connector.uploadFile(createNode())).getMessage().contains("has no content"));
    }

    @Test
    void unknownFileRefFailsWithServerSummary()
    {
        AlfrescoRuntimeException e = assertThrows(AlfrescoRuntimeException.class, () -> connector.readFile("no-such-ref", in -> {}));
        // The error for an unknown reference is expected to carry the server's 404 status and
        // message; the full message is also passed as the assertion message so a failure shows it.
        assertTrue(e.getMessage().contains("404 status No file at "), e.getMessage());
    }
}
