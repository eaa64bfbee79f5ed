/*
 * SoapUI stand-in: a project, with its name, the path of its project file and its properties.
 */
package com.eviware.soapui.model.project

import com.eviware.soapui.model.TestPropertyHolder

class Project extends TestPropertyHolder {
    String name
    String path
}
