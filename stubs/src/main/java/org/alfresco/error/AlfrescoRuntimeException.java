/* Stand-in of the host (Alfresco) type AlfrescoRuntimeException: an unchecked exception whose message id is resolved through I18NUtil, falling back to the id text itself. */
package org.alfresco.error;

import java.text.MessageFormat;

import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Unchecked exception carrying a message id (a resource key or plain text) and optional parameters.
 */
public class AlfrescoRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String msgId;
    private final Object[] msgParams;

    /**
     * @param msgId a message key or plain message text
     */
    public AlfrescoRuntimeException(String msgId)
    {
        this(msgId, null, null);
    }

    /**
     * @param msgId a message key or plain message text
     * @param cause the cause
     */
    public AlfrescoRuntimeException(String msgId, Throwable cause)
    {
        this(msgId, null, cause);
    }

    /**
     * @param msgId     a message key or plain message text
     * @param msgParams the parameters of the message
     */
    public AlfrescoRuntimeException(String msgId, Object[] msgParams)
    {
        this(msgId, msgParams, null);
    }

    /**
     * @param msgId     a message key or plain message text
     * @param msgParams the parameters of the message
     * @param cause     the cause
     */
    public AlfrescoRuntimeException(String msgId, Object[] msgParams, Throwable cause)
    {
        super(msgId, cause);
        this.msgId = msgId;
        this.msgParams = msgParams;
    }

    /**
     * @return the message id given at construction
     */
    public String getMsgId()
    {
        return msgId;
    }

    /**
     * @return the message parameters, possibly null
     */
    public Object[] getMsgParams()
    {
        return msgParams;
    }

    /**
     * @return the resolved message: the resource text for the id, or the id text itself
     */
    @Override
    public String getMessage()
    {
        return resolveMessage();
    }

    /**
     * @return the resolved message, as {@link #getMessage()}
     */
    @Override
    public String getLocalizedMessage()
    {
        return resolveMessage();
    }

    private String resolveMessage()
    {
        if (msgId == null)
        {
            return null;
        }
        Object[] params = msgParams == null ? new Object[0] : msgParams;
        String message = I18NUtil.getMessage(msgId, params);
        if (message != null)
        {
            return message;
        }
        if (params.length == 0)
        {
            return msgId;
        }
        try
        {
            return MessageFormat.format(msgId, params);
        }
        catch (IllegalArgumentException e)
        {
            return msgId;
        }
    }
}
