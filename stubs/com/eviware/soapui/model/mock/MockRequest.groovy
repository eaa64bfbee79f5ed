/*
 * SoapUI stand-in: a request received by a mock service.
 */
package com.eviware.soapui.model.mock

import com.eviware.soapui.support.types.StringToStringsMap

class MockRequest {
    String requestContent
    byte[] rawRequestData
    StringToStringsMap requestHeaders = new StringToStringsMap()
}
