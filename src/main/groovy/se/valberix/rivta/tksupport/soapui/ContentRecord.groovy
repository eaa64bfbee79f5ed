/*
 * Wraps a SoapUI XmlHolder so tests can read text values by XPath and check timestamps in the
 * document against limits. Every read goes through getNodeValue. The three timestamp checks each
 * build a TimeFilterValidator around this record, passing whichever limit they have and null for
 * the other. A check passes when the validator reports no errors.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.support.XmlHolder

import se.valberix.rivta.tksupport.soapui.validation.TimeFilterValidator

/**
 * Small class to wrap an Xml
 */
class ContentRecord {
    private XmlHolder holder

    protected ContentRecord(XmlHolder holder) {
        this.holder = holder
    }

    /*
     * Find the FIRST value of a element at xpath
     */
    String firstElementAt(String xPath) {
        def node = holder.getDomNode(xPath)
        return getNodeValue(node)
    }

    /**
     * Find ALL elements at xpath
     */
    List<String> allElementsAt(String xPath) {
        def nodes = holder.getDomNodes(xPath)
        // When nothing matches, a new empty list is returned, so callers can iterate without a
        // null check.
        if (nodes.size() == 0)
            return new ArrayList<String>()
        // Matches map one-to-one in document order, and an element with no children becomes "".
        return nodes.collect { node -> getNodeValue(node) }
    }

    /**
     * Validates that the FIRST date at xPath is in range
     */
    boolean timestampInRange(String xPath, String lowerLimit, String upperLimit) {
        def validator = new TimeFilterValidator(this, lowerLimit, upperLimit)
        def errors = validator.validateTimestampInRange(xPath, true)

        // The check passes only when the error list is empty, so one error makes it fail.
        return errors.size() == 0
    }

    /**
     * Validates that the FIRST date at xPath is before
     */
    boolean timestampIsBefore(String xPath, String limit) {
        def validator = new TimeFilterValidator(this, limit, null)
        def errors = validator.validateTimestampIsBeforeRange(xPath, true)

        return errors.size() == 0

    }

    /**
     * Validates that the FIRST date at xPath is after
     */
    boolean timestampIsAfter(String xPath, String limit) {
        def validator = new TimeFilterValidator(this, null, limit)
        def errors = validator.validateTimestampIsAfterRange(xPath, true)

        return errors.size() == 0

    }

    /*
     * Value of the node's first child, empty if it has none, null if there is no node
     */
    private String getNodeValue(def node) {
        if (node == null)
            return null

        def child = node.getFirstChild()
        // Only the first child is read, so for <a>x<b/>y</a> the result is "x". An element whose
        // first child is itself an element yields null, since DOM elements have no node value.
        return child == null ? "" : child.getNodeValue()
    }
}
