package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementComparatorByName;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ItemInterpreter;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateInterpreter;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFolderNotFoundException;
import com.lansadex.content.publish.base.TemplateExpander;
import com.lansadex.content.publish.base.TemplateFinder;
import com.lansadex.content.template.HypertextGenerationContext;
import com.lansadex.content.template.HypertextGenerator;
import com.lansadex.content.template.UndefinedSymbolException;
import com.lansadex.content.template.hpslang.parse.Exprnode;
import com.lansadex.content.template.hpslang.parse.ExprnodeVisitorBase;
import com.lansadex.content.template.hpslang.parse.Hpsnode;
import com.lansadex.content.template.hpslang.parse.Parsenode;
import com.lansadex.content.template.hpslang.parse.Parsenodes;
import com.lansadex.content.template.hpslang.parse.Problems;
import com.lansadex.util.ObjectStack;
import com.lansadex.util.Span;
import com.lansadex.util.evaluator.Evaluator;
import com.lansadex.util.evaluator.EvaluatorFactory;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * One instance holds one parse tree and can serve any number of generations; the visitors only
 * read the tree, so all per-run state lives in the visitor each generate call creates.
 */
public class ParseTreeInterpretingHypertextGenerator implements HypertextGenerator {
    /**
     * Class-wide logger for internal errors and debug tracing; messages meant for the person
     * publishing a template go to the per-generation log writer instead.
     */
    private static final Log LOG = LogFactory.getLog(ParseTreeInterpretingHypertextGenerator.class);

    /**
     * Root of the parsed template; both generate methods start their visitor here.
     */
    private Parsenode.Content  parseTreeRoot;


    // translate underscores (_) to spaces in expressions and field references - off by default
    private static final boolean translateIfExprUnderscoresToSpacesFlag = ContentSystem.getBoolProperty(
            "com.lansadex.content.template.translate.underscoreToSpace.ifExpr", false);


    /**
     * The root is stored as given; a null root only fails later, when generate calls acceptVisitor
     * on it.
     */
    public ParseTreeInterpretingHypertextGenerator(Parsenode.Content parseTreeRoot) {
        this.parseTreeRoot = parseTreeRoot;
    }


    // generate expands the template into the specified output
    public synchronized void generate(HypertextGenerationContext context) {
        // A fresh Visitor per call means the evaluation stack and expressionResult never carry
        // over between runs, and the synchronized method keeps two runs on this instance from
        // interleaving their output.
        Visitor visitor = new Visitor(context);
        try {
            parseTreeRoot.acceptVisitor(visitor);
        } finally {
            // Flushing in finally means everything written before an exception still reaches the
            // output and log writers.
            context.getOutput().flush();
            context.getLog().flush();
        }
    }

    public synchronized void generate(Map context) {
        // Visitor26 reads output, log, locale, item, template, interpreters and site from typed
        // entries of the map; unlike the other generate method, this one does not flush the
        // writers afterwards.
        Visitor26 visitor = new Visitor26(context);
        parseTreeRoot.acceptVisitor(visitor);
    }

    static final long serialVersionUID = 1579073674914484027L;

    /**
     * Placeholder operand array, so reference evaluation has something to index in its error
     * message before the real operands are popped.
     */
    private static final Object DUMMY_OPERAND[] = {"(BOGUS)"};
    /**
     * Marker for a reference or variable that is null or undefined in the Visitor path. It is
     * tested with ==, so only this exact object counts as the marker; another string with the same
     * text is an ordinary string.
     */
    static final Object THE_NULL_VALUE = "(NULL)";

    /**
     * Comparison codes handed to compareTopTwo; each relational visitor passes the code for its
     * own node kind.
     */
    private static final byte COMPARE_EQ = 1;
    private static final byte COMPARE_NE = 2;
    private static final byte COMPARE_LT = 3;
    private static final byte COMPARE_LE = 4;
    private static final byte COMPARE_GT = 5;
    private static final byte COMPARE_GE = 6;

    /**
     * Shared boxed values that promoteNumber returns for Boolean true and false.
     */
    private final static Double doubleOne = new Double(1);
    private final static Double doubleZero = new Double(0);

    /**
     * Interpreter for the HypertextGenerationContext path. Element visitors write to output;
     * expression visitors communicate only through evalStack, and visitExprAttributeNode turns the
     * single value left on it into expressionResult, which the calling element visitor reads as
     * soon as acceptVisitor returns.
     */
    private class Visitor extends ExprnodeVisitorBase {
        private HypertextGenerationContext context;
        private PrintWriter output;
        private PrintWriter log;
        private HpsEvaluationEnvironment env;
        private TemplateExpander expander;
        // The evaluation stack is used to pass intermediate results to and from expression nodes.
        // put things on the stack by "meth.acceptVisitor(this);"
        private ObjectStack evalStack;
        /**
         * Reset to null at the start of each expression; afterwards it holds the value, the
         * placeholder error text for a bad stack depth, or the TemplateEvaluationException that
         * stopped evaluation.
         */
        private Object expressionResult;              // the value returned by the most recently evaluated expression
        /**
         * Read once per visitor; when true, each if expression and its result are traced to the
         * debug logger.
         */
        private boolean debugIfExpr;

        public Visitor(HypertextGenerationContext context) {
            evalStack = new ObjectStack();
            debugIfExpr = ContentSystem.getBoolProperty("debug.ifexpr", false);
            this.context = context;
            this.output = context.getOutput();
            this.log = context.getLog();
            // The environment must be an HpsEvaluationEnvironment or this cast fails; its template
            // expander is taken once and reused by insert and include.
            this.env = (HpsEvaluationEnvironment) context.getEnvironment();
            this.expander = env.getTemplateExpander();
        }

        //<editor-fold desc="Parsenode Visitors">

        @Override
        public void visitTextNode(Parsenode.Text text) {
            // Literal template text between elements is copied unchanged, sliced from the template
            // source by the node's span.
            output.print(context.getTextSegment(text.getSpan()));
        }

        @Override
        public void visitValueElementNode(Hpsnode.ValueElement valueElement) {
            Hpsnode.ExprAttribute exprAttr = ((Hpsnode.ExprCarrier)valueElement).getExprAttribute();
            // Any parse problem on the element or its expression makes the element publish its own
            // content instead, so that content acts as default text.
            if(exprAttr == null || valueElement.getProblemList().size() > 0 ||
                    exprAttr.getProblemList().size() > 0) {
                log.println("attempt to publish an <pcs:value> element with problems - used its content instead.");

                evaluateContent(valueElement);
            } else {
                // Evaluation leaves its value in expressionResult; see visitExprAttributeNode.
                exprAttr.acceptVisitor(this);
                Object value = expressionResult;
                try {
                    // The type decides the output: plain null is unpublishable, THE_NULL_VALUE (a
                    // null or undefined reference) shows the element's content, strings and
                    // numbers print as they are, dates are formatted, a Throwable marks a failed
                    // evaluation, and any other object is unpublishable.
                    if(null == value) {
                        throw new UnpublishableException();
                    } else if(THE_NULL_VALUE == value) {
                        evaluateContent(valueElement);
                    } else if(value instanceof String || value instanceof Number) {
                        output.print(value);
                    } else if(value instanceof EnumerationValueList) {
                        // TBD - needs good human-readable form
                        output.print(value.toString());
                    } else if(value instanceof Date) {
                        // A format attribute supplies a SimpleDateFormat pattern used with the
                        // default locale; without one, the configured default pattern applies.
                        Hpsnode.FormatAttribute formatAttribute = ((Hpsnode.FormatCarrier)valueElement).getFormatAttribute();
                        DateFormat dateFormat;
                        if(null != formatAttribute) {
                            dateFormat = new SimpleDateFormat(formatAttribute.getAttributeValueString());
                        } else {
                            dateFormat = getDefaultDatePublishFormat(Locale.getDefault());
                        }
                        output.print(dateFormat.format((Date) value));
                    } else if(value instanceof Throwable) {
                        // this is a catchall for expression evaluation failures
                        log.println(
                                "template expansion: expression \"" +
                                        context.getTextSegment(exprAttr.getAttributeValueSpan()) +
                                        "\" failed: " + value
                        );
                        evaluateContent(valueElement);
                    } else {
                        throw new UnpublishableException();
                    }
                } catch(UnpublishableException ue) {
                    // Both unpublishable cases log the expression text and the value's class, then
                    // publish the element's content in place of the value.
                    log.println(
                            "template expansion: expression " +
                                    context.getTextSegment(exprAttr.getAttributeValueSpan()) +
                                    " evaluated to an unpublishable object: " + (null == value ? "null" : value.getClass().getName())
                    );
                    evaluateContent(valueElement);
                }
            }
        }


        @Override
        public void visitInsertElementNode(Hpsnode.InsertElement insertElement) {
            // collectTagProblems gathers problems from the tag and its attributes; any problem at
            // all makes the element publish its content instead of an inserted item.
            if(!Problems.collectTagProblems(insertElement, 30).isEmpty()) {
                log.println("attempt to publish an <pcs:insert> element with problems - used its content instead.");
                evaluateContent(insertElement);
            } else try {
                Hpsnode.ExprAttribute exprAttr = ((Hpsnode.ExprCarrier)insertElement).getExprAttribute();
                Hpsnode.PathAttribute pathAttr = ((Hpsnode.PathCarrier)insertElement).getPathAttribute();
                Object value = null;

                //
                // Try the expression first, if any
                //
                if(null != exprAttr) {
                    // The expression is tried first; its result is used only if it is already a
                    // ContentItem.
                    exprAttr.acceptVisitor(this);
                    value = expressionResult;
                }

                //
                // Find the specified contentItem, relative to the folder containing the base item.
                //
                if(!(value instanceof ContentItem) && (null != pathAttr)) {
                    try {
                        // The path is resolved from the folder holding the base item and only
                        // tried when the expression gave no content item; a path failure is logged
                        // and leaves value as it was.
                        value = evaluatePath(pathAttr, env.baseItem.getContainer(), ContentItem.class);
                    } catch(TemplateEvaluationException e) {
                        log.println("Insert: path failed: " + e.getMessage());
                    }

                }
                // Whether from the expression or the path, value must now be a ContentItem; a
                // string, a collection or THE_NULL_VALUE all end here with the element's content.
                if(!(value instanceof ContentItem)) {
                    log.println("Insert failed to specify a content item");
                    evaluateContent(insertElement);
                    return;
                }

                ContentItem contentItem = (ContentItem) value;

                //
                // Look for an associated template.  Choose one arbitrarily if there is more than one.
                //
                TemplateFinder templateFinder;
                try {
                    // The TemplateFinder is looked up on every insert; if none is configured,
                    // generation stops with a ContentRuntimeException instead of falling back to
                    // content.
                    templateFinder = (TemplateFinder) ImplementationManager.getImplementationFor(TemplateFinder.class);
                } catch (ImplementationManager.NotConfiguredException e2) {
                    throw new ContentRuntimeException(e2.toString());
                }
                Collection templates;
                try {
                    // Any exception from the finder is logged and treated as finding no templates,
                    // which leads to the fallback just below.
                    templates = templateFinder.findTemplates(contentItem);
                } catch(Exception e3) {
                    LOG.error("unexpected exception searching for templates: " + e3);
                    templates = new ArrayList();
                }
                if(0 == templates.size()) {
                    log.println("Tried to insert content item which has no template: " + contentItem.getName("UnknownItem"));
                    evaluateContent(insertElement);
                    return;
                }
                // Whichever template the collection's iterator yields first is used.
                Template template = (Template) templates.iterator().next();
                // The inserted item is expanded with its own template into the same output and log
                // writers, so its markup appears inline at this point; a DataException anywhere in
                // this block falls back to the element's content.
                expander.expand(contentItem, template, env.urlGenerator, output, log);
            } catch(DataException e) {
                // use the element's content instead of the insert
                evaluateContent(insertElement);
            }
        }


