package com.lansadex.content.data.util;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.template.impl.EnumerationValueList;
import com.lansadex.content.template.impl.FilePropertyValueDossier;
import com.lansadex.util.evaluator.Evaluator;
import com.lansadex.util.evaluator.EvaluatorFactory;

import java.util.List;

/**
 * A simple implementation of an attribute evaluator for textual content items.
 * You might implement this for more complicated types, or you may have already
 * implemented one yourself.
 */
public class ContentItemPropertyEvaluator
    implements Evaluator
{
    /**
     * Evaluate a primitive for properties of instances of ContentItem.
     *
     * If the given primitive is not an attribute, this evaluator
     * does not apply to its evaluation.
     *
     * If the primitive is an attribute, and if its target is an instance of
     * ContentItem, and if that instance happens to have a property of the
     * given name, and if we can retrieve the value of that property, then
     * this evaluator can evaluate this primitive:
     *
     * The primitive evaluates to an object that is either:
     *    . A simple type (e.g., String, Long, Date, ...).
     *    . A list of a simple type.
     *    . An instance of FilePropertyValueDossier.
     *    . An instance of EnumerationValueList.
     *
     * If the evaluator does not apply, null is returned.
     *
     * @see com.lansadex.content.data.ContentItem
     * @see com.lansadex.content.template.impl.FilePropertyValueDossier
     * @see com.lansadex.content.template.impl.EnumerationValueList
     */
    public Result evaluate(Primitive primitive)
    {
        // Stays null unless the primitive is an attribute on a ContentItem with a readable
        // property, so other evaluators can take over.
        Result result = null;
        if (primitive.isAttribute())
        {
            Object object = primitive.getTarget();
            if (object instanceof ContentItem)
            {
                ContentItem item = (ContentItem)object;

                try
                {
                    String name = primitive.getSymbol();
                    Object value = item.getPropertyValue(name);

                    DataType type = item.getPropertyType(name);
                    if (type instanceof EnumeratedType)
                    {
                        // the value is a list of item names. they may have been
                        // reordered, deleted, or renamed...note that the validity
                        // of this cast depends on getPropertyValue
                        // being implemented correctly!
                        if (value != null)
                        {
                            // may be an empty list but never undefined
                            value = new EnumerationValueList((List)value,
                                                             (EnumeratedType)type);
                        }
                    }
                    else if (value instanceof FilePropertyValue)
                    {
                        // The dossier also gets the owning item and the property's index, not just
                        // the file value.
                        value = new FilePropertyValueDossier((FilePropertyValue)value,
                                                             item,
                                                             item.getPropertyIndex(name));
                    }
                    // The value is wrapped before it is turned into a result; an enumerated
                    // property whose value is null is passed on as null rather than wrapped.
                    result = EvaluatorFactory.makeResult(value);
                }
                catch(DataException x)
                {
                    // Only a missing property is treated as "does not apply" and leaves the result
                    // null; any other data error is rethrown unchecked.
                    if (!(x instanceof DataNotFoundException))
                    {
                        throw new ContentRuntimeException("unexpected exception " +
                                                          "evaluating " +
                                                           primitive +
                                                          " for a property", x);
                    }
                    // this will happen if the item doesn't have the named property
                }
            }
        }
        return result;
    }
}
