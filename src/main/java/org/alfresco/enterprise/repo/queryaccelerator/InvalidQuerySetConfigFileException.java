package org.alfresco.enterprise.repo.queryaccelerator;

import org.alfresco.error.AlfrescoRuntimeException;
import org.apache.commons.logging.Log;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Signals that the accelerator config file has invalid data.
 */
public class InvalidQuerySetConfigFileException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 8832595532087113535L;

    /**
     * Constructs an exception with a message resource id and a list of arguments
     *
     * @param log       the log the localized message is written to, may be <code>null</code>
     * @param msgId     the message id
     * @param msgParams an object array that is used to replace the format elements in the message
     */
    public InvalidQuerySetConfigFileException(final Log log, final String msgId, final Object... msgParams)
    {
        super(msgId, msgParams);
        // The resolved message is logged when the exception is built, so throwing sites do not log
        // it themselves. A null log skips this.
        if (log != null && log.isErrorEnabled())
        {
            String message = getLocalizedMessage();
            log.error(message);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalizedMessage()
    {
        String msgId = getMsgId();
        Object[] msgParams = getMsgParams();
       // Overridden so that both the log entry and callers get the resolved text with the
       // parameters filled in.
       return I18NUtil.getMessage(msgId, msgParams);
    }
}