        @Override
        public void visitForeachElementNode(Hpsnode.ForeachElement foreachElement) {
            // Unlike value and insert, a foreach with problems writes nothing at all, not even its
            // content.
            if(0 != Problems.collectTagProblems(foreachElement, 30).size()) {
                log.println("attempt to publish an <pcs:foreach> element with problems - elided it instead.");
                return;
            }
            Hpsnode.ExprAttribute exprAttr = ((Hpsnode.ExprCarrier)foreachElement).getExprAttribute();

            Object value = null;

            // Without expr= there is nothing to iterate, so value stays null and the element is
            // skipped after the log line.
            if(null == exprAttr) {
                log.println("foreach element has no expr= attribute - element ignored");
            } else {
                exprAttr.acceptVisitor(this);
                value = expressionResult;
            }

            // A single content item is wrapped in a one-element list so the same loop below
            // handles it.
            if(value instanceof ContentItem) {
                List list = new ArrayList(1);
                list.add(value);
                value = list;
            }

            //
            // Null means there is nothing to iterate over, so skip it.
            //
            if(null == value) {
                return;
            }

            if(value instanceof Collection) {
                Collection coll = (Collection) value;

                // Get the variable name
                Hpsnode.VarAttribute varAttribute = ((Hpsnode.VarCarrier)foreachElement).getVarAttribute();
                String varName;
                if(null == varAttribute) {
                    varName = "";
                } else {
                    // Variable names are lower-cased; without var= the name is empty, so the loop
                    // variables are named "", "_position" and "_size".
                    varName = varAttribute.getAttributeValueString().toLowerCase();
                }

                // names of the item, position and size loop variables
                String[] names = new String[] {varName, varName + "_position", varName + "_size"};


                // save current values of variables
                Object savedItemVariableValue = env.putVariable(names[0], null);
                // The values returned by these putVariable calls are written back in the finally
                // block, so an enclosing loop using the same var name sees its own values again
                // after this loop ends, even if the body throws.
                Object savedPositionVariableValue = env.putVariable(names[1], null);
                Object savedSizeVariableValue = env.putVariable(names[2], null);
                // _size is set once before the loop, for example 3 for a three-element collection.
                env.putVariable(names[2], new Integer(coll.size()));
                try {
                    int position = 1;
                    Iterator iter = coll.iterator();
                    while(iter.hasNext()) {
                        Object variand = iter.next();
                        env.putVariable(names[0], variand);
                        env.putVariable(names[1], new Integer(position));
                        // Null elements are skipped but still advance the position: for [a, null,
                        // b] the body runs with _position 1 and then 3, while _size stays 3.
                        if(null != variand) {
                            evaluateContent(foreachElement);
                        }
                        position++;
                    }
                } finally {
                    // restore saved variable values
                    env.putVariable(names[0], savedItemVariableValue);
                    env.putVariable(names[1], savedPositionVariableValue);
                    env.putVariable(names[2], savedSizeVariableValue);
                }
            } else {
                // A value that is not a collection, such as a string or THE_NULL_VALUE, is only
                // logged; nothing is written for the element.
                log.println("template expansion: foreach: not a collection: " + context.getTextSegment(exprAttr.getAttributeValueSpan()));
            }
        }

        /**
         * Include expands another template against the same base item. A problem in the element
         * writes nothing, while a failed lookup or a data error writes the element's content
         * instead.
         */
        public void visitIncludeElementNode(Hpsnode.IncludeElement includeElement) {
            Hpsnode.PathAttribute pathAttr = ((Hpsnode.PathCarrier)includeElement).getPathAttribute();
            String[] components = null;
            if(null != pathAttr) {
                components = pathAttr.getPathComponents();
            }
            if(pathAttr == null ||
                    includeElement.getProblemList().size() > 0 ||
                    pathAttr.getProblemList().size() > 0 ||
                    components == null) {
                log.println("attempt to publish an <pcs:include> element with problems - elided it instead.");
            } else {
                // Find the specified template.
                try {
                    // The path is relative to the folder containing the current template, or to
                    // the site root when it is absolute; only Template objects are matched.
                    Site site = env.template.getSite();
                    Folder startFolder = env.template.getContainer();
                    if (pathAttr.isAbsolute()) {
                        startFolder = site.getRootFolder();
                    }

                    Collection coll = site.findObjectsByRelativePath(startFolder, pathAttr.getPathComponents(), (byte) 3, Template.class);

                    // No match falls back to content; several matches are logged and the first one
                    // from the iterator is used.
                    switch (coll.size()) {
                        case 0:
                            log.println("template not found in <pcs:include>");
                            evaluateContent(includeElement);
                            return;
                        case 1: break;
                        default:
                            log.println("template include: More than one template found - using first");
                    }

                    Template includedTemplate = (Template) coll.iterator().next();
                    // The base item stays the same and only the template changes, writing into the
                    // same output and log writers.
                    expander.expand(env.baseItem, includedTemplate, env.urlGenerator, output, log);
                } catch (DataFolderNotFoundException e) {
                    log.println("folder not found in <pcs:include>");
                    evaluateContent(includeElement);
                } catch (DataException e) {
                    log.println("database error processing <pcs:include>");
                    evaluateContent(includeElement);
                }
            }
        }

        @Override
        public void visitConditionalElementNode(Hpsnode.ConditionalElement conditionalElement) {
            boolean condition = false;

            Hpsnode.ExprAttribute attr = ((Hpsnode.ExprCarrier) conditionalElement).getExprAttribute();
            if (null == attr) {
                log.println("template expansion: if: missing expression ");
                // A missing expression counts as false, so the element's content is skipped.
                expressionResult = new Boolean(false);
            } else {
                attr.acceptVisitor(this);
            }
            if (debugIfExpr) {
                LOG.debug("* * *\n expression: <" + (null == attr ? null : attr.getAttributeValueString()) + ">\n result: (" + expressionResult + ")");
            }
            // For example 0, "", null and THE_NULL_VALUE convert to false, while any non-empty
            // string, even "0", converts to true.
            condition = convertToBoolean(expressionResult);

            if (condition) {
                // There is no else branch; a false condition writes nothing.
                Parsenode.Content content = conditionalElement.getContent();
                if (null != content) {
                    content.acceptVisitor(this);
                }
            }
        }

        @Override
        public void visitGenericElementNode(Hpsnode.GenericElement genericElement) {
            // A generic element is copied to the output with its tag prefix removed; style= and
            // content= attributes decide which of start tag, content and end tag are written.
            boolean isEmpty = false;
            boolean genContent = true;
            boolean genStartTag = true;
            boolean genEndTag = true;

            // XXX have to strip leading "HPS:"

            List attrList = genericElement.getAttributeList();
            List exprAttrList = new ArrayList(attrList.size());
            String tagname = genericElement.getStartTagName();
            // Drops everything up to and including the first colon, so "pcs:div" becomes "div"; a
            // name without a colon is kept whole because indexOf returns -1 and substring(0) keeps
            // the entire string.
            tagname = tagname.substring(tagname.indexOf(':') + 1);

            Iterator iter = attrList.iterator();
            while(iter.hasNext()) {
                Parsenode.Attribute attr = (Parsenode.Attribute) iter.next();

                // expression attributes are evaluated and output with the start tag
                if(attr instanceof Hpsnode.ExprAttribute) {
                    // Expression attributes are collected here, in their original order, and
                    // evaluated only when the start tag is written.
                    exprAttrList.add(attr);
                    continue;
                }

                // Only the attribute name is compared without regard to case; values must match
                // exactly, so style="unary" is logged as unrecognized.
                String lcAttrName = attr.getAttributeName().toLowerCase();
                String attrValue = attr.getAttributeValueString();

                //
                // If this is one of the recognizable sticky-pcs: attributes, deal with it.
                // Otherwise, the attribute is ignored.
                //
                if("style".equals(lcAttrName)) {
                    // UNARY writes only the start tag and content, ORPHAN only the content and end
                    // tag, and EMPTY a self-closing start tag such as <br/> with nothing after it.
                    if("UNARY".equals(attrValue)) {
                        genEndTag = false;
                    } else if("ORPHAN".equals(attrValue)) {
                        genStartTag = false;
                    } else if("EMPTY".equals(attrValue)) {
                        genEndTag = false;
                        genContent = false;
                        isEmpty = true;
                    } else {
                        log.println("unrecognized value in attribute: " +
                                attr.getAttributeName() + "=" +
                                attr.getAttributeValueString());
                    }
                    continue;
                }

                if("content".equals(lcAttrName)) {
                    if("OMIT".equals(attrValue)) {
                        // content=OMIT keeps the tags but drops everything between them.
                        genContent = false;
                    } else {
                        log.println("unrecognized value in attribute: " +
                                attr.getAttributeName() + "=" +
                                attr.getAttributeValueString());
                    }
                    continue;
                }
            }

            if(genStartTag) {
                output.print("<" + tagname);

                iter = exprAttrList.iterator();
                while(iter.hasNext()) {
                    Parsenode.Attribute attr = (Parsenode.Attribute) iter.next();

                    // XXX have to strip leading "HPS:"
                    String attrname = attr.getAttributeName();
                    // Attribute names lose their prefix the same way as the tag name.
                    attrname = attrname.substring(attrname.indexOf(':') + 1);

                    attr.acceptVisitor(this);
                    // A null result leaves the attribute out entirely, while THE_NULL_VALUE writes
                    // it with an empty value, as in title="".
                    if(null != expressionResult) {
                        int position = attr.getAttributeValueSpan().getBeginIndex();
                        // The character just before the value span is the quote used in the
                        // template. The value is written with that same quote, and occurrences of
                        // it are escaped, so for example it's inside '…' becomes it&apos;s.
                        String quoteChar = context.getTextSegment(new Span(position - 1, position));
                        output.print(" " + attrname + "=" + quoteChar);
                        if(THE_NULL_VALUE == expressionResult)
                            ;
                        else {
                            String result = expressionResult.toString();
                            if("'".equals(quoteChar)) {
                                result = singleQuoteRe.subst(result, "&apos;", RE.REPLACE_ALL);
                            } else {
                                result = doubleQuoteRe.subst(result, "&quot;", RE.REPLACE_ALL);
                            }
                            output.print(result);
                        }
                        output.print(quoteChar);
                    }
                }
                // EMPTY makes the tag close itself just before the >.
                if(isEmpty) {
                    output.print("/");
                }
                output.print(">");
            }

            // Content is visited only when it exists and was not turned off.
            if(genContent && null != genericElement.getContent()) {
                genericElement.getContent().acceptVisitor(this);
            }
            if(genEndTag) {
                output.print("</" + tagname + ">");
            }
        }

