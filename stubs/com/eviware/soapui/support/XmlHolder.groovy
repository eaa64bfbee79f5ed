/*
 * SoapUI stand-in: XPath over a namespace-aware DOM, through javax.xml.xpath. Built from a node,
 * it works on a copy of that node, which is the context node, so relative paths and // stay
 * inside it.
 */
package com.eviware.soapui.support

import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

import javax.xml.XMLConstants
import javax.xml.namespace.NamespaceContext
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

class XmlHolder {
    private final Node contextNode
    private final Map<String, String> namespaces = [:]

    XmlHolder(String xml) {
        contextNode = builder().parse(new InputSource(new StringReader(xml)))
    }

    XmlHolder(Node node) {
        def document = builder().newDocument()
        contextNode = document.appendChild(document.importNode(node, true))
    }

    void declareNamespace(String alias, String uri) {
        namespaces[alias] = uri
    }

    Node getDomNode(String xPath) {
        def nodes = getDomNodes(xPath)
        return nodes ? nodes[0] : null
    }

    Node[] getDomNodes(String xPath) {
        def xpath = XPathFactory.newInstance().newXPath()
        xpath.namespaceContext = [getNamespaceURI: { namespaces[it] ?: XMLConstants.NULL_NS_URI },
                                  getPrefix: { null }, getPrefixes: { null }] as NamespaceContext
        NodeList list = xpath.evaluate(xPath, contextNode, XPathConstants.NODESET)
        return (0..<list.length).collect { list.item(it) } as Node[]
    }

    private static DocumentBuilder builder() {
        def factory = DocumentBuilderFactory.newInstance()
        factory.namespaceAware = true
        return factory.newDocumentBuilder()
    }
}
