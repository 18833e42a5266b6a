// Stand-in for the portal's admin editor library (outside product, not available): how a field's
// value is stored; a field without one is a string.
package com.lansadex.remote.sci;

public enum TypeStorage
{
    STORAGE_INTEGER
}
