/*
 * SoapUI stand-in: HTTP headers, each name (in any case) to its list of values.
 */
package com.eviware.soapui.support.types

class StringToStringsMap extends TreeMap<String, List<String>> {
    StringToStringsMap() {
        super(String.CASE_INSENSITIVE_ORDER)
    }
}
