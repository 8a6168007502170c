/* Stand-in of the host (Alfresco) type MySQLClusterNDBDialect: the MySQL Cluster (NDB) dialect, with the InnoDB type names. */
package org.alfresco.repo.domain.dialect;

/**
 * The MySQL Cluster (NDB) dialect; it uses the MySQL InnoDB type names.
 */
public class MySQLClusterNDBDialect extends MySQLInnoDBDialect
{
}
