/*
 * SoapUI stand-in: a mock request seen as a message exchange, for validation.
 */
package com.eviware.soapui.impl.wsdl.panels.mockoperation

import com.eviware.soapui.model.iface.MessageExchange
import com.eviware.soapui.model.mock.MockOperation
import com.eviware.soapui.model.mock.MockRequest

class WsdlMockRequestMessageExchange extends MessageExchange {
    WsdlMockRequestMessageExchange(MockRequest mockRequest, MockOperation mockOperation) {
        requestContent = mockRequest.requestContent
        rawRequestData = mockRequest.rawRequestData
        requestHeaders = mockRequest.requestHeaders
    }
}
