/* Stand-in of the host (Alfresco) type org.alfresco.repo.content.metadata.AsynchronousExtractor: gives the target extension of a transform, which is the source extension for metadata extract and embed requests. */
package org.alfresco.repo.content.metadata;

public class AsynchronousExtractor
{
    private static final String METADATA_MIMETYPE_PREFIX = "alfresco-metadata-";

    public static String getExtension(String targetMimetype, String sourceExtension, String targetExtension)
    {
        return targetMimetype != null && targetMimetype.startsWith(METADATA_MIMETYPE_PREFIX)
                ? sourceExtension
                : targetExtension;
    }
}
