/* Stand-in of the host (Alfresco) type org.alfresco.transform.messages.TransformRequestValidator: checks that a TransformRequest has every mandatory value before it is sent. */
package org.alfresco.transform.messages;

import org.alfresco.transform.client.model.TransformRequest;
import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class TransformRequestValidator implements Validator
{
    @Override
    public boolean supports(Class<?> aClass)
    {
        return TransformRequest.class.isAssignableFrom(aClass);
    }

    @Override
    public void validate(Object o, Errors errors)
    {
        TransformRequest request = (TransformRequest) o;
        rejectBlank(errors, "requestId", request.getRequestId());
        rejectBlank(errors, "sourceMediaType", request.getSourceMediaType());
        if (request.getSourceSize() == null || request.getSourceSize() <= 0)
        {
            errors.rejectValue("sourceSize", "invalid", "sourceSize must be positive");
        }
        rejectBlank(errors, "targetMediaType", request.getTargetMediaType());
        rejectBlank(errors, "targetExtension", request.getTargetExtension());
        rejectBlank(errors, "clientData", request.getClientData());
        if (request.getSchema() < 0)
        {
            errors.rejectValue("schema", "invalid", "schema must not be negative");
        }
    }

    private void rejectBlank(Errors errors, String field, String value)
    {
        if (StringUtils.isBlank(value))
        {
            errors.rejectValue(field, "missing", field + " cannot be null or empty");
        }
    }
}
