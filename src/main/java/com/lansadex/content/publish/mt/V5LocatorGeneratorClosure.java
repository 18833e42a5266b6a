/*
 * Declares an empty package-private class with no members.
 */
package com.lansadex.content.publish.mt;

class V5LocatorGeneratorClosure {
}
