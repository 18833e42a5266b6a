/*
 * Interprets a template by handing the whole context map to a new HpsTemplateInterpreter. First it
 * looks the Template up in the context through ContextHelper, using a Class object that is
 * resolved once and kept in a static field.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.ContextHelper;
import com.lansadex.content.data.AbstractTemplateInterpreter;
import com.lansadex.content.data.Template;

import java.util.Map;

public class ArchTemplateInterpreter extends AbstractTemplateInterpreter {

    /**
     * Run the Interpreter on the template.
     *
     *  @param  context holds the context for the invocation
     */
    public void interpret(final Map context) {
        final Template template = (Template) ContextHelper
                .getTypedSafe(context, (templateClass == null) ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass);

        new HpsTemplateInterpreter().interpret(context);
    }

    /**
     * Null until the first interpret call resolves it by name; later calls reuse the cached Class.
     */
    static Class templateClass;

    /**
     * Rethrows ClassNotFoundException as the unchecked NoClassDefFoundError, so interpret can use
     * it without declaring a checked exception.
     */
    static Class classForName(String className) {

        try {
            return Class.forName( className );
        }
        catch (ClassNotFoundException notFound) {
            throw new NoClassDefFoundError( notFound.getMessage() );
        }
    }
}
