/*
 * Lifecycle states the registry stores and matches for each query set version.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

public enum QuerySetStatus {
    NEW,
    INPROGRESS,
    LIVE,
    OBSOLETE,
    RETIRED
}
