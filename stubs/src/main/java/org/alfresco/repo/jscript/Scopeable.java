/* Stand-in of the host (Alfresco) type Scopeable: an object that is given the JavaScript scope it lives in. */
package org.alfresco.repo.jscript;

import org.mozilla.javascript.Scriptable;

/**
 * Receives its JavaScript scope.
 */
public interface Scopeable
{
    /**
     * @param scope the scope
     */
    void setScope(Scriptable scope);
}
