/*
 * SoapUI stand-in: a mocked interface; its definition context is the list of its XSD files.
 */
package com.eviware.soapui.impl.wsdl

class WsdlInterface {
    List<File> definitionContext = []
}
