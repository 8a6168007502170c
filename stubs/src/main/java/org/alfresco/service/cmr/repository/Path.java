/* Stand-in of the host (Alfresco) type Path: the path of a node from the root. */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public class Path implements Serializable
{
    private static final long serialVersionUID = 1L;
}
