/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lansadex.content.client.http;

class NavigatorClientClosure {}
