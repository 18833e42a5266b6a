/*
 * Declares a package-private class that has no members.
 */
package com.lansadex.content.template.hpslang.parse;

class HpsnodeImplClosure
  {
  }
