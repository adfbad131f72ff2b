package com.zenvenix.tools.dbdump;

import com.zenvenix.Field;

import java.lang.reflect.Array;
import java.util.Stack;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class implements the ObjectActor that dumps the database in XML format.
 * 
 */
public class XmlActor extends BaseActor {
	
	/**
	 * The document handler used as a helper to generate the output xml document.
	 */
	TransformerHandler handler;
	
	/**
	 * The object state wrapper stack. Used to maintain the parent child relation 
	 * of persistent objects. It is the inherited stack that getStackTop reads.
	 */
	Stack copiedObjects = copyStack;
	
	/**
	 * Constructer which accepts a document handler as an arg.
	 * @param handler
	 */
	public XmlActor(TransformerHandler handler,LogTarget logTarget) {
		// The document is started here, so done() must be called once after traversal to close it.
		super(logTarget);
		this.handler = handler;
		try {
			handler.startDocument();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.zenvenix.tools.dbdump.ObjectActor#collectionStart(java.lang.Object, com.zenvenix.tools.dbdump.ObjectClassification, java.lang.Object)
	 */
	public Object collectionStart(Object object, ObjectClassification classification,Object pastObj) {
		
		// Read before pushing: the parent's field name, set by fieldValue, becomes the name
		// attribute.
		CopiedObjectInfo current = getStackTop();
		String className;
		pushObject(object, null);

		// Add this new field to our document.
		AttributesImpl atts = new AttributesImpl();
		if (current != null && current.getOrigField() != null) {
			atts.addAttribute("", "name", "name", "String", current
					.getOrigField());
		}
		
		className = className(object.getClass().getName());
		try {
			handler.startElement("", className, className, atts);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// The traverser records this null as the collection's past state.
		return null;
		
	}


	/* (non-Javadoc)
	 * @see com.zenvenix.tools.dbdump.ObjectActor#collectionElement(java.lang.Object, java.lang.Object, int, boolean, java.lang.Object)
	 */

	public void collectionElement(Object obj, Object elem, int depth,
			boolean subFields, Object pastValue) {

		try {
			// Elements with sub fields are written by their own objectStart, so only leaf
			// elements are emitted here.
			if (pastValue != null) {
				emitReference("CollectionElement", pastValue);
			} else if (!subFields) {
				emitContent("CollectionElement", elem, null);
			}
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}


	/* (non-Javadoc)
	 * @see com.zenvenix.tools.dbdump.ObjectActor#collectionEnd(java.lang.Object)
	 */

	public void collectionEnd(Object obj) throws Exception {
		
		processEnd();
	}
	

	/* (non-Javadoc)
	 * @see com.zenvenix.tools.dbdump.ObjectActor#mapElement(java.lang.Object, java.lang.Object, java.lang.Object, int, boolean, java.lang.Object)
	 */

	public void mapElement(Object map, Object key, Object value, int depth,
			boolean subField, Object pastObject) {
		try {
			// mapElement callbacks are invoked for objects which are being used
			// as the values of a map. This is the only way the XML generator
			// knows about maps.
			// Insert the element in the document with an attribute holding the
			// key. When the value has no sub fields, insert a child "value"
			// element with its contents and close the map element.

			AttributesImpl atts = new AttributesImpl();
			// A null key throws NullPointerException, which is not caught here and reaches the
			// traverser's callback handler.
			atts.addAttribute("", "key", "key", "String", key.toString());
			String elemName = "MapElement";
			handler.startElement("", elemName, elemName, atts);
			if (pastObject != null) {
				emitReference("value", pastObject);
				handler.endElement("", elemName, elemName);
			} else if (!subField) {
				String fieldName = "value";
				emitContent(fieldName, value, null);
				handler.endElement("", elemName, elemName);
			} else {
				// The value's own end closes the map element, as it closes a field element.
				getStackTop().origFieldName = elemName;
			}
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.zenvenix.tools.dbdump.ObjectActor#objectStart(java.lang.Object, int, boolean, java.lang.Object)
	 */

	public Object objectStart(Object obj, int depth, boolean subFields,Object pastStat)
			throws Exception {
		CopiedObjectInfo info;
		String className;
		// An object is being parsed. Create a new element in the document
		// identifying the type of the element. The XML requires that all
		// elements have closing tags, so a similar closing tag must be
		// generated in the objectEnd callback.
		AttributesImpl atts = new AttributesImpl();
		className = className(obj.getClass().getName());
		info = pushObject(obj, null);
		String attName = "obj_id";
		// An object reached with past state is written with a "reff" attribute instead of
		// "obj_id".
		if  ( pastStat!= null )
			attName = "reff";
		atts.addAttribute("", attName, attName, "long", Long.toString(info.getLocation(true)));
		handler.startElement("", className, className, atts);
		// The traverser stores this as the object's past state and later casts it back to
		// CopiedObjectInfo.
		return info;
	}

	/* (non-Javadoc)
	 * @see com.zenvenix.tools.dbdump.ObjectActor#fieldValue(java.lang.Object, com.zenvenix.Field, java.lang.Object, int, boolean, boolean, boolean, java.lang.Object)
	 */

	public void fieldValue(Object obj, Field fld, Object value, int depth,
			boolean subFields, boolean collection, boolean map, Object pastValue)
			throws Exception {
		String fieldName;

		fieldName = fld.getName();
		// The field element opened here stays open until processEnd closes it after the child's
		// class element. A value written earlier is not walked again, so its field element only
		// refers to it.
		if (pastValue != null) {
			emitReference(fieldName, pastValue);
		} else if (subFields || collection || map) {
			AttributesImpl atts;

			// The field type is determined to be either an Object, a Collection
			// or a Map. Add an element to the document with the name of the
			// field and mark the current top object with the name of the field.
			// This will be used, in the collectionStart method, to give a small
			// amount of extra information about objects in the XML output.
			// In the case of Collections and Maps, there might be multiple
			// Objects whose name will be a derivative of the field name, so
			// keep the name.
			atts = new AttributesImpl();
			handler.startElement("", fieldName, fieldName, atts);

			getStackTop().setOrigField(fld);

		} else {
			// The field type is determined to be a primitive or a primitive
			// type array. Add an element to the document with the same name as
			// the field and print its contents.

			emitContent(fieldName, value, fld);
		}
	}



	/**
	 * An empty element for a value written earlier, with its location when that is known.
	 */
	private void emitReference(String elemName, Object pastValue) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		if (pastValue instanceof CopiedObjectInfo)
			atts.addAttribute("", "reff", "reff", "long", Long.toString(((CopiedObjectInfo) pastValue).getLocation(true)));
		handler.startElement("", elemName, elemName, atts);
		handler.endElement("", elemName, elemName);
	}

	private void emitContent(String fieldName, Object value, Field fld)
			throws SAXException {
		AttributesImpl atts;
		int length;
		atts = new AttributesImpl();
		StringBuffer str = new StringBuffer();
		// Only an array is written entry by entry. length holds the full size, but at most
		// 2048 entries are printed, each followed by a comma: {1,2,3} gives length="3" and
		// "1,2,3,".
		if ((value != null) && value.getClass().isArray()) {
			int maxSize = 2048;
			length = Array.getLength(value);
			atts.addAttribute("", "length", "length", "int", Integer
					.toString(length));
			for (int i = 0; i < length && (i < maxSize); i++)
				str.append(Array.get(value, i)).append(",");
		} else {
			// A null value is written as the text "null".
			str.append(value);
		}
		// XML 1.0 allows no control character but tab, line feed and carriage return, nor U+FFFE
		// and U+FFFF, so each such character is written as the replacement character U+FFFD.
		char[] chars = str.toString().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "\uFFFD").toCharArray();

		handler.startElement("", fieldName, fieldName, atts);
		handler.characters(chars, 0, chars.length);
		handler.endElement("", fieldName, fieldName);

	}

	/**
	 * A root holding a plain value is written as a RootValue element with the value.
	 */
	public void rootValue(Object value) {
		try {
			emitContent("RootValue", value, null);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.zenvenix.tools.dbdump.ObjectActor#objectEnd(java.lang.Object)
	 */

	public void objectEnd(Object object) throws Exception {
		
		processEnd();
	}

	/**
	 * Each start callback pushes one entry and each end pops one, so starts and ends must pair; an
	 * unmatched end throws EmptyStackException. The class element closes first, then the parent's
	 * field element.
	 */
	void processEnd() throws Exception {

		String className;

		CopiedObjectInfo info = (CopiedObjectInfo) copiedObjects.pop();

		CopiedObjectInfo top = getStackTop();

		className = className(info.origObj.getClass().getName());
		handler.endElement("", className, className);

		if (top != null && (top.getOrigField() != null)) {
			String fieldName = top.getOrigField();
			handler.endElement("", fieldName, fieldName);
			// Closed once; the parent's next value opens its own element.
			top.origFieldName = null;
		}

	}

	CopiedObjectInfo pushObject(Object obj, Object copy) {
		CopiedObjectInfo copiedInfo;

		copiedInfo = new CopiedObjectInfo(obj, copy);
		copiedObjects.push(copiedInfo);

		return copiedInfo;
	}


	public void done() {
		
		try {
			handler.endDocument();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dots and the '$' of nested classes become underscores so the class name can be used as an
	 * element name, e.g. java.util.HashMap becomes java_util_HashMap.
	 */
	static String className(String name){
		return name.replaceAll("[.$]", "_");
	}

}
