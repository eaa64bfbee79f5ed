/*
 * SoapUI stand-in: a response with its content, raw bytes and HTTP headers.
 */
package com.eviware.soapui.model.iface

import com.eviware.soapui.support.types.StringToStringsMap

class Response {
    String responseContent
    byte[] rawResponseData
    StringToStringsMap responseHeaders = new StringToStringsMap()

    String getContentType() {
        responseHeaders.get('Content-Type')?.get(0)
    }
}
