/* Stand-in of the host (Alfresco) type ScriptExecutor: runs a SQL script against the repository database. */
package org.alfresco.repo.domain.schema.script;

/**
 * Runs SQL scripts.
 */
public interface ScriptExecutor
{
    /**
     * Runs the SQL script at the given location.
     *
     * @param scriptUrl a "file:" or "classpath:" location
     * @throws Exception if the script cannot be read or a statement fails
     */
    void executeScriptUrl(String scriptUrl) throws Exception;
}