        // create the expression stack, run the expression, and clean up
        public void visitExprAttributeNode(Hpsnode.ExprAttribute node) {
            // A fresh stack per expression means values left over from an earlier expression that
            // failed part-way cannot leak into this one.
            evalStack = new ObjectStack();
            expressionResult = null;
            try {
                // The base visitor walks the expression's nodes and calls back into the operand
                // and operator visitors below, which push to and pop from evalStack.
                super.visitExprAttributeNode(node);

                // A well-formed expression leaves exactly one value; any other depth is logged and
                // the placeholder text becomes the result, which a value element then prints.
                if(1 == evalStack.size()) {
                    expressionResult = evalStack.pop();
                } else {
                    LOG.error("template expansion: unexpected stack depth evaluating expression '"
                            + node.getAttributeValueString() + "': " + evalStack);
                    expressionResult = "CMS ERROR - see log file";
                }
            } catch(TemplateEvaluationException e) {
                log.println("expression '" + node.getAttributeValueString() + "': " + e.getMessage());
                // Storing the exception itself lets the element visitors see the failure;
                // visitValueElementNode, for one, logs it and publishes the element's content.
                expressionResult = e;
            }
        }

        //</editor-fold>

        //<editor-fold desc="Exprnode Visitors">

        //<editor-fold desc="Relation operator visitors">

