/*
 * SoapUI stand-in: script utilities; the project path is the folder of the project file.
 */
package com.eviware.soapui.support

import com.eviware.soapui.model.mock.MockRunContext

class GroovyUtils {
    private final def context

    GroovyUtils(def context) {
        this.context = context
    }

    String getProjectPath() {
        def project = context instanceof MockRunContext ? context.getMockService().getProject()
                : context.getTestCase().getProject()
        return new File(project.path).absoluteFile.parent
    }
}
