// Stand-in for the Zebra EMDK (com.symbol.emdk), a device SDK no registry here serves. This
// machine is no Zebra device: getEMDKManager answers FAILURE and never opens a manager.
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE { SUCCESS, FAILURE, CHECK_XML }

    public STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
