// Stand-in for the licence kernel's process interface (outside product, not available).
package com.lansadex.openkernel.procman;

public interface IOKProcess
{
    String getProperty(String name);
}
