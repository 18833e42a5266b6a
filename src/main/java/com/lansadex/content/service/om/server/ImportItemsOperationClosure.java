/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.lansadex.content.service.om.server;

class ImportItemsOperationClosure
{
}
