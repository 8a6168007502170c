/* Stand-in of the host (Alfresco) JavaScript processor: runs a script in a transaction, in a Rhino scope that holds the registered script root objects under their names. */
package org.alfresco.repo.jscript;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.processor.BaseProcessorExtension;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoScriptProcessor
{
    private final Map<String, BaseProcessorExtension> extensions = new ConcurrentHashMap<>();
    private RetryingTransactionHelper retryingTransactionHelper;

    public void setRetryingTransactionHelper(RetryingTransactionHelper retryingTransactionHelper)
    {
        this.retryingTransactionHelper = retryingTransactionHelper;
    }

    public void registerProcessorExtension(BaseProcessorExtension extension)
    {
        extensions.put(extension.getExtensionName(), extension);
    }

    /**
     * @return the script's value, as a Java object
     */
    public Object executeString(String source)
    {
        // Takes only the script source, unlike the host's processor, whose executeString also
        // takes a model map whose objects it puts in the scope.
        return retryingTransactionHelper.doInTransaction(() ->
        {
            Context cx = Context.enter();
            try
            {
                Scriptable scope = cx.initStandardObjects();
                extensions.forEach((name, extension) ->
                {
                    if (extension instanceof Scopeable)
                    {
                        ((Scopeable) extension).setScope(scope);
                    }
                    ScriptableObject.putProperty(scope, name, Context.javaToJS(extension, scope));
                });
                return Context.jsToJava(cx.evaluateString(scope, source, "script", 1, null), Object.class);
            }
            finally
            {
                Context.exit();
            }
        }, false);
    }
}
