/*
 * SoapUI stand-in: a mock service's answer to one request.
 */
package com.eviware.soapui.model.mock

import com.eviware.soapui.support.types.StringToStringsMap

class MockResult {
    MockRequest mockRequest
    MockOperation mockOperation
    String responseContent
    byte[] rawResponseData
    StringToStringsMap responseHeaders = new StringToStringsMap()
    long timestamp
    long timeTaken
}
