/*
 * Declares an empty package-private class with no members.
 */
package com.lansadex.content.client.http;

class NewFolderClientClosure
{

}
