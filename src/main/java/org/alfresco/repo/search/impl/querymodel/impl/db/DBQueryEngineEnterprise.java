/*
 * Chooses between the standard dynamic query template and a faster one over a denormalised
 * query-set table. pickQueryTemplate asks getQuerySet for a table and stores it, together with the
 * ACL DAO, on the DBQueryEnterprise, which then rewrites its predicate parts. Acceleration is
 * refused when the query targets a store other than workspace SpacesStore, negates an aspect, or
 * has no operand left after auditable and owner predicates are removed. Otherwise the first live
 * query set holding a column or aspect for every remaining operand is used. Permission checks go
 * through an assessor that can compare a node's stored owner id with the reader's authority id.
 */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.repo.domain.permissions.Authority;
import org.alfresco.repo.search.impl.querymodel.QueryModelFactory;
import org.alfresco.repo.search.impl.querymodel.QueryOptions;
import org.alfresco.repo.search.impl.querymodel.impl.DBQueryEnterprise;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public class DBQueryEngineEnterprise extends DBQueryEngine
{
    /**
     * Statement id used when a query set is chosen.
     */
    static final String SELECT_BY_DYNAMIC_QUERY_FAST = "alfresco.enterprise.metadata.query.select_byDynamicQueryFast";
    private QuerySetConfigService querySetService;

    @Override
    protected String pickQueryTemplate(QueryOptions options, DBQuery dbQuery)
    {
        String sqlTemplate;
        if(logger.isDebugEnabled())
        {
            logDebugPredicates(dbQuery, options);
        }
        // The cast relies on the query having been built by DBQueryModelFactoryEnterprise.
        // getQuerySet reads the predicate parts before the query set is stored, so on a new query
        // it sees their original fields and QNames.
        DBQueryEnterprise dbQueryEnt = (DBQueryEnterprise) dbQuery;
        QuerySetInfo querySet = getQuerySet(dbQueryEnt, options);
        // Stored even when null, so the query only rewrites its parts when a set was found.
        dbQueryEnt.setQuerySet(querySet);
        dbQueryEnt.setAclCrudDAO(aclCrudDAO);
        if (querySet != null)
        {
            logger.debug("- using denormalised table for the query");
            sqlTemplate = SELECT_BY_DYNAMIC_QUERY_FAST;
        }
        else
        {
            logger.debug("- using standard table for the query");
            sqlTemplate = "alfresco.metadata.query.select_byDynamicQuery";
        }
        return sqlTemplate;
    }

    @Override
    protected NodePermissionAssessor createAssessor(Authority authority)
    {
        // Supplies the assessor that can answer owner checks from an owner id stored on the node
        // entity.
        return new NodePermissionAssessorEnterprise(nodeService, permissionService, authority, nodesCache);
    }

    /**
     * The three cheap rejections run before any query set is examined. Their order only affects
     * which debug message is logged.
     */
    private QuerySetInfo getQuerySet(DBQueryEnterprise dbQuery, QueryOptions options)
    {
        if(isQueryForNonSpacesStore(options))
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("- queries on store '" + getStore(options) + "' cannot be accelerated.");
            }
            return null;
        }
        if(hasNegationOnAspects(dbQuery))
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("- detected at least a negation on aspects: the query cannot be accelerated.");
            }
            return null;
        }
        if(hasNoPredicates(dbQuery))
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("- no actionable predicates present: the query cannot be accelerated.");
            }
            return null;
        }
        Set<QuerySetInfo> allQuerySets = querySetService.getQuerySets();
        if(logger.isDebugEnabled())
        {
            logger.debug("- examining " + allQuerySets.size() + " queryset(s)...");
        }

        QuerySetInfo result = null;

        for (QuerySetInfo querySet : allQuerySets)
        {
            // Sets that are not live are skipped without being logged.
            if (!querySet.isLive())
            {
                continue;
            }

            // A fresh copy is taken for each query set. QNames written onto aspect parts while
            // testing a rejected set therefore do not carry over to the next set.
            List<DBQueryBuilderPredicatePartCommand> predicateParts = dbQuery.getPredicateParts();
            List<DBQueryBuilderPredicatePartCommand> predicatePartOperands = getPredicatePartsForQuerySetCompatibilityDetection(predicateParts);
            DBQueryBuilderPredicatePartCommand missingPart = null;
            // The first operand without a column or aspect in this set rejects it. Example: with a
            // set covering only cm:name, a query on cm:name and cm:title is rejected at cm:title.
            for (DBQueryBuilderPredicatePartCommand predicatePart : predicatePartOperands)
            {
                QName qName = computeQName(predicatePart, querySet);
                // For the query, check if all the columns are included in the denormalisation table
                if (qName == null || querySet.getColumnName(qName) == null)
                {
                    missingPart = predicatePart;
                    break;
                }
            }
            if (missingPart == null)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("  - queryset table " + querySet.getTableName() + " accepted for this query!");
                }

                // Later getPredicateParts calls copy from this list, so aspect QNames resolved
                // during the check are kept.
                dbQuery.setPredicatePartCommands(predicateParts);
                result = querySet;
                break;
            }
            else if(logger.isDebugEnabled())
            {
                QName qName = DBQueryBuilderPredicatePartCommandEnterprise.isAspectPredicate(missingPart) ? findAspectQName(missingPart) : missingPart.getQName();
                logger.debug("  - queryset table " + querySet.getTableName() + " excluded as qname not found: " + qName);
            }
        }

        return result;
    }

    private StoreRef getStore(QueryOptions options)
    {
        // Only the first store in the options is considered, so the options must name at least one
        // store.
        return options.getStores().get(0);
    }

    private boolean isQueryForNonSpacesStore(QueryOptions options)
    {
        StoreRef store = getStore(options);
        return !store.equals(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
    }

    /**
     * Operands are parts that have a QName or are aspect predicates. Auditable and owner
     * properties are removed, so they never block a query set that has no column for them.
     */
    private List<DBQueryBuilderPredicatePartCommand> getPredicatePartsForQuerySetCompatibilityDetection(
            List<DBQueryBuilderPredicatePartCommand> predicateParts)
    {
        List<DBQueryBuilderPredicatePartCommand> qsetCompatibilityDetectionOperands = new ArrayList<>();

        List<DBQueryBuilderPredicatePartCommand> allOperands = getPredicatePartsWithOperands(predicateParts);

        allOperands.stream()
            .filter(operand -> !DBQueryBuilderPredicatePartCommandEnterprise.isAuditablePredicate(dictionaryService, operand) &&
                                !DBQueryBuilderPredicatePartCommandEnterprise.isOwnableOwnerPredicate(operand))
            .forEach(operand -> qsetCompatibilityDetectionOperands.add(operand));

        return qsetCompatibilityDetectionOperands;
    }

    /**
     * For an aspect part, the QName is resolved from its value ids and kept only if the set lists
     * that aspect, in which case it is also written onto the part. Other parts use their own
     * QName; if it is null, the set is rejected.
     */
    private QName computeQName(DBQueryBuilderPredicatePartCommand predicatePart, QuerySetInfo querySet)
    {
        QName result;
        if (DBQueryBuilderPredicatePartCommandEnterprise.isAspectPredicate(predicatePart))
        {
            QName qName = findAspectQName(predicatePart);
            result = querySet.getAspects().contains(qName) ? qName : null;
            if (result != null)
            {
                predicatePart.setQName(result);
            }
        }
        else
        {
            result = predicatePart.getQName();
        }
        return result;
    }

    /**
     * Returns the prefixed QName of the first value id that resolves, or null if none does; values
     * must be Longs.
     */
    private QName findAspectQName(DBQueryBuilderPredicatePartCommand predicatePart)
    {
        for (Object value : predicatePart.getValues())
        {
            Long qNameId = (Long)value;
            QName qName = getQName(qNameId);
            if (qName != null)
            {
                return qName;
            }
        }
        return null;
    }
    
    /**
     * Debug only. Each aspect id that resolves and each part with a QName is logged, then a count
     * line is added if none were found.
     */
    private void logDebugPredicates(DBQuery dbQuery, QueryOptions options)
    {
        boolean found = false;
        logger.debug("- original query text: [" + options.getQuery() + "]");
        logger.debug("- predicates list:");
        List<DBQueryBuilderPredicatePartCommand> predicateParts = dbQuery.getPredicateParts();
        for (DBQueryBuilderPredicatePartCommand predicatePart : predicateParts)
        {
            if (DBQueryBuilderPredicatePartCommandEnterprise.isAspectPredicate(predicatePart))
            {
                for (Object value : predicatePart.getValues())
                {
                    Long qNameId = (Long)value;
                    QName qName = getQName(qNameId);
                    if (qName != null)
                    {
                        logger.debug("  - aspect: qname=" + qName);
                        found = true;
                    }
                }
            }
            else
            {
                QName qName = predicatePart.getQName();
                if (qName != null)
                {
                    logger.debug("  - column: qname=" + qName);
                    found = true;
                }
            }
        }
        if (!found && logger.isDebugEnabled())
        {
            logger.debug("  - no columns specified (" + predicateParts.size() + " predicate part(s) present)");
        }
    }

    /**
     * Checks every NOT part by looking at the parts that follow it. A NOT at index 0 is not
     * examined.
     */
    private boolean hasNegationOnAspects(DBQueryEnterprise dbQuery)
    {
        List<DBQueryBuilderPredicatePartCommand> predicateParts = dbQuery.getPredicateParts();
        List<Integer> negationIndexes = findNegationIndexes(predicateParts);
        for (int indexOfNegation : negationIndexes)
        {
            if(indexOfNegation > 0 &&
                    isNegationAppliedToAspect(predicateParts.subList(indexOfNegation + 1, predicateParts.size())))
            {
                return true;
            }
        }
        return false;
    }

    private List<Integer> findNegationIndexes(List<DBQueryBuilderPredicatePartCommand> predicateParts)
    {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < predicateParts.size(); i++)
        {
            if(DBQueryBuilderPredicatePartCommandEnterprise.isNegationPredicate(predicateParts.get(i)))
            {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * If the first operand after the NOT comes before any bracket, the result is whether that
     * operand is an aspect. Inside a bracket group, any aspect part returns true, and the scan
     * stops once the outermost group closes. Example: NOT ( type , ASPECT ) gives true; NOT type ,
     * ASPECT gives false because only the first operand is tested.
     */
    private boolean isNegationAppliedToAspect(List<DBQueryBuilderPredicatePartCommand> predicateParts)
    {
        List<DBQueryBuilderPredicatePartCommand> openBrackets = new ArrayList<>();
        for (DBQueryBuilderPredicatePartCommand currPred : predicateParts)
        {
            if(DBQueryBuilderPredicatePartCommandEnterprise.isOpenBracket(currPred))
            {
                openBrackets.add(currPred);
            }
            else if(DBQueryBuilderPredicatePartCommandEnterprise.isCloseBracket(currPred))
            {
                closeBracket(openBrackets);
                if(openBrackets.isEmpty())
                {
                    break;
                }
            }
            else
            {
                if(!openBrackets.isEmpty())
                {
                    if(DBQueryBuilderPredicatePartCommandEnterprise.isAspectPredicate(currPred))
                    {
                        return true;
                    }
                }
                else
                {
                    return DBQueryBuilderPredicatePartCommandEnterprise.isAspectPredicate(currPred);
                }
            }
        }
        return false;
    }

    /**
     * Ignores a close bracket that has no matching open one.
     */
    private void closeBracket(List<DBQueryBuilderPredicatePartCommand> openBrackets)
    {
        if (!openBrackets.isEmpty())
        {
            openBrackets.remove(openBrackets.size() - 1);
        }
    }

    private List<DBQueryBuilderPredicatePartCommand> getPredicatePartsWithOperands(
            List<DBQueryBuilderPredicatePartCommand> predicateParts)
    {
        List<DBQueryBuilderPredicatePartCommand> results = new ArrayList<DBQueryBuilderPredicatePartCommand>();
        for (DBQueryBuilderPredicatePartCommand predicatePart: predicateParts)
        {
            if(predicatePart.getQName() != null || DBQueryBuilderPredicatePartCommandEnterprise.isAspectPredicate(predicatePart))
            {
                results.add(predicatePart);
            }
        }
        return(results);
    }

    /**
     * Maps the id through the QName DAO and returns the prefixed form built with the namespace
     * service.
     */
    private QName getQName(Long qNameId)
    {
        QName qName = qnameDAO.getQName(qNameId).getSecond();
        return qName.getPrefixedQName(namespaceService);
    }
    
    /**
     * Uses the same operand filter as the per-set check, so a query with only owner or auditable
     * predicates is never accelerated.
     */
    private boolean hasNoPredicates(DBQueryEnterprise dbQuery)
    {
        List<DBQueryBuilderPredicatePartCommand> predicateParts = dbQuery.getPredicateParts();
        List<DBQueryBuilderPredicatePartCommand> predicateOperands = getPredicatePartsForQuerySetCompatibilityDetection(predicateParts);
        return predicateOperands.isEmpty();
    }

    public QuerySetConfigService getQuerySetService()
    {
        return querySetService;
    }

    public void setQuerySetService(QuerySetConfigService configService)
    {
        this.querySetService = configService;
    }

    public QueryModelFactory getQueryModelFactory()
    {
        // Returns a new factory on each call; queries built through it are DBQueryEnterprise
        // instances, which pickQueryTemplate casts to.
        return new DBQueryModelFactoryEnterprise();
    }
}
