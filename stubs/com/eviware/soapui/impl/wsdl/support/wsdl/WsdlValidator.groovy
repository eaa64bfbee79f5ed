/*
 * SoapUI stand-in: validates each element in a request's SOAP Body against the XSD files of the
 * definition context, through javax.xml.validation. Each error is the parser's message.
 */
package com.eviware.soapui.impl.wsdl.support.wsdl

import com.eviware.soapui.model.iface.MessageExchange
import com.eviware.soapui.support.XmlHolder
import org.w3c.dom.Node
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXException

import javax.xml.XMLConstants
import javax.xml.transform.Source
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory

class WsdlValidator {
    private final List<File> schemaFiles

    WsdlValidator(List<File> definitionContext) {
        schemaFiles = definitionContext
    }

    /**
     * This stub ignores envelopeOnly; SoapUI's validator checks only the SOAP envelope when it is
     * true.
     */
    String[] assertRequest(MessageExchange exchange, boolean envelopeOnly) {
        List<String> errors = []
        def collect = { SAXException e -> errors.add(e.message) }
        try {
            def schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(schemaFiles.collect { new StreamSource(it) } as Source[])
            def validator = schema.newValidator()
            validator.errorHandler = [warning: {}, error: collect, fatalError: collect] as ErrorHandler
            def body = new XmlHolder(exchange.requestContentAsXml).getDomNode("/*/*[local-name()='Body']")
            body?.childNodes?.each { Node element ->
                if (element.nodeType == Node.ELEMENT_NODE) validator.validate(new DOMSource(element))
            }
        } catch (SAXException e) {
            collect(e)
        }
        return errors as String[]
    }
}
