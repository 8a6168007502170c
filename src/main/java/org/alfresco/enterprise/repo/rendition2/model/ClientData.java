package org.alfresco.enterprise.repo.rendition2.model;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * The client data of a rendition request: the values the repository needs to handle the transform reply, sent as
 * one string in the {@code TransformRequest} and returned unchanged in the reply.
 */
public class ClientData
{
    /** Separator the transform service uses between client data fields. */
    public static final String SEPARATOR = "\u23D0";

    private static final String CLIENT_TYPE = "Repo";

    private final String acsVersion;
    private final NodeRef sourceNodeRef;
    private final String renditionName;
    private final int sourceContentHashCode;
    private final String user;
    private final long requested;
    private final int seq;
    private final String sourceExtension;
    private final String targetExtension;
    private final boolean transformerDebugEnabled;

    public ClientData(String acsVersion, NodeRef sourceNodeRef, String renditionName, int sourceContentHashCode,
            String user, long requested, int seq, String sourceExtension, String targetExtension,
            boolean transformerDebugEnabled)
    {
        this.acsVersion = acsVersion;
        this.sourceNodeRef = sourceNodeRef;
        this.renditionName = renditionName;
        this.sourceContentHashCode = sourceContentHashCode;
        this.user = user;
        this.requested = requested;
        this.seq = seq;
        this.sourceExtension = sourceExtension;
        this.targetExtension = targetExtension;
        this.transformerDebugEnabled = transformerDebugEnabled;
    }

    /**
     * @return the client data string: the values joined with {@link #SEPARATOR}.
     */
    @Override
    public String toString()
    {
        return String.join(SEPARATOR,
                CLIENT_TYPE,
                String.valueOf(acsVersion),
                String.valueOf(sourceNodeRef),
                String.valueOf(renditionName),
                String.valueOf(sourceContentHashCode),
                String.valueOf(user),
                String.valueOf(requested),
                String.valueOf(seq),
                String.valueOf(sourceExtension),
                String.valueOf(targetExtension),
                transformerDebugEnabled ? String.valueOf(seq) : "");
    }
}
