package org.alfresco.enterprise.license;

import org.springframework.context.ApplicationEvent;

/**
 * Published once a valid licence has been loaded.
 */
public class ValidLicenseEvent extends ApplicationEvent
{
    private static final long serialVersionUID = 1L;

    public ValidLicenseEvent(Object source)
    {
        super(source);
    }
}
