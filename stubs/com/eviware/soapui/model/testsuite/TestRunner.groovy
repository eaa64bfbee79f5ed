/*
 * SoapUI stand-in: the runner of a test case; fail marks the run failed with its reason.
 */
package com.eviware.soapui.model.testsuite

class TestRunner {
    /** Null while the run has not failed. */
    String failure

    void fail(String reason) {
        failure = reason
    }
}
