package org.alfresco.enterprise.repo.management.script;

import org.alfresco.repo.jscript.Scopeable;
import org.mozilla.javascript.Scriptable;

/**
 * This JMX script root object allows you to list the available MBeans on the bean server.
 */
public interface JmxScript extends Scopeable
{
    /**
     * Queries for MBean classes with names matching the query pattern in input.
     * 
     * @param queryString query to find
     * @return an array of matches.
     */
    public ScriptMBean[] queryMBeans(String queryString);

    /**
     * Saves the the managed classes as JavaScript objects into the content repository. The convention for where to save
     * to is
     * <p>
     * data content space Company Home > Data Dictionary > Javascript Root Objects
     * </p>
     * with
     * <p>
     * file name jmx-{ObjectName(of.mbean.class.to.Manage)-minus-the-plus-(#)-separated-tag-values}.js
     * </p>
     * <p>
     * The object will be associated with a scope of "share" so that it will be available both to Alfresco Web client and
     * Alfresco Share, if enabled.
     * </p>
     * The save method is possible but I am not actually sure it is a good idea as you can easily screw up an object
     * model such that you cannot then delete it ;-)
     * 
     * @param mbean
     */
    public void save(ScriptMBean mbean);

    /**
     * This redeclares the Scopeable setter with Rhino's Scriptable type. It is the only member of
     * this interface that takes a Rhino type; queryMBeans and save deal only in ScriptMBean.
     */
    public void setScope(Scriptable scope);

}
