package com.zenvenix.tools.dbdump;

import com.zenvenix.DatabaseRootEnumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Dumps a database to standard output: <code>DBDump [-xml] db.odb</code>. Each root, in name
 * order, and everything it reaches are walked with the text DumpActor, or with the XmlActor
 * inside one <code>database</code> element when -xml is given.
 */
public class DBDump implements LogTarget {

    /**
     * Only the dump itself is printed; progress messages are dropped.
     */
    public void log(String level, String message) {
        if (RESULT.equals(level))
            System.out.println(message);
    }

    public static void main(String args[]) throws Exception {
        boolean xml = args.length > 0 && args[0].equals("-xml");
        if (args.length != (xml ? 2 : 1)) {
            System.err.println("usage: DBDump [-xml] db.odb");
            System.exit(1);
        }
        DBDump logger = new DBDump();
        DBCtx source = new DBCtx(args[args.length - 1]);
        source.open();

        TransformerHandler handler = null;
        ObjectActor actor;
        if (xml) {
            handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            handler.setResult(new StreamResult(System.out));
            actor = new XmlActor(handler, logger);
            // The roots become the children of one document element.
            handler.startElement("", "database", "database", new AttributesImpl());
        } else {
            actor = new DumpActor(logger);
        }

        Set roots = new TreeSet();
        for (DatabaseRootEnumeration e = source.getRoots(); e.hasMoreElements();)
            roots.add(e.nextName());
        ObjectTraverser traverser = new ObjectTraverser(actor, logger);
        for (Iterator i = roots.iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (!xml)
                logger.log(RESULT, "root " + name);
            traverser.startTraversal(source.getRoot(name));
            while (traverser.traverseNext())
                ;
        }

        if (xml)
            handler.endElement("", "database", "database");
        actor.done();
        source.cleanup(true);
    }
}
