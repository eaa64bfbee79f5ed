/*
 * SoapUI stand-in: a mock service's answer to one request.
 */
package com.eviware.soapui.model.mock

import com.eviware.soapui.model.iface.Response

class MockResult {
    MockRequest mockRequest
    MockOperation mockOperation
    Response response
    long timestamp
    long timeTaken
}
