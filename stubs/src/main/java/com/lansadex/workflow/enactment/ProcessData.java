// Stand-in for the workflow server's process data (outside product, not available): named values
// of a process instance's context or of an activity's result.
package com.lansadex.workflow.enactment;

import java.util.HashMap;

public class ProcessData extends HashMap
{
}