        public void visitEqualRelationalOperationExprnode(Exprnode.EqualRelationalOperation node) {
            // super evaluates both operands, pushing the left and then the right; compareTopTwo
            // pops them and the Boolean result takes their place.
            super.visitEqualRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_EQ)));
        }

        public void visitNotEqualRelationalOperationExprnode(Exprnode.NotEqualRelationalOperation node) {
            super.visitNotEqualRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_NE)));
        }

        public void visitLessRelationalOperationExprnode(Exprnode.LessRelationalOperation node) {
            super.visitLessRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_LT)));
        }

        public void visitLessOrEqualRelationalOperationExprnode(Exprnode.LessOrEqualRelationalOperation node) {
            super.visitLessOrEqualRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_LE)));
        }

        public void visitGreaterRelationalOperationExprnode(Exprnode.GreaterRelationalOperation node) {
            super.visitGreaterRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_GT)));
        }

        public void visitGreaterOrEqualRelationalOperationExprnode(Exprnode.GreaterOrEqualRelationalOperation node) {
            super.visitGreaterOrEqualRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_GE)));
        }

        /**
         * Tries three comparisons in turn, each abandoned on ClassCastException: both operands as
         * strings, then both as numbers after promotion, then equals. For example "abc" < "abd" is
         * true by String.compareTo, "10" > 9 becomes 10.0 > 9.0, and two content items can only be
         * equal or not, every ordering code giving false.
         */
        private boolean compareTopTwo(byte code) {
            boolean result = false;

            // The right operand is on top because it was pushed last.
            Object rhs = evalStack.pop();
            Object lhs = evalStack.pop();
            if(LOG.isDebugEnabled()) {
                LOG.debug("Vistor::Compare lhs=\""+lhs+"\", rhs=\""+rhs+"\"");
                LOG.debug("rhs: "+rhs.getClass().getName());
                LOG.debug("lhs: "+lhs.getClass().getName());
                LOG.debug("Compare code: "+code);
            }

            // fast equivalence check
            try {
                // The casts serve as the type test: if either operand is not a String, the cast
                // throws and the numeric attempt follows.
                String slhs = (String)lhs;
                String srhs = (String)rhs;

                LOG.debug("Compare Strings");
                switch(code) {
                    case COMPARE_EQ: result = slhs.equals(rhs);
                        break;
                    case COMPARE_NE: result = ! slhs.equals(rhs);
                        break;
                    case COMPARE_LT: result = slhs.compareTo(srhs) < 0;
                        break;
                    case COMPARE_LE: result = slhs.compareTo(srhs) <= 0;
                        break;
                    case COMPARE_GT: result = slhs.compareTo(srhs) > 0;
                        break;
                    case COMPARE_GE: result = slhs.compareTo(srhs) >= 0;
                        break;
                }

                return result;
            } catch (ClassCastException e) {}

            // Try numerical

            try {
                // promoteNumber returns non-numeric objects unchanged, so the Double cast throws
                // for them and the equals fallback is used. An unparseable string becomes NaN,
                // which makes every code false except NE, so "abc" != 5 is true.
                double ld = ((Double) promoteNumber(lhs)).doubleValue();
                double rd = ((Double) promoteNumber(rhs)).doubleValue();
                LOG.debug("Compare Double");
                switch(code) {
                    case COMPARE_EQ: result = ld == rd;
                        break;
                    case COMPARE_NE: result = ld != rd;
                        break;
                    case COMPARE_LT: result = ld < rd;
                        break;
                    case COMPARE_LE: result = ld <= rd;
                        break;
                    case COMPARE_GT: result = ld > rd;
                        break;
                    case COMPARE_GE: result = ld >= rd;
                        break;
                }

                return result;
            } catch (ClassCastException e) {}

            // Try strings

            // Convert only 1 EnumerationValueList operand to a string, and see if they're equal.
            if(lhs instanceof EnumerationValueList ^ rhs instanceof EnumerationValueList) {
                lhs = lhs.toString();
                rhs = rhs.toString();
            }

            // Just check for identity
            LOG.debug("Compare .equals");
            switch(code) {
                case COMPARE_EQ:     result = lhs.equals(rhs);
                                     break;
                case COMPARE_NE:     result = ! lhs.equals(rhs);
                                     break;
                case COMPARE_LT:
                case COMPARE_LE:
                case COMPARE_GT:
                case COMPARE_GE:     result = false;
            }
            return result;
        }

        // If the supplied object is a string, convert to Double.
        // If unparseable as a float, a Double.NaN object, which
        // compares false to everything, is returned.
        // Booleans promote to 1 and 0.
        // If already a Number, the object is returned as a Double.
        // Otherwise, the original object is returned.
        private Object promoteNumber(Object obj) {
            // For example "2.5" gives 2.5, Boolean.TRUE gives 1.0, Integer 7 gives 7.0, and a Date
            // comes back unchanged.
            Object result = obj;
            if(obj instanceof String) {
                result = stringToDouble((String) obj);
            } else if(obj instanceof Boolean) {
                result = ((Boolean) obj).booleanValue() ? doubleOne :doubleZero;
            } else if(obj instanceof Number) {
                result = new Double(((Number) obj).doubleValue());
            }
            return result;
        }

        // Converts string to a Double object.
        // Returns Double.NaN on failure to parse.
        private Double stringToDouble(String s) {
            Double result;
            try {
                // new Double(String) parses as Double.valueOf does, so surrounding blanks are
                // trimmed and "1e3" gives 1000.0; anything it rejects yields NaN.
                result = new Double(s);
            } catch (NumberFormatException e) {
                result = new Double(Double.NaN);
            }
            return result;
        }

        //</editor-fold>

        //<editor-fold desc="Math Operation visitors">

        /**
         * If both operands are numeric, add; otherwise concatenate them as strings.
         */
        public void visitSumMathOperationExprnode(Exprnode.SumMathOperation node) {
            super.visitSumMathOperationExprnode(node);
            // peek(0) is the right operand on top and peek(1) the left. Two Numbers are added, so
            // 2 + 3 pushes Double 5.0; otherwise both are popped as strings and concatenated, so
            // "1" and 2 are joined rather than added because "1" is not a Number.
            if(evalStack.peek(0) instanceof Number &&
                    evalStack.peek(1) instanceof Number) {
                double drhs = evalStack.popDouble();
                double dlhs = evalStack.popDouble();
                evalStack.push(new Double(dlhs + drhs));
            } else {
                // convert both to strings and add
                String srhs = evalStack.popString();
                String slhs = evalStack.popString();
                evalStack.push(slhs + srhs);
            }
        }

        public void visitDifferenceMathOperationExprnode(Exprnode.DifferenceMathOperation node) {
            super.visitDifferenceMathOperationExprnode(node);
            // popDouble converts each operand and the right one comes off first: for 10 - 4, rhs
            // is 4, lhs is 10, and 6.0 is pushed.
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            evalStack.push(new Double(lhs - rhs));
        }

        public void visitProductMathOperationExprnode(Exprnode.ProductMathOperation node) {
            super.visitProductMathOperationExprnode(node);
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            evalStack.push(new Double(lhs * rhs));
        }

        public void visitQuotientMathOperationExprnode(Exprnode.QuotientMathOperation node) {
            super.visitQuotientMathOperationExprnode(node);
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            // Division follows double arithmetic, so 1 / 0 pushes Infinity and 0 / 0 pushes NaN
            // rather than throwing.
            evalStack.push(new Double(lhs / rhs));
        }

        public void visitRemainderMathOperationExprnode(Exprnode.RemainderMathOperation node) {
            super.visitRemainderMathOperationExprnode(node);
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            // % on doubles keeps the sign of the left operand: 7 % 3 gives 1.0 and -7 % 3 gives
            // -1.0.
            evalStack.push(new Double(lhs % rhs));
        }

        //</editor-fold>

        //<editor-fold desc="Logic Operation visitors">

        /**
         * The operands are evaluated left to right.
         * Evaluation stops at the first operand that converts to false, which becomes the result.
         * Otherwise the last operand is the result.
         *
         * @param node the andnode
         */
        public void visitAndLogicOperationExprnode(Exprnode.AndLogicOperation node) {
            evaluateLogicNode(node, false);
        }

        /**
         * The operands are evaluated left to right.
         * Evaluation stops at the first operand that converts to true, which becomes the result.
         * Otherwise the last operand is the result.
         *
         * @param node the ornode
         */
        public void visitOrLogicOperationExprnode(Exprnode.OrLogicOperation node) {
            evaluateLogicNode(node, true);
        }
        public void visitNotLogicOperationExprnode(Exprnode.NotLogicOperation node) {
            super.visitNotLogicOperationExprnode(node);
            // Unlike and and or, which push one of their operands, not always pushes a Boolean, so
            // not "" is true.
            Object operand = evalStack.pop();
            evalStack.push(new Boolean(! convertToBoolean(operand)));
        }

        /**
         * Evaluates the operands left to right until one converts to stopUpon,
         * and pushes the last operand evaluated.
         *
         * @param node the logic node
         * @param stopUpon the truth value that ends the evaluation
         */
        private void evaluateLogicNode(Exprnode.LogicOperation node, boolean stopUpon) {
            // Operands are visited one by one here instead of through super, which lets evaluation
            // stop early; operands after the stopping one are never evaluated. For or with "" and
            // "x", "" converts to false, "x" stops the loop, and "x" is pushed; with no operands,
            // null is pushed.
            Object operand = null;
            // currentOperandIterator is inherited state; saving it and restoring it in finally
            // lets a logic node nested inside an operand use it without disturbing this loop.
            ListIterator savedIter = currentOperandIterator;
            try {
                currentOperandIterator = node.getOperandList().listIterator();
                while(currentOperandIterator.hasNext()) {
                    ((Exprnode) currentOperandIterator.next()).acceptExprnodeVisitor(this);
                    operand = evalStack.pop();
                    if(stopUpon == convertToBoolean(operand)) {
                        break;
                    }
                }
                evalStack.push(operand);
            } finally {
                currentOperandIterator = savedIter;
            }
        }

        private boolean convertToBoolean(Object obj) {
            boolean result;
            // THE_NULL_VALUE is tested by identity before the String case, so the marker is false
            // even though its text is non-empty. Numbers are false only at zero (NaN is true,
            // since NaN != 0), strings only when empty, and any other object is true.
            if(THE_NULL_VALUE == obj || null == obj) {
                result = false;
            } else if(obj instanceof Boolean) {
                result = ((Boolean) obj).booleanValue();
            } else if(obj instanceof Number) {
                result = 0 != ((Number) obj).doubleValue();
            } else if(obj instanceof String) {
                result = 0 != ((String) obj).length();
            } else {
                result = true;
            }
            return result;
        }
        //</editor-fold>
        //<editor-fold desc="Expression operand visitors">

        public void visitConstantExprnode(Exprnode.Constant node) {
            // Constants are pushed as parsed; no conversion happens until an operator needs one.
            evalStack.push(node.getValue());
        }

        /**
         * A reference has the object operand first and one field-name operand per step; the fields
         * are applied in array order, each result becoming the object for the next. With operands
         * item, "author" and "name", evaluateReference(item, "author") runs first, then
         * evaluateReference on its result with "name".
         */
        public void visitReferenceOperationExprnode(Exprnode.ReferenceOperation node) {
            Object result = null;
            int i = 0;
            // operands and i start with placeholder values so the DataException handler can always
            // build its message from operands[i].
            Object operands[] = DUMMY_OPERAND;
            try {
                int nOperands = node.getOperandList().size();
                super.visitReferenceOperationExprnode(node);

                // first operand evaluates to object, others to fields
                operands = evalStack.popSeveral(nOperands - 1);

                // After the field names are removed, the object operand is on top.
                result = evalStack.pop();
                for(i = 0; i < operands.length; i++) {
                    result = env.evaluateReference(result, operands[i].toString());
                }

                // replace null with THE_NULL_VALUE
                if(null == result) {
                    // A null final result becomes THE_NULL_VALUE, which value elements answer by
                    // publishing their content.
                    result = THE_NULL_VALUE;
                }
            } catch(UndefinedSymbolException e) {
                // Undefined fields are considered to be null by pcs expressions.
                // Log a warning.
                log.println("Field undefined: '" + e.symbol + "'");
                // An undefined field anywhere in the chain stops evaluation, logs the symbol and
                // yields THE_NULL_VALUE.
                result = THE_NULL_VALUE;
            }
            catch(DataException e) {
                e.printStackTrace(log);
                // Data errors become TemplateEvaluationException, caught in
                // visitExprAttributeNode; operands[i] names the field whose lookup failed.
                throw new TemplateEvaluationException("evaluating '" + operands[i] + "': " + e.getMessage());
            }
            evalStack.push(result);
        }

        public void visitFieldExprnode(Exprnode.Field node) {
            String identifier = node.getIdentifier();
            // The flag is read once when the class is initialized; when on, an identifier such as
            // first_name is looked up as "first name". Field identifiers are pushed as plain
            // strings for the enclosing reference to use.
            if(translateIfExprUnderscoresToSpacesFlag) {
                identifier = identifier.replace('_', ' ');
            }
            evalStack.push(identifier);
        }

        public void visitVariableExprnode(Exprnode.Variable node) {
            String identifier = node.getIdentifier();
            if (translateIfExprUnderscoresToSpacesFlag) {
                identifier = identifier.replace('_', ' ');
            }
            try {
                // Variables resolve through the environment, which also holds the loop variables
                // that visitForeachElementNode sets.
                evalStack.push(env.evaluateVariable(identifier));
            } catch (DataException e) {
                e.printStackTrace(log);
                throw new TemplateEvaluationException("evaluating '" + identifier + "': " + e.getMessage());
            } catch (UndefinedSymbolException e) {
                // Undefined variables are considered to be null by pcs expressions.
                // Log a warning.
                log.println("Variable undefined: '" + e.symbol + "'");
                // Undefined variables yield THE_NULL_VALUE, so an if on them is false and a value
                // element shows its content.
                evalStack.push(THE_NULL_VALUE);
            }
        }

        //</editor-fold>

        /**
         * Take the content branch and run the visitor on it.
         *
         * @param element The element whose content you want to evaluate.
         */
        private void evaluateContent(Parsenode.Element element) {
            // The element's content is visited with this same visitor, so nested elements inside
            // the fallback content are expanded too.
            element.getContent().acceptVisitor(this);
        }

        /**
         * Resolves a path attribute to one object of typeConstraint, starting at relativeRoot, or
         * at the site root for absolute paths. No match and data errors become
         * TemplateEvaluationException; several matches log a note and return the first.
         */
        private Object evaluatePath(Hpsnode.PathAttribute pathAttr, Folder relativeRoot, Class typeConstraint) {
            Object result = null;
            try {
                Site site = relativeRoot.getSite();
                Folder startFolder = relativeRoot;
                if (pathAttr.isAbsolute()) {
                    startFolder = site.getRootFolder();
                }

                Collection coll = site.findObjectsByRelativePath(startFolder, pathAttr.getPathComponents(), (byte) 3, typeConstraint);

                switch (coll.size()) {
                    case 0:
                        throw new TemplateEvaluationException("No object of type " + typeConstraint.getName() + " matching path '" + pathAttr.getAttributeValueString() + "'");
                    case 1:
                        break;
                    default:
                        log.println("More than one item matched path '" + pathAttr.getAttributeValueString() + "'." + "  One chosen arbitrarily.");
                        break;
                }
                result = coll.iterator().next();
            } catch (DataFolderNotFoundException e) {
                throw new TemplateEvaluationException(e.getMessage());
            } catch (DataException e) {
                e.printStackTrace(log);
                throw new TemplateEvaluationException(e.getMessage());
            }
            return result;
        }

        /**
         * Invokes the named function.  If the function throws an exception,
         * that exception is propagated. An undefined function is reported as an evaluation error.
         *
         * @param node A node representing the function invocation.
         */
        public void visitFunctionCallOperationExprnode(Exprnode.FunctionCallOperation node) {
            Object functionResult = null;

            // gather arguments
            int argumentCount = node.getOperandList().size() - 1;
            // The first operand is the function name pushed by visitFunctionExprnode, so a call
            // with two arguments has three operands and argumentCount 2. The starting depth lets
            // the finally block drop whatever a failing argument left behind; on success the pops
            // already returned to this depth.
            int startingDepth = evalStack.getDepth();
            Object args[];
            String functionName;

            try {
                // evaluate operands
                super.visitFunctionCallOperationExprnode(node);

                // gather evaluated arguments
                args= evalStack.popSeveral(argumentCount);
                // The name sits below the arguments because it was pushed first.
                functionName = evalStack.popString();
            } finally {
                // restore stack (in case of a thrown exception)
                evalStack.restoreDepth(startingDepth);
            }

            // invoke function
            try {
                // FunctionManager resolves names registered with it, including those from the
                // static block at the end of this class, and receives the generation context along
                // with the evaluated arguments; an exception thrown by the function propagates.
                functionResult = FunctionManager.invokeFunction(functionName, context, args);
            } catch(FunctionManager.UndefinedFunctionException e) {
                // An unknown name becomes an evaluation error for the whole expression.
                throw new TemplateEvaluationException("undefined function: '" + functionName + "'");
            }

            evalStack.push(functionResult);
        }

        public void visitFunctionExprnode(Exprnode.Function node) {
            // Only the bare name is pushed; visitFunctionCallOperationExprnode pops it below the
            // arguments.
            evalStack.push(node.getIdentifier());
        }

        //</editor-fold>

    }
    private static DateFormat getDefaultDatePublishFormat(Locale locale) {
        // The pattern comes from the string resource when one is defined, else a fixed
        // month/day/year pattern with a 12-hour clock and AM/PM marker; Visitor passes the default
        // locale and Visitor26 the context's locale.
        String format = StringResource.getDateFormat("TemplateDefaultDatePublishFormat");
        if(null == format) {
            format = "MM/dd/yyyy hh:mm aa";
        }
        return new SimpleDateFormat(format, locale);
    }
    /**
     * Interpreter for the Map-based path. It resolves variables, attributes and functions through
     * the Evaluator stored in the map, marks absent and null results with SpecialValue objects
     * instead of a shared string, and hands inserts and includes to the item and template
     * interpreters in layered contexts. Its context field is swapped during foreach, so every
     * lookup sees the current loop layer.
     */
    public static class Visitor26 extends ExprnodeVisitorBase{

        /**
         * Current context; visitForeachElementNode replaces it with a ContextLayer and restores it
         * afterwards, and every evaluator lookup reads this field.
         */
        private Map context;
        private PrintWriter output;
        private PrintWriter log;
        /**
         * Full template source, read once in the constructor; every span is resolved against it.
         */
        private String templateText;
        private Template template;
        private Publishable item;
        private Locale locale;
        private ItemInterpreter itemInterpreter;
        private TemplateInterpreter templateInterpreter;
        private Site site;
        /**
         * Cached site root, the starting folder for a path-based foreach.
         */
        private Folder rootFolder;

        public Visitor26(Map context){
            this.context = context;
            output = ContextHelper.getOutput(context);
            log = ContextHelper.getLog(context);
            locale = (Locale)ContextHelper.getTypedSafe(context,Locale.class);
            item = (Publishable)ContextHelper.getTypedSafe(context, Publishable.class);
            template = (Template) ContextHelper.getTypedSafe(context, Template.class);
            itemInterpreter = (ItemInterpreter)ContextHelper.getTypedSafe(context,ItemInterpreter.class);
            templateInterpreter = (TemplateInterpreter)ContextHelper.getTypedSafe(context,TemplateInterpreter.class);
            // Site and template are used right away below, so both typed entries must be present
            // in the map.
            site = (Site)ContextHelper.getTypedSafe(context,Site.class);
            try{
                rootFolder = site.getRootFolder();
                templateText = template.getText();
            }catch(DataException e){
                // A failure to read the template text aborts construction, so generate(Map) fails
                // before writing anything.
                throw new ContentRuntimeException("can't get template text", e);
            }



        }

        //<editor-fold desc="Parsenode Visitors">

        @Override
        public void visitTextNode(Parsenode.Text text) {
            // Same copying as in Visitor, but sliced from the cached templateText.
            output.print(text.getSpan().ofString(templateText));
        }

        @Override
        public void visitValueElementNode(Hpsnode.ValueElement valueElement) {
            Hpsnode.ExprAttribute exprAttr = ((Hpsnode.ExprCarrier)valueElement).getExprAttribute();
            if(exprAttr == null || valueElement.getProblemList().size() > 0 ||
                    exprAttr.getProblemList().size() > 0) {
                log.println("attempt to publish an <pcs:value> element with problems - used its content instead.");

                evaluateContent(valueElement);
            } else {
                exprAttr.acceptVisitor(this);
                Object value = expressionResult;
                try {
                    // Compared with Visitor: SpecialValue.Void (a function that returns nothing)
                    // prints nothing, SpecialValue.Nonexistent publishes the content, Booleans
                    // print as true or false, dates use the context locale, and a Throwable falls
                    // back to content without another log line.
                    if(null == value) {
                        throw new UnpublishableException();
                    } else if(value instanceof SpecialValue.Void){
                        // in this case do not print anything!
                    } else if(value instanceof SpecialValue.Nonexistent) {
                        evaluateContent(valueElement);
                    } else if(value instanceof String || value instanceof Number ||value instanceof Boolean) {
                        output.print(value);
                    } else if(value instanceof EnumerationValueList) {
                        // TBD - needs good human-readable form
                        output.print(value );
                    } else if(value instanceof Date) {
                        Hpsnode.FormatAttribute formatAttribute = ((Hpsnode.FormatCarrier)valueElement).getFormatAttribute();
                        try {
                            DateFormat dateFormat;
                            if(null != formatAttribute) {
                                // A malformed pattern makes SimpleDateFormat throw
                                // IllegalArgumentException, handled just below.
                                dateFormat = new SimpleDateFormat(formatAttribute.getAttributeValueString(),locale);
                            } else {
                                dateFormat = getDefaultDatePublishFormat(locale);
                            }
                            output.print(dateFormat.format((Date) value));
                        } catch(IllegalArgumentException e) {
                            // The fallback logs the reason and still prints the date with the
                            // default pattern.
                            DateFormat dateFormat = getDefaultDatePublishFormat(locale);
                            log.println("warning: bad date format: " + e.getMessage() + " - using default format instead.");
                            output.print(dateFormat.format((Date) value));
                        }
                    } else if(value instanceof Throwable) {
                        // this is a catchall for expression evaluation failures
                        evaluateContent(valueElement);
                    } else {
                        throw new UnpublishableException();
                    }
                } catch(UnpublishableException ue) {
                    // null and other unpublishable values are worded differently in the log before
                    // the content is published.
                    log.println(
                            "template expression '" + exprAttr.getAttributeValueSpan().ofString(templateText) +
                                    "' evaluated to " + (null == value ? "null" : "an unpublishable object: " + value.getClass().getName())
                    );
                    evaluateContent(valueElement);
                }
            }
        }


        @Override
        public void visitInsertElementNode(Hpsnode.InsertElement insertElement) {
            if(!Problems.collectTagProblems(insertElement, 30).isEmpty()) {
                log.println("attempt to publish an <pcs:insert> element with problems - used its content instead.");
                evaluateContent(insertElement);
            } else try {
                Hpsnode.ExprAttribute exprAttr = ((Hpsnode.ExprCarrier)insertElement).getExprAttribute();
                Hpsnode.PathAttribute pathAttr = ((Hpsnode.PathCarrier)insertElement).getPathAttribute();
                Object value = null;

                //
                // Try the expression first, if any
                //
                if(null != exprAttr) {
                    exprAttr.acceptVisitor(this);
                    value = expressionResult;
                }

                //
                // Find the specified contentItem, relative to the folder containing the item being processed.
                //
                if(!(value instanceof ContentItem) && (null != pathAttr)) {
                    try {
                        // The relative root is the container of the item being published, which
                        // must be Folderable for this cast.
                        value = evaluatePath(pathAttr, ((Folderable)item).getContainer(), ContentItem.class);
                    } catch(TemplateEvaluationException e) {
                        log.println("Insert: path failed: " + e.getMessage());
                    }

                }
                if(!(value instanceof ContentItem)) {
                    log.println("Insert failed to specify a content item");
                    evaluateContent(insertElement);
                    return;
                }

                ContentItem contentItem = (ContentItem) value;


                // interpret the content item with the item interpreter
                Map ciContext = new ContextLayer(context);
                // A new layer over the context carries the content item as the Publishable, with
                // hideTyped applied to Template; the item interpreter publishes from that layer,
                // and the outer context keeps its own entries.
                ContextHelper.putTypedSafe(ciContext, Publishable.class, contentItem);
                ContextHelper.hideTyped(ciContext, Template.class);
                  itemInterpreter.interpret(ciContext);
            } catch(DataException e) {
                // use the element's content instead of the insert
                evaluateContent(insertElement);
            }
        }


        @Override
        public void visitForeachElementNode(Hpsnode.ForeachElement foreachElement) {
            if(0 != Problems.collectTagProblems(foreachElement, 30).size()) {
                log.println("attempt to publish an <pcs:foreach> element with problems - elided it instead.");
                return;
            }
            Hpsnode.ExprAttribute exprAttr = ((Hpsnode.ExprCarrier)foreachElement).getExprAttribute();
            Hpsnode.PathAttribute pathAttr = ((Hpsnode.PathCarrier)foreachElement).getPathAttribute();

            Object value = null;

            // expr= takes precedence; path= is used only without an expression, and names a Folder
            // looked up from the site root whether or not the path is absolute.
            if(null != exprAttr) {
                exprAttr.acceptVisitor(this);
                value = expressionResult;
            }
            else{
                if(null != pathAttr){
                    // Errors from evaluatePath are not caught here and leave this method as
                    // TemplateEvaluationException.
                    value  =  evaluatePath(pathAttr,rootFolder ,Folder.class );
                 }

            }

            // A single ContentItem or Template is wrapped in a one-element list.
            if(value instanceof ContentItem|| value instanceof Template) {
                List list = new ArrayList(1);
                list.add(value);
                value = list;
            }
            if(value instanceof Folder){
                Folder folder = (Folder)value;
                List list = new ArrayList();
                Iterator iter;
                try{
                    // A folder iterates the children chosen by FolderElementSelectorByClass for
                    // ContentItem, in the order FolderElementComparatorByName gives; data errors
                    // become TemplateEvaluationException.
                    iter = folder.getContentsSelectedSorted(new FolderElementSelectorByClass(ContentItem.class),new FolderElementComparatorByName() );
                }catch(com.lansadex.content.data.error.DataException e ){
                    throw new TemplateEvaluationException("getting folder contents: "+e);   
                }

                while(iter.hasNext()) {
                    list.add(iter.next());
                }
                value = list;
            }

            //
            // A null value has nothing to iterate over. Skip these.
            //
            if(value instanceof SpecialValue.Null) {
                // A SpecialValue.Null result is skipped without any log line.
                return;
            }

            if(value instanceof Collection) {
                Collection coll = (Collection) value;

                // Get the variable name.
                // If there is no var= attribute specified, just use the empty string.
                Hpsnode.VarAttribute varAttribute = ((Hpsnode.VarCarrier)foreachElement).getVarAttribute();
                String varName;
                if(null == varAttribute) {
                    varName = "";
                } else {
                    varName = varAttribute.getAttributeValueString().toLowerCase();
                }

                //
                // make some strings
                //
                String itemVarName = varName;
                // For var="row" the body sees row and row_current (the element), row_previous,
                // row_next, row_position counting from 1, and row_size.
                String positionVarName = varName + "_position";
                String sizeVarName = varName + "_size";
                String prevVarName = varName + "_previous";
                String nextVarName = varName + "_next";
                String currVarName = varName + "_current";


                //
                // Map to hold loop variables
                //
                Map loopVarMap = new HashMap();
                // The field is replaced for the loop so every evaluator lookup in the body sees
                // the loop layer; finally restores it even when the body throws.
                Map originalContext = this.context;
                //
                // Save the old base context.
                // Install a new layer to hold the loop variables.
                //
                try {
                    context = new ContextLayer(context);


                    //
                    // make a variable stage for the loop variables
                    //
                    Evaluator evaluator = (Evaluator)ContextHelper.getTypedSafe(context, Evaluator.class);

                    // The VariableEvaluatorStage is built from loopVarMap and the evaluator in
                    // effect before the loop, and is stored only in the new layer.
                    ContextHelper.putTypedSafe(context, Evaluator.class, new VariableEvaluatorStage(loopVarMap, evaluator));

                    // _size is set once, for example 3 for a three-element collection.
                    loopVarMap.put(sizeVarName, new Integer(coll.size()));

                    Iterator iter = coll.iterator();
                    int position = 0;
                    Object previous = new SpecialValue.Null();
                    // One element of look-ahead supplies _next. For [a, b, c] the first pass has
                    // previous SpecialValue.Null, current a and next b; the third has previous b,
                    // current c and next SpecialValue.Null, after which current becomes
                    // SpecialValue.Null and the loop ends. An empty collection never enters the
                    // loop.
                    Object current = iter.hasNext() ? iter.next() : new SpecialValue.Null();
                    Object next = iter.hasNext() ? iter.next() : new SpecialValue.Null();

                    while(! (current instanceof SpecialValue.Null)) {
                        position ++;
                        // The same map is updated in place on each pass; the body reads it through
                        // the evaluator stage.
                        loopVarMap.put(prevVarName, previous);
                        loopVarMap.put(itemVarName, current);
                        loopVarMap.put(currVarName, current);
                        loopVarMap.put(nextVarName, next);
                        loopVarMap.put(positionVarName, new Integer(position));
                        evaluateContent(foreachElement);

                        previous = current;
                        current = next;
                        next = iter.hasNext() ? iter.next() : new SpecialValue.Null();
                    }
                } finally {
                    
                    context = originalContext;
                }
            } else if(!(value instanceof PrimitiveFailureException)) {
                // A PrimitiveFailureException value writes nothing and produces no log line here.
                log.println("template expansion: foreach: not a collection: " + exprAttr.getAttributeValueSpan().ofString(templateText));
            }
        }

        /**
         * Interprets the template named by the path attribute with the template interpreter.
         *
         * @param includeElement the include element
         */
        public void visitIncludeElementNode(Hpsnode.IncludeElement includeElement) {
            Hpsnode.PathAttribute pathAttr = ((Hpsnode.PathCarrier)includeElement).getPathAttribute();
            String[] components = null == pathAttr ? null : pathAttr.getPathComponents();
            if(pathAttr == null ||
                    includeElement.getProblemList().size() > 0 ||
                    pathAttr.getProblemList().size() > 0 ||
                    components == null) {
                log.println("attempt to publish an <pcs:include> element with problems - elided it instead.");
            } else {
                // Find the specified template.
                try {
                    // Paths are relative to the current template's container, as in Visitor, or to
                    // the site root when absolute.
                    Site site = template.getSite();
                    Folder startFolder = template.getContainer();
                    if (pathAttr.isAbsolute()) {
                        startFolder = site.getRootFolder();
                    }

                    Collection coll = site.findObjectsByRelativePath(startFolder, pathAttr.getPathComponents(), (byte) 3, Template.class);

                    switch (coll.size()) {
                        case 0:
                            log.println("template not found in <pcs:include>");
                            evaluateContent(includeElement);
                            return;
                        case 1: break;
                        default:
                            log.println("template include: More than one template found - using first");
                    }

                    Template includedTemplate = (Template) coll.iterator().next();
                    // The included template is interpreted in a new layer where only the Template
                    // entry is replaced, so it is published with the item the outer context
                    // already holds.
                    Map includeContext = new ContextLayer(context);
                    ContextHelper.putTypedSafe(includeContext,Template.class,includedTemplate);
                    templateInterpreter.interpret(includeContext);

                
                } catch (DataFolderNotFoundException e) {
                    log.println("folder not found in <pcs:include>");
                    evaluateContent(includeElement);
                } catch (DataException e) {
                    log.println("database error processing <pcs:include>");
                    evaluateContent(includeElement);
                }
            }
        }

        @Override
        public void visitConditionalElementNode(Hpsnode.ConditionalElement conditionalElement) {
            boolean condition = false;

            Hpsnode.ExprAttribute attr = ((Hpsnode.ExprCarrier) conditionalElement).getExprAttribute();
            if (null == attr) {
                log.println("template expansion: if: missing expression ");
                expressionResult = new Boolean(false);
            } else {
                attr.acceptVisitor(this);
            }
            if (debugIfExpr) {
                LOG.debug("* * *\n expression: <" + (null == attr ? null : attr.getAttributeValueString()) + ">\n result: (" + expressionResult + ")");
            }
            // This convertToBoolean also treats empty collections and exceptions as false, so a
            // failed expression skips the content.
            condition = convertToBoolean(expressionResult);

            if (condition) {
                Parsenode.Content content = conditionalElement.getContent();
                if (null != content) {
                    content.acceptVisitor(this);
                }
            }
        }

        @Override
        public void visitGenericElementNode(Hpsnode.GenericElement genericElement) {
            boolean isEmpty = false;
            boolean genContent = true;
            boolean genStartTag = true;
            boolean genEndTag = true;

            // XXX have to strip leading "HPS:"

            List attrList = genericElement.getAttributeList();
            List exprAttrList = new ArrayList(attrList.size());
            String tagname = genericElement.getStartTagName();
            // Tag, style= and content= handling match Visitor.visitGenericElementNode; only the
            // value markers and the quote lookup differ.
            tagname = tagname.substring(tagname.indexOf(':') + 1);

            Iterator iter = attrList.iterator();
            while(iter.hasNext()) {
                Parsenode.Attribute attr = (Parsenode.Attribute) iter.next();

                // expression attributes are evaluated and output with the start tag
                if(attr instanceof Hpsnode.ExprAttribute) {
                    exprAttrList.add(attr);
                    continue;
                }

                String lcAttrName = attr.getAttributeName().toLowerCase();
                String attrValue = attr.getAttributeValueString();

                //
                // If this is one of the recognizable sticky-pcs: attributes, deal with it.
                // Otherwise, the attribute is ignored.
                //
                if("style".equals(lcAttrName)) {
                    if("UNARY".equals(attrValue)) {
                        genEndTag = false;
                    } else if("ORPHAN".equals(attrValue)) {
                        genStartTag = false;
                    } else if("EMPTY".equals(attrValue)) {
                        genEndTag = false;
                        genContent = false;
                        isEmpty = true;
                    } else {
                        log.println("unrecognized value in attribute: " +
                                attr.getAttributeName() + "=" +
                                attr.getAttributeValueString());
                    }
                    continue;
                }

                if("content".equals(lcAttrName)) {
                    if("OMIT".equals(attrValue)) {
                        genContent = false;
                    } else {
                        log.println("unrecognized value in attribute: " +
                                attr.getAttributeName() + "=" +
                                attr.getAttributeValueString());
                    }
                    continue;
                }
            }

            if(genStartTag) {
                output.print("<" + tagname);

                iter = exprAttrList.iterator();
                while(iter.hasNext()) {
                    Parsenode.Attribute attr = (Parsenode.Attribute) iter.next();

                    // XXX have to strip leading "HPS:"
                    String attrname = attr.getAttributeName();
                    attrname = attrname.substring(attrname.indexOf(':') + 1);

                    attr.acceptVisitor(this);
                    if(null != expressionResult) {
                        int position = attr.getAttributeValueSpan().getBeginIndex();
                        // The character before the value span is the template's quote character.
                        // The value reuses it and escapes matching quotes, so for example say "hi"
                        // inside "…" becomes say &quot;hi&quot;.
                        String quoteChar = new Span(position - 1, position).ofString(templateText);
                        output.print(" " + attrname + "=" + quoteChar);
                        // SpecialValue.Null writes an empty attribute value, while a Java null
                        // result leaves the attribute out.
                        if(expressionResult instanceof SpecialValue.Null)
                            ;
                        else {
                            String result = expressionResult.toString();
                            if("'".equals(quoteChar)) {
                                result = singleQuoteRe.subst(result, "&apos;", RE.REPLACE_ALL);
                            } else {
                                result = doubleQuoteRe.subst(result, "&quot;", RE.REPLACE_ALL);
                            }
                            output.print(result);
                        }
                        output.print(quoteChar);
                    }
                }
                if(isEmpty) {
                    output.print("/");
                }
                output.print(">");
            }

            if(genContent && null != genericElement.getContent()) {
                genericElement.getContent().acceptVisitor(this);
            }
            if(genEndTag) {
                output.print("</" + tagname + ">");
            }
        }

        // create the expression stack, run the expression, and clean up
        public void visitExprAttributeNode(Hpsnode.ExprAttribute node) {
            // The stack exists only for one expression: it is created here and set to null in
            // finally, so the expression visitors depend on being reached through this method.
            evalStack = new ObjectStack();
            expressionResult = null;
            try {
                // expressions with syntax problems are not evaluated
               if(0 < Parsenodes.gatherProblems(node.getExpression()).size()){
                  // Syntax problems anywhere in the expression tree stop evaluation before any
                  // node is visited, and the exception becomes the result.
                  throw new TemplateEvaluationException("syntax errors in expression - not evaluated");
               }

                super.visitExprAttributeNode(node);

                if(1 == evalStack.size()) {
                    expressionResult = evalStack.pop();
                    if(expressionResult != null) {
                        try {
                            // if possible, collapse doubles
                            long longValue = ((Number) expressionResult).longValue();
                            // Whole-number results become Long: 3.0 becomes 3 and prints without a
                            // decimal point, while 2.5 stays Double. 1e20 also stays Double, since
                            // longValue clamps to Long.MAX_VALUE and no longer equals it; a
                            // non-Number fails the cast and is kept as it is.
                            if(longValue == ((Number) expressionResult).doubleValue())
                                expressionResult = new Long(longValue);
                        }
                        catch(ClassCastException e) {}

                    }
                } else {
                    // Unlike Visitor, a stack depth other than one aborts generation with a
                    // ContentRuntimeException instead of producing placeholder text.
                    throw new ContentRuntimeException("template expansion: unexpected stack depth evaluating expression '"
                            + node.getAttributeValueString() + "': " + evalStack);
                     
                }
            } catch(TemplateEvaluationException e) {
                Boolean dontLogIt =  (Boolean)context.get("_DONT_LOG_EXPRESSION_ERRORS_");
                if(dontLogIt != null && dontLogIt.booleanValue() != true)
                {
                    log.println("expression '" + node.getAttributeValueString() + "': " + e.getMessage());
                }
                // The exception becomes the result; a value element treats it as a Throwable and
                // publishes its content.
                expressionResult = e;
            } finally {
                evalStack = null;
            }
        }

        //</editor-fold>

         //<editor-fold desc="Exprnode Visitors">

        //<editor-fold desc="Relation operator visitors">

        //
        //expression helper for comparing
        //

        public void visitEqualRelationalOperationExprnode(Exprnode.EqualRelationalOperation node) {
            super.visitEqualRelationalOperationExprnode(node);
            // As in Visitor, super pushes left then right and compareTopTwo replaces them with a
            // Boolean.
            evalStack.push(new Boolean(compareTopTwo(COMPARE_EQ)));
        }

        public void visitNotEqualRelationalOperationExprnode(Exprnode.NotEqualRelationalOperation node) {
            super.visitNotEqualRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_NE)));
        }

        public void visitLessRelationalOperationExprnode(Exprnode.LessRelationalOperation node) {
            super.visitLessRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_LT)));
        }

        public void visitLessOrEqualRelationalOperationExprnode(Exprnode.LessOrEqualRelationalOperation node) {
            super.visitLessOrEqualRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_LE)));
        }

        public void visitGreaterRelationalOperationExprnode(Exprnode.GreaterRelationalOperation node) {
            super.visitGreaterRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_GT)));
        }

        public void visitGreaterOrEqualRelationalOperationExprnode(Exprnode.GreaterOrEqualRelationalOperation node) {
            super.visitGreaterOrEqualRelationalOperationExprnode(node);
            evalStack.push(new Boolean(compareTopTwo(COMPARE_GE)));
        }

        private boolean compareTopTwo(byte code) {
            boolean result = false;

            Object rhs = evalStack.pop();
            Object lhs = evalStack.pop();
            if(LOG.isDebugEnabled()) {
                LOG.debug("Vistor26::Compare lhs=\""+lhs+"\", rhs=\""+rhs+"\"");
                LOG.debug("rhs: "+rhs.getClass().getName());
                LOG.debug("lhs: "+lhs.getClass().getName());
                LOG.debug("Compare code: "+code);
            }

            // fast equivalence check
            try {
                // Both operands must be Comparable. For String, Long and Double, compareTo with an
                // object of another class throws ClassCastException, which falls through to the
                // numeric attempt, so Long 5 against Double 5.0, or "5" against Long 5, both end
                // up compared as 5.0 == 5.0.
                Comparable slhs = (Comparable)lhs;
                Comparable srhs = (Comparable)rhs;

                LOG.debug("Compare Compareable");
                switch(code) {
                    case COMPARE_EQ: result = (slhs.compareTo(rhs)==0);
                        break;
                    case COMPARE_NE: result = (slhs.compareTo(rhs)!=0);
                        break;
                    case COMPARE_LT: result = slhs.compareTo(srhs) < 0;
                        break;
                    case COMPARE_LE: result = slhs.compareTo(srhs) <= 0;
                        break;
                    case COMPARE_GT: result = slhs.compareTo(srhs) > 0;
                        break;
                    case COMPARE_GE: result = slhs.compareTo(srhs) >= 0;
                        break;
                }

                return result;
            } catch (ClassCastException e) {}

            // Try numerical

            try {
                // Non-numeric objects come back unchanged from promoteNumber, so this cast throws
                // for them and the equals fallback follows.
                double ld = ((Double) promoteNumber(lhs)).doubleValue();
                double rd = ((Double) promoteNumber(rhs)).doubleValue();
                LOG.debug("Compare Double");
                switch(code) {
                    case COMPARE_EQ: result = ld == rd;
                        break;
                    case COMPARE_NE: result = ld != rd;
                        break;
                    case COMPARE_LT: result = ld < rd;
                        break;
                    case COMPARE_LE: result = ld <= rd;
                        break;
                    case COMPARE_GT: result = ld > rd;
                        break;
                    case COMPARE_GE: result = ld >= rd;
                        break;
                }

                return result;
            } catch (ClassCastException e) {}

            // Try strings

            // Convert only 1 EnumerationValueList operand to a string, and see if they're equal.
            if(lhs instanceof EnumerationValueList ^ rhs instanceof EnumerationValueList) {

                lhs = lhs.toString();
                rhs = rhs.toString();
            }

            // Just check for identity
            LOG.debug("Compare .equals");
            // In this fallback, LE and GE are true when equals holds and LT and GT are false, so
            // two equal content items satisfy <= and >= but not <.
            switch(code) {
                case COMPARE_EQ:
                case COMPARE_LE:
                case COMPARE_GE:     result = lhs.equals(rhs);
                                    break;
                case COMPARE_NE:     result = ! lhs.equals(rhs);
                                    break;
                case COMPARE_LT:
                case COMPARE_GT:     result = false;
                                    }
            return result;
        }

        // If the supplied object is a string, convert to Double.
        // If unparseable as a float, a Double.NaN object, which
        // compares false to everything, is returned.
        // Booleans promote to 1 and 0.
        // If already a Number, the object is returned as a Double.
        // Otherwise, the original object is returned.
        private Object promoteNumber(Object obj) {
            Object result = obj;
            if(obj instanceof String) {
                // "2.5" gives 2.5 and an unparseable string gives NaN, which fails every
                // comparison except NE.
                result = stringToDouble((String) obj);
            } else if(obj instanceof Boolean) {
                result = ((Boolean) obj).booleanValue() ? doubleOne :doubleZero;
            } else if(obj instanceof Number) {
                result = new Double(((Number) obj).doubleValue());
            }
            return result;
        }

        // Converts string to a Double object.
        // Returns Double.NaN on failure to parse.
        private Double stringToDouble(String s) {
            Double result;
            try {
                result = new Double(s);
            } catch (NumberFormatException e) {
                result = new Double(Double.NaN);
            }
            return result;
        }

        //</editor-fold>

        //<editor-fold desc="Math Operation visitors">

        /**
         * If both operands are numeric, add; otherwise concatenate them as strings.
         */
        public void visitSumMathOperationExprnode(Exprnode.SumMathOperation node) {
            super.visitSumMathOperationExprnode(node);
            // 2 + 3 pushes Double 5.0, which visitExprAttributeNode later turns into Long 5; a
            // non-Number on either side makes this a string concatenation.
            if(evalStack.peek(0) instanceof Number &&
                    evalStack.peek(1) instanceof Number) {
                double drhs = evalStack.popDouble();
                double dlhs = evalStack.popDouble();
                evalStack.push(new Double(dlhs + drhs));
            } else {
                // convert both to strings and add
                String srhs = evalStack.popString();
                String slhs = evalStack.popString();
                evalStack.push(slhs + srhs);
            }
        }

        public void visitDifferenceMathOperationExprnode(Exprnode.DifferenceMathOperation node) {
            super.visitDifferenceMathOperationExprnode(node);
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            // The right operand is popped first: 10 - 4 pushes 6.0, later shown as 6.
            evalStack.push(new Double(lhs - rhs));
        }

        public void visitProductMathOperationExprnode(Exprnode.ProductMathOperation node) {
            super.visitProductMathOperationExprnode(node);
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            evalStack.push(new Double(lhs * rhs));
        }

        public void visitQuotientMathOperationExprnode(Exprnode.QuotientMathOperation node) {
            super.visitQuotientMathOperationExprnode(node);
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            // 7 / 2 pushes 3.5, while 6 / 2 pushes 3.0, which becomes Long 3 at the end of the
            // expression; dividing by zero gives Infinity or NaN.
            evalStack.push(new Double(lhs / rhs));
        }

        public void visitRemainderMathOperationExprnode(Exprnode.RemainderMathOperation node) {
            super.visitRemainderMathOperationExprnode(node);
            double rhs = evalStack.popDouble();
            double lhs = evalStack.popDouble();
            // 7 % 3 pushes 1.0, shown as 1 once the result is collapsed to Long.
            evalStack.push(new Double(lhs % rhs));
        }

        //</editor-fold>

        //<editor-fold desc="Logic Operation visitors">

        /**
         * The operands are evaluated left to right.
         * Evaluation stops at the first operand that converts to false, which becomes the result.
         * Otherwise the last operand is the result.
         *
         * @param node the andnode
         */
        public void visitAndLogicOperationExprnode(Exprnode.AndLogicOperation node) {
            evaluateLogicNode(node, false);
        }

        /**
         * The operands are evaluated left to right.
         * Evaluation stops at the first operand that converts to true, which becomes the result.
         * Otherwise the last operand is the result.
         *
         * @param node the ornode
         */
        public void visitOrLogicOperationExprnode(Exprnode.OrLogicOperation node) {
            evaluateLogicNode(node, true);
        }
        public void visitNotLogicOperationExprnode(Exprnode.NotLogicOperation node) {
            super.visitNotLogicOperationExprnode(node);
            Object operand = evalStack.pop();
            // Always pushes a Boolean, using this visitor's convertToBoolean, so not on an empty
            // collection is true.
            evalStack.push(new Boolean(! convertToBoolean(operand)));
        }

        /**
         * Evaluates the operands left to right until one converts to stopUpon,
         * and pushes the last operand evaluated.
         *
         * @param node the logic node
         * @param stopUpon the truth value that ends the evaluation
         */
        private void evaluateLogicNode(Exprnode.LogicOperation node, boolean stopUpon) {
            Object operand = null;
            // Same short-circuit loop as in Visitor; the inherited iterator is saved and restored
            // so nested logic nodes do not disturb it.
            ListIterator savedIter = currentOperandIterator;
            try {
                currentOperandIterator = node.getOperandList().listIterator();
                while(currentOperandIterator.hasNext()) {
                    ((Exprnode) currentOperandIterator.next()).acceptExprnodeVisitor(this);
                    operand = evalStack.pop();
                    if(stopUpon == convertToBoolean(operand)) {
                        break;
                    }
                }
                evalStack.push(operand);
            } finally {
                currentOperandIterator = savedIter;
            }
        }


        public boolean convertToBoolean(Object obj) {

            boolean result;
            // Besides the rules in Visitor, a Collection is true only when non-empty and any
            // Exception is false; null and SpecialValue.Nonexistent are false, and objects of
            // other types are true.
            if(obj instanceof SpecialValue.Nonexistent || null == obj) {
                result = false;
            } else
            if(obj instanceof Boolean) {
                result = ((Boolean) obj).booleanValue();
            } else if(obj instanceof Number) {
                result = 0 != ((Number) obj).doubleValue();
            } else if(obj instanceof String) {
                result = 0 != ((String) obj).length();
            } else if(obj instanceof Collection) {
                result = 0 < ((Collection) obj).size();
            } else if(obj instanceof Exception) {
                result = false;
            } else {
                result = true;
            }
            return result;
        }
        //</editor-fold>
        //<editor-fold desc="Expression operand visitors">

        public void visitConstantExprnode(Exprnode.Constant node) {
            // Constants are pushed unchanged.
            evalStack.push(node.getValue());
        }
        public void visitReferenceOperationExprnode(Exprnode.ReferenceOperation node) {
            Object resultValue = null;
            Object fields[] = DUMMY_OPERAND;

            // The operands evaluate to the target object first and then one String per field; only
            // the fields go into the array.
            int nOperands = node.getOperandList().size();
            super.visitReferenceOperationExprnode(node);

            // first operand evaluates to object, others to fields
            fields = evalStack.popSeveral(nOperands - 1);

            Object target = evalStack.pop();
            // a reference needs at least one field
            if(0 == fields.length) {
                // With no fields, the loop below would leave resultValue null, so such a node is
                // rejected.
                throw new ContentRuntimeException("reference node with no fields");
            }


            for(int i = 0; i <  fields.length; i++) {
                String symbol = (String)fields[i];
                // The evaluator is fetched from the current context on every step, so inside a
                // foreach it is that loop's VariableEvaluatorStage.
                Evaluator evaluator = (Evaluator)ContextHelper.getTypedSafe(context, Evaluator.class);

                // Field names are lower-cased before lookup, so Title and title name the same
                // attribute.
                Evaluator.Result referenceResult =
                        evaluator.evaluate(EvaluatorFactory.makeAttribute(target, symbol.toLowerCase(), context));

                // an unknown attribute is undefined; a null value becomes the null special value
                if(null == referenceResult) {
                    // An unknown attribute yields SpecialValue.Undefined, and the chain carries on
                    // with that marker as the target of the next step.
                    resultValue = new SpecialValue.Undefined(symbol);
                } else if(referenceResult.isVoid()){
                    // A handler reporting void has no value to chain on, so evaluation is aborted.
                    throw new ContentRuntimeException("implementation for \"" + symbol + "\" returns void");
                } else {
                    resultValue = referenceResult.getValue();
                    if(null == resultValue) {
                        // A null attribute value becomes SpecialValue.Null, which a value element
                        // publishes as its content if it is a Nonexistent and otherwise handles by
                        // type.
                        resultValue = new SpecialValue.Null();
                    }
                }
                target = resultValue;
             }

            evalStack.push(resultValue);
        }

        public void visitFieldExprnode(Exprnode.Field node) {
            String identifier = node.getIdentifier();
            // case is folded when the reference is evaluated
            if(translateIfExprUnderscoresToSpacesFlag) {
                identifier = identifier.replace('_', ' ');
            }
            evalStack.push(identifier);
        }

        public void visitVariableExprnode(Exprnode.Variable node) {
            // Variable names are lower-cased before underscore translation; loop variable names
            // are built from the lower-cased var= value, so lookups match them.
            String identifier = node.getIdentifier().toLowerCase();
            if(translateIfExprUnderscoresToSpacesFlag) {
                identifier = identifier.replace('_', ' ');
            }
            Object resultValue = null;

            Evaluator evaluator = (Evaluator)ContextHelper.getTypedSafe(context, Evaluator.class);
            Evaluator.Result variableResult = evaluator.evaluate(EvaluatorFactory.makeVariable(identifier, context));
            if(
                    null == variableResult || (variableResult instanceof SpecialValue.Undefined)
            ) {
                // No handler, or a result that is itself an Undefined marker, becomes
                // SpecialValue.Undefined carrying the identifier.
                resultValue = new SpecialValue.Undefined(identifier);
            } else if (variableResult.isVoid()){
                throw new ContentRuntimeException("handler for variable '" + identifier + "' returns void");
            } else {
                resultValue = variableResult.getValue();
            }
            if(null == resultValue) {
                // A null value becomes SpecialValue.Null, which foreach skips silently and which a
                // generic attribute writes as an empty value.
                resultValue = new SpecialValue.Null();
            }

            evalStack.push(resultValue);
        }



        //</editor-fold>

        /**
         * Take the content branch and run the visitor on it.
         *
         * @param element The element whose content you want to evaluate.
         */
        private void evaluateContent(Parsenode.Element element) {
            // The fallback content is visited with this same visitor and the current context.
            element.getContent().acceptVisitor(this);
        }

        /**
         * Same resolution as Visitor.evaluatePath: one object of typeConstraint from relativeRoot
         * or the site root, TemplateEvaluationException on no match or data errors, the first of
         * several matches with a log note.
         */
        private Object evaluatePath(Hpsnode.PathAttribute pathAttr, Folder relativeRoot, Class typeConstraint) {
            Object result = null;
            try {
                Site site = relativeRoot.getSite();
                Folder startFolder = relativeRoot;
                if (pathAttr.isAbsolute()) {
                    startFolder = site.getRootFolder();
                }

                Collection coll = site.findObjectsByRelativePath(startFolder, pathAttr.getPathComponents(), (byte) 3, typeConstraint);

                switch (coll.size()) {
                    case 0:
                        throw new TemplateEvaluationException("No object of type " + typeConstraint.getName() + " matching path '" + pathAttr.getAttributeValueString() + "'");
                    case 1:
                        break;
                    default:
                        log.println("More than one item matched path '" + pathAttr.getAttributeValueString() + "'." + "  One chosen arbitrarily.");
                        break;
                }
                result = coll.iterator().next();
            } catch (DataFolderNotFoundException e) {
                throw new TemplateEvaluationException(e.getMessage());
            } catch (DataException e) {
                e.printStackTrace(log);
                throw new TemplateEvaluationException(e.getMessage());
            }
            return result;
        }

        //<editor-fold desc="Function Call Operation visitors">

        /**
         * Invokes the named function through the context's evaluator.
         * An undefined function throws UndefinedPrimitiveSymbolException.
         *
         * @param node A node representing the function invocation.
         */
        public void visitFunctionCallOperationExprnode(Exprnode.FunctionCallOperation node) {
            Object functionResult = null;

            // gather arguments
            int argumentCount = node.getOperandList().size() - 1;
            // The depth before evaluation lets the finally block discard anything a failing
            // argument left on the stack.
            int startingDepth = evalStack.getDepth();
            Object args[];
            String functionName;

            try {
                // evaluate operands
                super.visitFunctionCallOperationExprnode(node);

                // gather evaluated arguments
                args= evalStack.popSeveral(argumentCount);
                // Function names are lower-cased, so itemByPath and itembypath name the same
                // function here.
                functionName = evalStack.popString().toLowerCase();
            } finally {
                // restore stack (in case of a thrown exception)
                evalStack.restoreDepth(startingDepth);
            }

            // invoke function
             Evaluator evaluator = (Evaluator)ContextHelper.getTypedSafe(context, Evaluator.class);
            // The call goes through the context's evaluator rather than FunctionManager; a null
            // result means no function of that name was found.
            Evaluator.Result functionCallResult =
                    evaluator.evaluate(EvaluatorFactory.makeFunction(functionName, args, context));

            if(null == functionCallResult){
                throw new UndefinedPrimitiveSymbolException(functionName);
            }
            // A void result becomes SpecialValue.Void, which a value element prints as nothing,
            // and a null value becomes SpecialValue.Null.
            functionResult = functionCallResult.isVoid() ? new SpecialValue.Void():functionCallResult.getValue();

            // replace null with the null special value
            if(null == functionResult) {
                functionResult = new SpecialValue.Null();
            }


            evalStack.push(functionResult);
        }
        //</editor-fold>
        public void visitFunctionExprnode(Exprnode.Function node) {
            // Only the bare name is pushed; the call visitor pops it below the arguments and
            // lower-cases it.
            evalStack.push(node.getIdentifier());
        }

        //</editor-fold>
        // The evaluation stack is used to pass intermediate results to and from expression nodes.
        // put things on the stack by "meth.acceptVisitor(this);"
        private ObjectStack evalStack = new ObjectStack();
        /**
         * Lets callers read the last value after a traversal; it is set by visitExprAttributeNode
         * and, for an if without an expression, by visitConditionalElementNode.
         */
        public Object getExpressionResult(){
            return expressionResult;
        }
        private Object expressionResult;              // the value returned by the most recently evaluated expression
        /**
         * Read when each Visitor26 is created; when true, visitConditionalElementNode traces each
         * if expression and its result.
         */
        private boolean debugIfExpr = ContentSystem.getBoolProperty("debug.ifexpr", false);


    }



    //<editor-fold desc="Precompiled Perl REs">
    // Precompiled Perl RE's for attribute quoting.
    private static RE singleQuoteRe = null;
    /**
     * Both patterns are compiled once when the class is initialized and shared by both visitors
     * for escaping quotes in attribute values; a syntax error would fail class initialization with
     * a ContentRuntimeException.
     */
    private static RE doubleQuoteRe = null;
    static {
        try {
            singleQuoteRe = new RE("'");
            doubleQuoteRe = new RE("\"");
        } catch (RESyntaxException e) {
            throw new ContentRuntimeException("bad RE initialization: " + e);
        }
    }
    //</editor-fold>


    static {
        try {
            // Registers three names with FunctionManager when the class is initialized, each bound
            // by reflection to a BuiltinFunctions method: debug takes an Object array, itemByPath
            // and objectByUid a String. Visitor reaches them through
            // FunctionManager.invokeFunction, and a missing method fails class initialization.
            FunctionManager.registerFunction("debug",
                    BuiltinFunctions.class.getMethod("debugFunction", new Class[] {Object[].class}));
            FunctionManager.registerFunction("itemByPath",
                    BuiltinFunctions.class.getMethod("itemByPathFunction", new Class[] {String.class}));
            FunctionManager.registerFunction("objectByUid",
                    BuiltinFunctions.class.getMethod("objectByUidFunction", new Class[] {String.class}));
        } catch (NoSuchMethodException e) {
            throw new ContentRuntimeException("misdefined function: " + e);
        }
    }


    private static final boolean logExpressionExceptions = true;



}
