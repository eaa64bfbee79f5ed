/*
 * Loads an XML data file, by default data.xml in the SoapUI project folder, and copies the
 * children of its first globaldata element into a mock run context as properties, keyed by tag
 * name with their text as value; build it, then call load.
 */
package se.valberix.rivta.tksupport.soapui.datasource

import com.eviware.soapui.model.mock.MockRunContext
import com.eviware.soapui.support.GroovyUtils
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

public class XmlDataReaderMock {

    private Logger log = LogManager.getLogger(this.class)

    MockRunContext context
    File dataFile
    
    public XmlDataReaderMock(MockRunContext context, File dataFile) {
        super()
        this.context = context
        this.dataFile = dataFile
        // The file is checked only here, so load can still fail if it vanishes later.
        if(!dataFile.exists()) {
            throw new IllegalArgumentException("dataFile does not exist: " + dataFile.absolutePath)
        }
    }

    public XmlDataReaderMock(MockRunContext context, String dataFileName) {
        // The name is resolved against the project path taken from the context.
        this(context, new File(new GroovyUtils(context).projectPath, dataFileName))
    }

    public XmlDataReaderMock(MockRunContext context) {
        this( context,"data.xml" )
    }
    
    // Copies every child of the first globaldata element into the context as a property
    public void load()
    {
        def mockService = new XmlParser().parse(dataFile)
        mockService.globaldata[0].each { child -> 
            context.setProperty(child.name(), child.text())
        }
    }
}
