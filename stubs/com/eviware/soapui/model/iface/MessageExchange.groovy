/*
 * SoapUI stand-in: one request and its response, as a script assertion sees them.
 */
package com.eviware.soapui.model.iface

import com.eviware.soapui.support.types.StringToStringsMap

class MessageExchange {
    Response response
    String requestContent
    byte[] rawRequestData
    StringToStringsMap requestHeaders = new StringToStringsMap()
    String endpoint
    long timestamp
    long timeTaken

    /**
     * This stub returns the content unchanged; SoapUI converts JSON content to XML.
     */
    String getRequestContentAsXml() {
        requestContent
    }

    String getResponseContent() {
        response.responseContent
    }

    String getResponseContentAsXml() {
        response.responseContent
    }

    byte[] getRawResponseData() {
        response.rawResponseData
    }

    StringToStringsMap getResponseHeaders() {
        response.responseHeaders
    }
}
