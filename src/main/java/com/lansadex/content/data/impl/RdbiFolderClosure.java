/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.lansadex.content.data.impl;

class RdbiFolderClosure {}
