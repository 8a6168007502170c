/*
 * Fetches three per-store node counts (all, deleted, not indexed) by running named MyBatis
 * statements through one shared SqlSessionTemplate, then unboxes each Long result to a primitive
 * long.
 */
package org.alfresco.enterprise.repo.node.dao;

import java.util.HashMap;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * DAO layer for identifying the indexable nodes count of a store.
 */
public class NodesCountDAOImpl implements NodesCountDAO
{
    /**
     * Each constant is the id of a mapped statement that selectOne looks up, so it must match the
     * id declared in the mapper XML.
     */
    private static final String SELECT_NODES_COUNT = "select_nodesCount";
    private static final String SELECT_DELETED_COUNT = "select_deletedNodesCount";
    private static final String SELECT_NOT_INDEXED_COUNT = "select_notIndexedNodesCount";

    private final SqlSessionTemplate template;

    public NodesCountDAOImpl(SqlSessionTemplate template)
    {
        this.template = template;
    }

    @Override
    public long getAllNodesCount(final Long storeId)
    {
        // The Long is unboxed for the primitive return type, so a null result from selectOne
        // throws NullPointerException here.
        return (Long) template.selectOne(SELECT_NODES_COUNT, storeId);
    }

    @Override
    public long getDeletedNodesCount(final Long storeId)
    {
        return (Long) template.selectOne(SELECT_DELETED_COUNT, storeId);
    }

    @Override
    public long getNotIndexedNodesCount(final Long storeId)
    {
        // This statement takes a parameter map rather than the bare store id, with isIndexed fixed
        // to false so that only non-indexed nodes of that store are counted.
        Map<String, Object> params = new HashMap<>();
        params.put("storeId", storeId);
        params.put("isIndexed", false);
        return (Long) template.selectOne(SELECT_NOT_INDEXED_COUNT, params);
    }

}
