/*
 * Declares a class, visible only within this package, that has no fields, constructors or methods.
 */
package com.lansadex.content.app;

class TemplateEditorClosure
{

}
