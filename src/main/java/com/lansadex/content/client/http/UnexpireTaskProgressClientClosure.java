/*
 * An empty package-private class that has no members or behaviour.
 */
package com.lansadex.content.client.http;

class UnexpireTaskProgressClientClosure
{
}
