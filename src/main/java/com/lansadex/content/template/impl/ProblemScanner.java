package com.lansadex.content.template.impl;

import com.lansadex.content.template.hpslang.parse.ExprnodeVisitorBase;
import com.lansadex.content.template.hpslang.parse.Parsenode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Visitor which is used to scan for errors from compilation.  It knows little
 * about the compiler output, and uses the Parsenode.getProblemList call to
 * collect the problems recorded on each node.
 */ 
class ProblemScanner extends ExprnodeVisitorBase {
	
/**
 * Construct ProblemScanner, and use to visit the content node 
 * 
 * @param node The Parsenode.Content node to start the visit from.
 */
	public ProblemScanner(Parsenode.Content node) {
		// The whole walk happens in the constructor, so getProblems is complete as soon as
		// construction returns.
		node.acceptVisitor(this);
	}

	public void visitNode(Parsenode node) { recordProblem(node); }

/**
Answer a java.util.Collection of all problems located during the scan.
*/
	public Collection getProblems() { return problemList; }
/**
 * Record the problems found at the current node. 
 * 
 * @param node The node at which new problems have been found.
 */
	private void recordProblem(Parsenode node) { 
		// Problems are appended in visit order. Because the list is an ArrayList, duplicates are
		// kept.
		problemList.addAll(node.getProblemList());
	}
/**
 * A java.util.Collection of Problem identified found during the tree walk.
 */	
	Collection problemList = new ArrayList();
}
