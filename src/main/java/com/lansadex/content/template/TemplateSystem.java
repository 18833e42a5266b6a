/*
 * Loads the TemplateUtilities implementation named by a content system property once, when the
 * class initializes, and shares that single instance.
 */
package com.lansadex.content.template;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;

public class TemplateSystem
{
    private static final String implementationKey =
        "com.lansadex.content.template.utilityClassName";
    private static final TemplateUtilities utility;
    static
    {
        String classname =
            ContentSystem.getProperty(implementationKey);
        // A missing property or a failed instantiation throws from the static initializer, so the
        // first use fails with ExceptionInInitializerError and later uses fail with
        // NoClassDefFoundError.
        if (null == classname)
        {
            throw new ContentRuntimeException(
                "no definition of "
                    + implementationKey
                    + " in properties");
        }
        try
        {
            // The named class needs an accessible no-argument constructor for newInstance to
            // succeed.
            utility =
                (TemplateUtilities) Class.forName(classname).newInstance();
        } catch (Exception e)
        {
            throw new ContentRuntimeException(
                "cannot instantiate "
                    + classname
                    + "; caught "
                    + e);
        }
    }
    public static TemplateUtilities getTemplateUtilities()
    {
        return utility;
    }
}
