// Stand-in for the licence kernel's process manager (outside product, not available). It holds no
// licence, so memCheck always refuses: no file, property or setting makes it hand back a process.
package com.lansadex.openkernel.impl.procman;

import com.lansadex.openfoundation.io.XPFile;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openkernel.procman.IOKProcess;

public class OKProcessManagerService
{
    public IOKProcess memCheck(XPHashtable properties, XPFile file) throws XPException
    {
        throw new XPException("No licence kernel is available");
    }
}
