/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lansadex.content.data.impl;

class RdbiContentItemClosure
{
}
