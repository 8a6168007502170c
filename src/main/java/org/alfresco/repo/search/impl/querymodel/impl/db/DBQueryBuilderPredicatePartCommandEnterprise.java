/*
 * Copies a query builder predicate part field by field so that its alias, field name and value can
 * be changed without touching the source part. Static tests classify parts by type, field name,
 * first value and QName. DBQueryEnterprise and the engine use these tests to decide which parts a
 * denormalised table can serve.
 */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;

public class DBQueryBuilderPredicatePartCommandEnterprise extends DBQueryBuilderPredicatePartCommand
{
    public DBQueryBuilderPredicatePartCommandEnterprise(DBQueryBuilderPredicatePartCommand command)
    {
        // Fields are copied by reference, so the values array is shared with the source part.
        super.type = command.type;
        super.fieldName = command.fieldName;
        super.value = command.value;
        super.values = command.values;
        super.alias = command.alias;
        super.qName = command.qName;
        super.joinCommandType = command.joinCommandType;
        super.function = command.function;
        super.qnameId = command.qnameId;
    }

    public boolean getIsTypePredicate()
    {
        return isTypePredicate(this);
    }
    
    /**
     * A part counts as a type predicate when its field is already alf_type, as set by the rewrite
     * in DBQueryEnterprise. It also counts when it is an IN on type_qname_id whose first value is
     * not -1. For example, IN type_qname_id (42, 7) counts and IN (-1) does not; only the first
     * value is read, and it must be a Long.
     */
    public static boolean isTypePredicate(DBQueryBuilderPredicatePartCommand predicatePart)
    {
        if ("alf_type".equals(predicatePart.fieldName))
        {
            return true;
        }
        else if (predicatePart.getType().equals(DBQueryBuilderPredicatePartCommandType.IN.toString()) &&
            predicatePart.getFieldName().equals("type_qname_id") &&
            predicatePart.getValues().length > 0)
        {
            return ((Long)predicatePart.getValues()[0]).longValue() != -1l;
        }
        return false;
    }

    /**
     * Only ASPECT parts whose first value, a Long id, is not -1 count; the values array must not
     * be empty.
     */
    public static boolean isAspectPredicate(DBQueryBuilderPredicatePartCommand predicatePart)
    {
        return DBQueryBuilderPredicatePartCommandType.ASPECT.name().equals(predicatePart.getType())
                && (Long)predicatePart.getValues()[0] != -1l;
    }

    public static boolean isNegationPredicate(DBQueryBuilderPredicatePartCommand predicatePart)
    {
        return DBQueryBuilderPredicatePartCommandType.NOT.name().equals(predicatePart.getType());
    }

    public static boolean isOpenBracket(DBQueryBuilderPredicatePartCommand predicatePart)
    {
        return DBQueryBuilderPredicatePartCommandType.OPEN.name().equals(predicatePart.getType());
    }

    public static boolean isCloseBracket(DBQueryBuilderPredicatePartCommand predicatePart)
    {
        return DBQueryBuilderPredicatePartCommandType.CLOSE.name().equals(predicatePart.getType());
    }

    /**
     * Matches by QName against the content model owner property, so a part with a null QName never
     * matches.
     */
    public static boolean isOwnableOwnerPredicate(DBQueryBuilderPredicatePartCommand operand)
    {
        return ContentModel.PROP_OWNER.equals(operand.getQName());
    }

    /**
     * Looks up the auditable aspect on every call and tests whether the part's QName is one of its
     * properties; the aspect must be defined in the dictionary.
     */
    public static boolean isAuditablePredicate(DictionaryService dictionaryService, DBQueryBuilderPredicatePartCommand operand)
    {
        AspectDefinition aspectDef = dictionaryService.getAspect(ContentModel.ASPECT_AUDITABLE);
        
        return aspectDef.getProperties().containsKey(operand.getQName());
   }
}
