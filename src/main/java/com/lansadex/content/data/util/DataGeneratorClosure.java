/*
 * Declares an empty package-private class, with no fields or methods, in this package.
 */
package com.lansadex.content.data.util;

class DataGeneratorClosure {}
