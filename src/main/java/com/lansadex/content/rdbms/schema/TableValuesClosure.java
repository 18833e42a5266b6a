/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.lansadex.content.rdbms.schema;

class TableValuesClosure {}
