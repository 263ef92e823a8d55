/*
 * Keeps a list of measuring probes as XML on the tracker, split between a read-only template
 * document and an editable user document that both travel over the CypherFtp client. Each public
 * and protected operation starts by calling readFile, which loads the template once and then
 * reuses it, but downloads the user document again every time, so each edit starts from the
 * current remote copy. Queries turn each Probe element into a flat Object array by reading its
 * children by position, with template probes placed before user probes. Edits change the user DOM
 * in place, and then updateFile serializes the whole user document and uploads it over the remote
 * user file.
 */
package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;

/**
 * Probe based DOM parsing
 *
 */
public class ProbeInfoParser {

	/**
	 * Template probes, parsed on the first readFile and reused afterwards; a probe found here is
	 * treated as standard and cannot be edited, removed, activated or read for calibration.
	 */
	private Document templateDoc = null;
	/**
	 * User probes, replaced by a fresh download on every readFile call; every edit is applied to
	 * this document before the whole document is uploaded.
	 */
	private Document userDoc = null;
	/**
	 * Client passed to TrackerCypher for every download and upload, and used directly by
	 * readFileContents and writeFileContents.
	 */
	private CypherFtp ftpClient = null;
	
	private final String templateFilePath = "C:\\Temp\\Probes\\ProbesTemplate.dat";
	/**
	 * Local destination written by updateFileLocal.
	 */
	private final String userFilePath = "C:\\Temp\\Probes\\ProbesUser.dat";
	/**
	 * Remote files: the template path is only read, while the user path is both downloaded and
	 * overwritten.
	 */
	private final String templateFileFtpPath = "\\data\\6dof_calibration_default.dat";
	private final String userFileFtpPath = "\\data\\6dof_calibration.dat";
	
	/**
	 * Minimum child count for a usable Probe element: ID, Name, AdapterName, Diameter, X, Y, Z,
	 * CalDate, CalTemp, Type, Active and Length, which makes twelve; Compensated and Factory may
	 * be missing.
	 */
	private final int NUM_ITEMS_PER_PROBE = 12;
	
	/**
	 * Tag names; addProbe appends the children in the same order that getProbeElements reads them
	 * by position.
	 */
	private final String rootProbesElement = "Probes";
	private final String probeElement = "Probe";
	private final String idElement = "ID";
	private final String nameElement = "Name";
	private final String adapterNameElement = "AdapterName";
	private final String diameterElement = "Diameter";
	private final String xElement = "X";
	private final String yElement = "Y";
	private final String zElement = "Z";
	private final String calDateElement = "CalDate";
	private final String calTempElement = "CalTemp";
	private final String typeElement = "Type";
	private final String activeElement = "Active";
	private final String lengthElement = "Length";
	private final String compensatedElement = "Compensated";
	private final String factoryElement = "Factory";

	/**
	 * Values stored as text in the Type element; addProbe only ever writes CUSTOM or SMART.
	 */
	private final int STANDARD = 0;
	private final int CUSTOM = 1;
	private final int SMART = 2;
	/**
	 * Values stored as text in the Active element; only 1 counts as active.
	 */
	private final int ACTIVE = 1;
	private final int INACTIVE = 0;
	
	boolean resetProbes = false;
	
	/**
	 * Also set as the output encoding when the user document is serialized, so the same charset is
	 * used for parsing and writing.
	 */
	String encodingName = "UTF-8";	// character formatting for XML parsing
		
	/**
	 * Stores the client only; nothing is fetched until the first operation calls readFile.
	 */
	ProbeInfoParser(CypherFtp ftpClient) { // Constructor
		this.ftpClient = ftpClient;
	}
	
	/**
	 * The template is required, so a missing or empty template raises an exception. An empty user
	 * file is optional and yields a document holding only a Probes root.
	 */
	private void readFile() throws TrackerException {
		if (templateDoc == null) {
			templateDoc = readFileFtp(templateFileFtpPath, true);
		}
		userDoc = readFileFtp(userFileFtpPath, false);
	}
	
	/**
	 * Local variant of readFileFtp with the same empty and required rules. Any failure, including
	 * a missing file, is reported as a TrackerException with one fixed message.
	 */
	private Document readFile(String filePath, boolean required) throws TrackerException {
		Document doc = null;	// document holding all the probe information in XML format
		try {
			// XML file parse for tags
			BufferedReader br = null;	
			File probesFile = new File(filePath);	// connecting file to buffer stream
			br = new BufferedReader(new FileReader(probesFile));		// driver is ready to read the file using buffer
			StringBuffer fileContents = new StringBuffer();
			String line;
			// Lines are joined with no separator, so line breaks between elements do not become
			// text nodes in the parsed DOM.
			while((line = br.readLine()) != null) {			// reading file contents
				fileContents.append(line);		
			}
			if (br != null) {						// close buffer
				br.close();
			}
			
			// The exception thrown here is caught by the catch below and rethrown with the same
			// text.
			if ((fileContents.length() == 0) && required) {
				throw new TrackerException("Failed to get probe information");
			}
			DocumentBuilder builder = null;	// new instance loader
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These two SAX features stop the parser from loading external general and parameter
			// entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();	
			// An empty optional file is not parsed, since an empty input is not a well-formed
			// document.
			if (fileContents.length() != 0) {
				// Load the doc using the string data
				doc = builder.parse(new ByteArrayInputStream(fileContents.toString().getBytes(encodingName)));
				doc.getDocumentElement().normalize();	// normalize text representation
			}
			else {
				// empty document; create the required elements
				doc = builder.newDocument();
				doc.appendChild(doc.createElement(this.rootProbesElement));
			}
		}
		catch (Exception e) {
			throw new TrackerException("Failed to get probe information");
		}
		
		return doc;
	}
	
	/**
	 * Used by readFile. The text comes from TrackerCypher.readFileContents, and a null result is
	 * treated like an empty one. Both a required-but-empty file and any parse error end as the
	 * same TrackerException.
	 */
	private Document readFileFtp(String filePath, boolean required) throws TrackerException {
		Document doc = null;	// document holding all the probe information in XML format
		try {
			String strFileContents = TrackerCypher.readFileContents(ftpClient, filePath);
			if ((strFileContents == null || strFileContents.length() == 0) && required) {
				throw new TrackerException("Failed to get probe information");
			}
			DocumentBuilder builder = null;	// new instance loader
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// A null or empty optional file gives a new document with just an empty Probes root,
			// so lookups find no probes and addProbe can still append under it.
			if (strFileContents != null && strFileContents.length() != 0) {
				// Load the doc using the string data
				doc = builder.parse(new ByteArrayInputStream(strFileContents.getBytes(encodingName)));
				doc.getDocumentElement().normalize();	// normalize text representation
			}
			else {
				// empty document; create the required elements
				doc = builder.newDocument();
				doc.appendChild(doc.createElement(this.rootProbesElement));
			}
		}
		catch (Exception e) {
			throw new TrackerException("Failed to get probe information");
		}
		
		return doc;
	}
	
	/**
	 * Downloads a file with the raw client handshake: receiveStart must answer
	 * OPENING_DATA_CONNECTION, and lines are appended with no separator until receiveLine returns
	 * null. Returns null rather than an empty string when nothing arrived.
	 */
	private String readFileContents(String filePath) throws TrackerException {
		
		StringBuffer fileContents = null;		
		int retc;
		try {		
			if (CypherFtp.OPENING_DATA_CONNECTION != (retc = ftpClient.receiveStart(filePath))) {
				throw new TrackerException("Failed to get probe data");			
			}
			fileContents = new StringBuffer();
			// An FtpNoResponseException during the read loop ends reading and keeps whatever lines
			// arrived so far.
			try {
				String line;
				while (null != (line = ftpClient.receiveLine())) {
					try {
					     if (line != null)
							fileContents.append(line);
						}
				    catch (NumberFormatException e) {
				   
					}
				}
			}
			catch (FtpNoResponseException e) {
			}
		} 
		catch (FtpException e) {
			throw new TrackerException("Failed to get probe data");		
		}		
		finally {
			// This finally block runs receiveEnd even after a failed start or read, and must get
			// DATA_PORT_CLOSED. A TrackerException thrown here replaces any exception already in
			// flight.
			try {
				if (CypherFtp.DATA_PORT_CLOSED != ftpClient.receiveEnd()) {
					throw new TrackerException("Failed to get probe data");		
				}
			}
			catch (FtpException e) {
				throw new TrackerException("Failed to get probe data");
			}						
		}
		if (fileContents == null || fileContents.length() == 0) {
			return null;
		}
		return fileContents.toString();
	}
	
	/**
	 * Uploads one string as the whole user file, using the same start, send and end handshake as
	 * readFileContents.
	 */
	private void writeFileContents(String fileContents) throws TrackerException {
		int retc;
		try {
			if (CypherFtp.OPENING_DATA_CONNECTION != (retc = ftpClient.sendStart(userFileFtpPath))) {
				throw new TrackerException("Failed to update probe data");			
			}
			ftpClient.sendLine(fileContents);
		}
		catch (FtpException e) {
			throw new TrackerException("Failed to update probe data");		
		}		
		finally {
			try {
				if (CypherFtp.DATA_PORT_CLOSED != ftpClient.sendEnd()) {
					throw new TrackerException("Failed to update probe data");		
				}						
			}
			catch (FtpException e) {
				throw new TrackerException("Failed to update probe data");
			}						
		}
	}

	/**
	 * Every save goes through this method, which delegates to updateFileFtp.
	 */
	private void updateFile() throws TrackerException {
		updateFileFtp();
	}
	
	/**
	 * Writes the user document, indented and in encodingName, to the local user path; any failure
	 * becomes a TrackerException.
	 */
	private void updateFileLocal() throws TrackerException {
		try {
			userDoc.getDocumentElement().normalize();	// normalize text representation
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(userDoc);
			StreamResult result = new StreamResult(new File(userFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, encodingName);
			transformer.transform(source, result);			
		}
		catch (Exception e) {
			throw new TrackerException("Failed to update probe information");
		}
	}
	
	/**
	 * Serializes the user document to a string and hands it to TrackerCypher.writeFileContents as
	 * a one-item list, replacing the remote user file. Failures in serialization or upload both
	 * become one TrackerException.
	 */
	private void updateFileFtp() throws TrackerException {
		try {
			// Normalizing merges adjacent text nodes before output, so each field is written as a
			// single text value.
			userDoc.getDocumentElement().normalize();	// normalize text representation
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, encodingName);
			// no indent (JDK 9+ indents 4): the lines are joined and the children read by position
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "0");
			DOMSource source = new DOMSource(userDoc);
			StringWriter strWriter = new StringWriter();
			StreamResult result = new StreamResult(strWriter);
			transformer.transform(source, result);
			String fileContents = strWriter.toString();
			
			ArrayList fileContentsArray = new ArrayList(1);
			fileContentsArray.add(fileContents);
			
			TrackerCypher.writeFileContents(ftpClient, userFileFtpPath, fileContentsArray);
		}
		catch (Exception e) {
			throw new TrackerException("Failed to update probe information");
		}
	}
	
	/**
	 * Returns the template probes and the user probes; smart user probes are only included if includeSmart is true
	 * @param includeSmart include smart probes from the user file
	 * @return one element array per probe
	 * @throws TrackerException
	 */
	protected Object[][] getProbes(boolean includeSmart) throws TrackerException {
		// Refreshes userDoc first, so the result reflects the current remote user file.
		readFile();

		Object[][] templateDocObjArray = null;
		Object[][] userDocObjArray = null;
		int totalNumProbes = 0;		
		if (templateDoc != null) {
			// Template probes always go through the one-argument filter, which drops smart probes
			// whatever includeSmart says.
			templateDocObjArray = getProbesFromList(templateDoc.getElementsByTagName(probeElement));
			totalNumProbes = templateDocObjArray.length;
		}
		if (userDoc != null) {
			userDocObjArray = getProbesFromList(userDoc.getElementsByTagName(probeElement), includeSmart);
			totalNumProbes += userDocObjArray.length;
		}
		// Merge both arrays into one
		Object[][] probesToken = new Object[totalNumProbes][];
		
		// Template rows fill indexes 0 to t-1 and user rows follow. For example, 3 template and 2
		// user probes give a 5-row array with the user rows at 3 and 4.
		if (templateDocObjArray != null) {
			System.arraycopy(templateDocObjArray, 0, probesToken, 0, templateDocObjArray.length);
		}
		if (userDocObjArray != null) {
			// The offset uses the template array's length; readFile either sets templateDoc or
			// throws, so that array exists by this point.
			System.arraycopy(userDocObjArray, 0, probesToken, templateDocObjArray.length, userDocObjArray.length);
		}
		
		return probesToken;
	}
	
	/**
	 * Returns the template probes and the user probes of the given adapter; smart user probes are only included
	 * if includeSmart is true
	 * @param adapterName
	 * @param includeSmart include smart probes from the user file
	 * @return one element array per probe
	 * @throws TrackerException if no probe is found for the adapter
	 */
	protected Object[][] getProbes(String adapterName, boolean includeSmart) throws TrackerException {
		// Same reload-then-merge flow as getProbes(boolean), restricted to one adapter.
		readFile();

		Object[][] templateDocObjArray = null;
		Object[][] userDocObjArray = null;
		int totalNumProbes = 0;		
		if (templateDoc != null) {
			templateDocObjArray = getProbesFromList(templateDoc.getElementsByTagName(probeElement), adapterName);
			totalNumProbes = templateDocObjArray.length;
		}
		if (userDoc != null) {
			userDocObjArray = getProbesFromList(userDoc.getElementsByTagName(probeElement), adapterName, includeSmart);
			totalNumProbes += userDocObjArray.length;
		}		
		// An empty result for the adapter is an error here, whereas the unfiltered getProbes
		// returns an empty array.
		if (totalNumProbes <= 0) {
			throw new TrackerException("No probes found for the adpater " + adapterName);
		}	
		// Merge both arrays into one
		Object[][] probesToken = new Object[totalNumProbes][];
		
		if (templateDocObjArray != null) {
			System.arraycopy(templateDocObjArray, 0, probesToken, 0, templateDocObjArray.length);
		}
		if (userDocObjArray != null) {
			System.arraycopy(userDocObjArray, 0, probesToken, templateDocObjArray.length, userDocObjArray.length);
		}		
		return probesToken;
	}
	
	/**
	 * Returns all probes in the list that are not smart probes
	 * @param list
	 * @return one element array per probe
	 */
	private Object[][] getProbesFromList(NodeList list) {
		return getProbesFromList(list, false);
	}
	
	/**
	 * Returns the probes in the list; smart probes are only included if includeSmart is true
	 * @param list
	 * @param includeSmart
	 * @return one element array per probe
	 */
	private Object[][] getProbesFromList(NodeList list, boolean includeSmart) {
		// Builds one row per Probe element in document order; elements with fewer than
		// NUM_ITEMS_PER_PROBE children are skipped without error.
		ArrayList probesList = new ArrayList();
		Object[][] probesToken = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i); 
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Type is read for every element even when smart probes are wanted. A missing Type
				// child or non-integer text therefore fails here with a NullPointerException or
				// NumberFormatException.
				boolean smartProbe = checkIfProbeTypeSmart(node);
				if (includeSmart || !smartProbe) {  
					NodeList probeElements = node.getChildNodes();
					if (probeElements.getLength() >= NUM_ITEMS_PER_PROBE) {
						probesList.add(getProbeElements(probeElements));
					}
				}
			}
		}
		
		int numProbes = probesList.size();
		probesToken = new Object[numProbes][];		
		for (int i = 0; i < numProbes; i++) {
			probesToken[i] = (Object[])probesList.get(i);
		}	
		return probesToken;
	}
	
	/**
	 * Returns all probes in the list with the same adapter name that are not smart probes
	 * @param list
	 * @param adapterName
	 * @return one element array per probe
	 * @throws TrackerException 
	 */
	private Object[][] getProbesFromList(NodeList list, String adapterName) throws TrackerException {
		return getProbesFromList(list, adapterName, false);
	}
	
	/**
	 * Returns the probes in the list with the same adapter name; smart probes are only included if includeSmart is true
	 * @param list
	 * @param adapterName
	 * @param includeSmart
	 * @return one element array per probe
	 */
	private Object[][] getProbesFromList(NodeList list, String adapterName, boolean includeSmart) throws TrackerException {
		// Filters the same way as the two-argument version, then keeps only probes whose
		// AdapterName text equals adapterName exactly (case-sensitive).
		ArrayList probesList = new ArrayList();
		Object[][] probesToken = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i); 
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				boolean smartProbe = checkIfProbeTypeSmart(node);
				if (includeSmart || !smartProbe) {  
					NodeList probeElements = node.getChildNodes();
					if (probeElements.getLength() >= NUM_ITEMS_PER_PROBE) {
						// Check AdapterName
						Element element = (Element)node;
						// AdapterName is found by tag name, not position, and must exist in every
						// probe that passes the size check.
						Node adapterNameNode = element.getElementsByTagName(adapterNameElement).item(0);
						String adapterNameInList = adapterNameNode.getTextContent();
						if (adapterNameInList.equals(adapterName)) {
							probesList.add(getProbeElements(probeElements));
						}						
					}
				}
			}
		}
		
		int numProbes = probesList.size();
		probesToken = new Object[numProbes][];		
		for (int i = 0; i < numProbes; i++) {
			probesToken[i] = (Object[])probesList.get(i);
		}	
		return probesToken;
	}	
	
	/**
	 * Type text must parse as an int: "2" is SMART, while "0" or "1" is not.
	 */
	private boolean checkIfProbeTypeSmart(Node node) {
		Element element = (Element)node;
		Node typeNode = element.getElementsByTagName(typeElement).item(0);
		int type = Integer.parseInt(typeNode.getTextContent());
		if (type == SMART) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads children strictly by position, so any extra node between the elements would shift
	 * every later field. The row holds 13 values: Name, AdapterName, Diameter, X, Y, Z, CalDate,
	 * CalTemp, Type, Active, Length, Compensated and Factory.
	 */
	private Object[] getProbeElements(NodeList elements) {
		int numElements = elements.getLength();
		int index = 0;
		ArrayList list = new ArrayList(15);		
		// Child 0 is the ID; it is read and discarded, so rows carry no ID.
		elements.item(index++).getTextContent();
		// Name and AdapterName are kept as strings.
		list.add(elements.item(index++).getTextContent());
		list.add(elements.item(index++).getTextContent());
		// Diameter, X, Y, Z, CalDate and CalTemp become Double; text that does not parse throws
		// NumberFormatException.
		list.add(Double.valueOf(elements.item(index++).getTextContent()));
		list.add(Double.valueOf(elements.item(index++).getTextContent()));
		list.add(Double.valueOf(elements.item(index++).getTextContent()));
		list.add(Double.valueOf(elements.item(index++).getTextContent()));
		list.add(Double.valueOf(elements.item(index++).getTextContent()));
		list.add(Double.valueOf(elements.item(index++).getTextContent()));
		// Type and Active become Integer and Length a Double, which leaves index at 12.
		list.add(Integer.valueOf(elements.item(index++).getTextContent()));
		list.add(Integer.valueOf(elements.item(index++).getTextContent()));
		list.add(Double.valueOf(elements.item(index++).getTextContent()));
		// Optional tail: with 12 children both Compensated and Factory default to 0. With 13,
		// Compensated is read from child 12 and Factory defaults to 0. With 14, both are read.
		if (index >= numElements) {
			// if compensated element does not exist add a 0 value
			list.add(new Integer(0));
		}
		else {
			list.add(Integer.valueOf(elements.item(index).getTextContent()));
		}
		if (++index >= numElements) {
			// if factory element does not exist add a 0 value
			list.add(new Integer(0));
		}
		else {
			list.add(Integer.valueOf(elements.item(index).getTextContent()));
		}
		index++;

		
		return list.toArray();
	}
	
	/**
	 * Adds an ordinary probe, stored with Type CUSTOM.
	 */
	protected void addProbe(String name, String adapterName, double diameter, double length, boolean factory) throws TrackerException {
		addProbe(name, adapterName, diameter, false, length, factory);
	}
	
	protected void addProbe(String name, String adapterName, double diameter, boolean smart, double length, boolean factory) throws TrackerException {
		// Validation runs before readFile, so bad arguments fail without a download.
		validateProbeElements(name, adapterName, diameter, length);
		
		readFile();

		// The name and adapter pair must be unused in both the template and the user document; the
		// match is on the combined ID text.
		if (checkIfProbeExists(name, adapterName)) {
			throw new TrackerException("Cannot add probe. Probe exists with this name for this adapter");
		}
		
		if (userDoc != null) {
			// The new Probe goes under the user document's first child, which for an empty
			// download is the Probes root that readFileFtp created.
			Node rootElem = userDoc.getFirstChild();
			Element probeElement = userDoc.createElement(this.probeElement);
			
			Node node = userDoc.createElement(idElement);
			// The ID is the name followed by the adapter name. For example, name "Ball6" and
			// adapter "AdA" give "Ball6AdA", the text getProbeNode later searches for.
			node.appendChild(userDoc.createTextNode(name+adapterName));
			probeElement.appendChild(node);
			
			node = userDoc.createElement(nameElement);
			node.appendChild(userDoc.createTextNode(name));
			probeElement.appendChild(node);

			node = userDoc.createElement(adapterNameElement);
			node.appendChild(userDoc.createTextNode(adapterName));
			probeElement.appendChild(node);
			
			node = userDoc.createElement(diameterElement);
			// String.valueOf turns 6.0 into "6.0", which Double.valueOf reads back unchanged.
			node.appendChild(userDoc.createTextNode(String.valueOf(diameter)));
			probeElement.appendChild(node);

			// X, Y, Z, CalDate and CalTemp start at "0" until updateProbeCalibration writes
			// measured values.
			node = userDoc.createElement(xElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(0)));
			probeElement.appendChild(node);
			
			node = userDoc.createElement(yElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(0)));
			probeElement.appendChild(node);
			
			node = userDoc.createElement(zElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(0)));
			probeElement.appendChild(node);
			
			node = userDoc.createElement(calDateElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(0)));
			probeElement.appendChild(node);
			
			node = userDoc.createElement(calTempElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(0)));
			probeElement.appendChild(node);
						
			int type;
			if (smart) {
				type = SMART;
			}
			else {
				type = CUSTOM;
			}
			node = userDoc.createElement(typeElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(type)));
			probeElement.appendChild(node);
			
			// New probes start inactive; changeActiveProbe is the way to activate them.
			node = userDoc.createElement(activeElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(INACTIVE)));
			probeElement.appendChild(node);
			
			node = userDoc.createElement(lengthElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(length)));
			probeElement.appendChild(node);
			
			// Writing Compensated and Factory gives every new probe all 14 children, so
			// getProbeElements reads both instead of defaulting them.
			node = userDoc.createElement(compensatedElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(0)));
			probeElement.appendChild(node);
			
			//Factory Element addition
			node = userDoc.createElement(factoryElement);
			node.appendChild(userDoc.createTextNode(String.valueOf(factory ? 1 : 0)));
			probeElement.appendChild(node);
	
			// The element is attached only once complete, and the whole user document is then
			// uploaded.
			rootElem.appendChild(probeElement);
			
			updateFile();
		}
	}
	
	/**
	 * Checks run in a fixed order: standard probe, existence in the user document, custom type,
	 * then inactive. The first one that fails decides the message, and smart probes are stopped by
	 * the custom check.
	 */
	protected void removeProbe(String name, String adapterName) throws TrackerException {

		readFile();

		if (checkIfProbeExists(name, adapterName, templateDoc)) {
			throw new TrackerException("Cannot remove a standard probe type");
		}
		
		Node node = getProbeNode(name, adapterName, userDoc);
		if (node == null) {
			throw new TrackerException("Probe does not exist");
		}
		
		if (!checkIfProbeTypeCustom(node)) {
			throw new TrackerException("Cannot remove probe if not custom type");
		}		
		
		if (checkIfProbeIsActive(node)) {
			throw new TrackerException("Cannot remove probe if active");
		}
		
		if (node != null) {
			// Detaches the node from its parent and uploads the shortened document.
			node.getParentNode().removeChild(node);
			updateFile();
		}
	}
	
	/**
	 * Returns true once the changes are saved.
	 */
	protected boolean modifyProbe(String newName, String oldName, String newAdapterName, String oldAdapterName, double newDiameter, double newLength) throws TrackerException {
		readFile();

		if (checkIfProbeExists(oldName, oldAdapterName, templateDoc)) {
			throw new TrackerException("Cannot modify a standard probe type");
		}

		Node node = getProbeNode(oldName, oldAdapterName, userDoc);
		if (node == null) {
			throw new TrackerException("Probe does not exist");
		}
		
		if (!checkIfProbeTypeCustom(node)) {
			throw new TrackerException("Cannot modify probe if not custom type");
		}		
		
		// New values are validated only after the old probe is found and confirmed custom. The
		// clash check that follows is skipped when neither the name nor the adapter changes, since
		// the probe would otherwise match itself.
		validateProbeElements(newName, newAdapterName, newDiameter, newLength);
		
		// Check if new name and adapter name already exists
		if ((!newName.equals(oldName) || !newAdapterName.equals(oldAdapterName)) && checkIfProbeExists(newName, newAdapterName)) {
			throw new TrackerException("Cannot modify probe. A probe with this name exists for this adpater");		
		}
		
		if (node != null) {
			Element element = (Element)node;		
			element.getElementsByTagName(nameElement).item(0).setTextContent(newName);
			element.getElementsByTagName(adapterNameElement).item(0).setTextContent(newAdapterName);
			element.getElementsByTagName(diameterElement).item(0).setTextContent(String.valueOf(newDiameter));
			// The ID is rebuilt from the new pair so that later lookups by the new name and
			// adapter find this node.
			element.getElementsByTagName(idElement).item(0).setTextContent(newName+newAdapterName);
			element.getElementsByTagName(lengthElement).item(0).setTextContent(String.valueOf(newLength));
			updateFile();
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Name and adapter must be non-empty and diameter strictly above 0, so 0.0 or -1.5 is
	 * rejected. A null name or adapter throws NullPointerException from equals.
	 */
	private void validateProbeElements(String name, String adapterName, double diameter, double length) throws TrackerException {
		if (name.equals("")) {
			throw new TrackerException("Probe name cannot be empty");
		}
		if (adapterName.equals("")) {
			throw new TrackerException("Adpater name cannot be empty");
		}
		if (diameter <= 0.0) {
			throw new TrackerException("Diameter should be greater than 0");
		}
	}
	
	/**
	 * True if the combined ID appears in either document; the template is checked first.
	 */
	private boolean checkIfProbeExists(String name, String adapterName) {
		if (checkIfProbeExists(name, adapterName, templateDoc)) {
			return true;
		}
		
		if (checkIfProbeExists(name, adapterName, userDoc)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A null document counts as not found.
	 */
	private boolean checkIfProbeExists(String name, String adapterName, Document doc) {
		if (doc != null && getProbeNode(name, adapterName, doc) != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Looks only in userDoc; returns false when the probe is missing or its Type is not 1.
	 */
	private boolean checkIfProbeTypeCustom(String name, String adapterName) {
		Node node = getProbeNode(name, adapterName, userDoc);
		if (node != null) {
			Element element = (Element)node;
			Node typeNode = element.getElementsByTagName(typeElement).item(0);
			int type = Integer.parseInt(typeNode.getTextContent());
			if (type == CUSTOM) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Standard probes are rejected with a message that depends on activate.
	 */
	public void changeActiveProbe(String name, String adapterName, boolean activate) throws TrackerException {
		readFile();

		// If activate reset other probes for the adapter
		if (checkIfProbeExists(name, adapterName, templateDoc)) {
			String strMsg = "";
			if (activate) {
				strMsg = "Cannot activate a standard probe type";
			}
			else {
				strMsg = "Cannot deactivate a standard probe type";
			}		
			throw new TrackerException(strMsg);
		}

		Node node = getProbeNode(name, adapterName, userDoc);
		if (node == null) {
			throw new TrackerException("Probe does not exist");
		}
		
		if (userDoc != null) {
			if (activate) {
				// Before the target is set ACTIVE, Active is cleared on every user probe whose ID
				// equals its own Name followed by adapterName. That means probes created with this
				// adapter, including the target itself.
				resetAllProbesInList(adapterName);
				Element element = (Element)node;
				element.getElementsByTagName(activeElement).item(0).setTextContent(Integer.toString(ACTIVE));
			}
			else {
				Element element = (Element)node;
				// Deactivating touches only the target probe.
				element.getElementsByTagName(activeElement).item(0).setTextContent(Integer.toString(INACTIVE));			
			}
			updateFile();
		}		
	}
	
	/**
	 * Scans user probes in document order and stops at the first whose Active is 1; template
	 * probes are never considered. If that probe is smart and includeSmart is false, the scan
	 * still ends there and the method throws. If the probe has fewer than NUM_ITEMS_PER_PROBE
	 * children, it returns null instead of a row.
	 */
	public Object[] getActiveProbe(boolean includeSmart) throws TrackerException {
		boolean found = false;
		int activeElementValue = 0;
		Object[] probeElements = null;
		
		readFile();
		
		if (userDoc != null) {
			NodeList list = userDoc.getElementsByTagName(probeElement);
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i); 
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element)node;
					String type = element.getElementsByTagName(typeElement).item(0).getTextContent();
					Node activeNode = element.getElementsByTagName(activeElement).item(0);
					activeElementValue = Integer.parseInt(activeNode.getTextContent());
					if (activeElementValue == ACTIVE) {
						int typeElementValue = Integer.parseInt(type);
						if (!includeSmart && typeElementValue == SMART) {  
							break;
						}
						else {
							found = true;
							NodeList probeElementsList = node.getChildNodes();
							if (probeElementsList.getLength() < NUM_ITEMS_PER_PROBE) {
								return null;
							}
							probeElements = getProbeElements(probeElementsList);
							break;
						}
					}
				}
			}
		}
		
		if (!found) {
			throw new TrackerException("There is no active probe");
		}
		
		return probeElements;
	}
	
	/**
	 * Searches userDoc only; a missing probe counts as not active.
	 */
	private boolean checkIfProbeIsActive(String name, String adapterName) {
		if (userDoc != null) {
			Node node  = getProbeNode(name, adapterName, userDoc);
			if (node != null) {
				Element element = (Element)node;			
				Node activeNode = element.getElementsByTagName(activeElement).item(0);
				int active = Integer.parseInt(activeNode.getTextContent());
				if (active == ACTIVE) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Linear search returning the first Probe whose ID text equals name plus adapterName. For
	 * example, "Ball6" and "AdA" match ID "Ball6AdA". Every scanned Probe needs an ID child.
	 * Returns null for a null document or no match.
	 */
	private Node getProbeNode(String name, String adapterName, Document doc) {
		if (doc != null) {
			String id = name + adapterName;
			
			NodeList list = doc.getElementsByTagName(probeElement);
			for (int i = 0, len = list.getLength(); i < len; i++) {
				Node node = list.item(i); 
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element)node;
					String nodeId = element.getElementsByTagName(idElement).item(0).getTextContent();
					if (nodeId.equals(id)) {
						return node;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Active text must parse as an int, and only 1 counts as active.
	 */
	private boolean checkIfProbeIsActive(Node node) {
		if (node != null) {
			Element element = (Element)node;
			Node activeNode = element.getElementsByTagName(activeElement).item(0);
			int activeElementValue = Integer.parseInt(activeNode.getTextContent());
			if (activeElementValue == ACTIVE) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Only Type 1 passes, which keeps edits and removal away from smart probes.
	 */
	private boolean checkIfProbeTypeCustom(Node node) {
		if (node != null) {
			Element element = (Element)node;
			Node typeNode = element.getElementsByTagName(typeElement).item(0);
			int type = Integer.parseInt(typeNode.getTextContent());
			if (type == CUSTOM) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sets Active to INACTIVE on every user probe and uploads; template probes are not touched.
	 */
	protected void resetAllProbes() throws TrackerException {
		readFile();
		resetAllProbesInList();
		if (userDoc != null) {
			updateFile();
		}
	}

	/**
	 * Each user Probe must have an Active child, otherwise getTextContent-free setTextContent on a
	 * null item fails.
	 */
	private void resetAllProbesInList() {
		if (userDoc != null) {
			NodeList list = userDoc.getElementsByTagName(probeElement);
			for (int i = 0, len = list.getLength(); i < len; i++) {
				Node node = list.item(i); 
				if (node.getNodeType() == Node.ELEMENT_NODE) {		
					Element element = (Element)node;			
					Node activeNode = element.getElementsByTagName(activeElement).item(0);
					activeNode.setTextContent(Integer.toString(INACTIVE));
				}
			}
		}
	}
	
	/**
	 * Returns silently when the pair is already in the user document. Otherwise it calls addProbe
	 * with smart set to true, which downloads the user document again, validates the arguments and
	 * still rejects a pair found in the template.
	 */
	protected void addSmartProbe(String name, String adapterName, double diameter, double length, boolean factory) throws TrackerException {
		
		readFile();
		
		if (userDoc != null) {
			if (checkIfProbeExists(name, adapterName, userDoc)) {
				return;
			}
			else {
				addProbe(name, adapterName, diameter, true, length, factory);
			}
		}		
	}
	
	// For custom probes. Get the calibration values from the NodeList
	public double[] getCalibrationValues(String name, String adapterName) throws TrackerException {
		// Result order is X, Y, Z, CalDate; CalTemp is not included.
		double[] calibrationValues = new double[4];
		
		readFile();
		
		// Same gatekeeping as modifyProbe: standard, missing and non-custom probes each throw
		// before any value is read.
		if (checkIfProbeExists(name, adapterName, templateDoc)) {
			throw new TrackerException("Cannot activate a a standard probe type");
		}

		Node node = getProbeNode(name, adapterName, userDoc);
		if (node == null) {
			throw new TrackerException("Probe does not exist");
		}
		
		if (!checkIfProbeTypeCustom(node)) {
			throw new TrackerException("Cannot activate a probe if not custom type");
		}		
		
		if (node != null) {
			Element element = (Element)node;	
			calibrationValues[0] = Double.parseDouble(element.getElementsByTagName(xElement).item(0).getTextContent());
			calibrationValues[1] = Double.parseDouble(element.getElementsByTagName(yElement).item(0).getTextContent());
			calibrationValues[2] = Double.parseDouble(element.getElementsByTagName(zElement).item(0).getTextContent());
			calibrationValues[3] = Double.parseDouble(element.getElementsByTagName(calDateElement).item(0).getTextContent());
		}
		
		return calibrationValues;
	}
	
	/**
	 * Writes the calibration values into the probe's existing children and uploads; compensate is
	 * stored as 1 or 0.
	 */
	public void updateProbeCalibration(String name, String adapterName, double x, double y, double z, double calibTemp, 
		double calibDate, boolean compensate) throws TrackerException {
		readFile();
		
		if (checkIfProbeExists(name, adapterName, templateDoc)) {
			throw new TrackerException("Cannot modify a standard probe type");
		}

		Node node = getProbeNode(name, adapterName, userDoc);
		if (node == null) {
			throw new TrackerException("Probe does not exist");
		}
		
		if (!checkIfProbeTypeCustom(node)) {
			throw new TrackerException("Cannot modify probe if not custom type");
		}		
		if (node != null) {
			Element element = (Element)node;		
			// Doubles are stored through String.valueOf, so 1.25 becomes "1.25".
			element.getElementsByTagName(xElement).item(0).setTextContent(String.valueOf(x));
			element.getElementsByTagName(yElement).item(0).setTextContent(String.valueOf(y));
			element.getElementsByTagName(zElement).item(0).setTextContent(String.valueOf(z));
			element.getElementsByTagName(calTempElement).item(0).setTextContent(String.valueOf(calibTemp));
			element.getElementsByTagName(calDateElement).item(0).setTextContent(String.valueOf(calibDate));
			
			// this is for backwards compatibility with older probe files so maybe adding an element that does not exist
			Node compensateElementNode = element.getElementsByTagName(compensatedElement).item(0);		
			// When Compensated is missing, it is created and appended as the last child of the
			// probe.
			if (compensateElementNode == null) {
				Element compensateElement = userDoc.createElement(compensatedElement);
				compensateElement.appendChild(userDoc.createTextNode(String.valueOf(compensate ? 1 : 0)));		
				node.appendChild(compensateElement);
			}
			else {
				compensateElementNode.setTextContent(String.valueOf(compensate ? 1 : 0));
			}	
			updateFile();
		}
		
	}
	
	/**
	 * Clears Active on each user probe whose ID is its own Name followed by adapterName. For
	 * example, with adapter "AdA", a probe named "Ball6" with ID "Ball6AdA" is cleared.
	 */
	private void resetAllProbesInList(String adapterName) {
		if (userDoc != null) {
			NodeList list = userDoc.getElementsByTagName(probeElement);
			for (int i = 0, len = list.getLength(); i < len; i++) {
				Node node = list.item(i); 
				if (node.getNodeType() == Node.ELEMENT_NODE) {		
					Element element = (Element)node;
					String name = element.getElementsByTagName(nameElement).item(0).getTextContent();
					String nodeId = element.getElementsByTagName(idElement).item(0).getTextContent();
					if (nodeId.equals(name + adapterName)) {
						Node activeNode = element.getElementsByTagName(activeElement).item(0);
						activeNode.setTextContent(Integer.toString(INACTIVE));
					}
				}
			}
		}
	}
	
	/**
	 * Works like getActiveProbe(boolean), but only probes whose AdapterName equals adapterName are
	 * candidates. The first active one for that adapter decides the result by the same smart and
	 * size rules.
	 */
	public Object[] getActiveProbe(boolean includeSmart, String adapterName) throws TrackerException {
		boolean found = false;
		int activeElementValue = 0;
		Object[] probeElements = null;
		
		readFile();
		
		if (userDoc != null) {
			NodeList list = userDoc.getElementsByTagName(probeElement);
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i); 
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element)node;
					// AdapterName, Type and Active are read before the match test, so every user
					// Probe must have all three.
					String adapterNameInList = element.getElementsByTagName(adapterNameElement).item(0).getTextContent();
					String type = element.getElementsByTagName(typeElement).item(0).getTextContent();
					Node activeNode = element.getElementsByTagName(activeElement).item(0);
					activeElementValue = Integer.parseInt(activeNode.getTextContent());
					if (adapterNameInList.equals(adapterName) && activeElementValue == ACTIVE) {
						int typeElementValue = Integer.parseInt(type);
						if (!includeSmart && typeElementValue == SMART) {  
							break;
						}
						else {
							found = true;
							NodeList probeElementsList = node.getChildNodes();
							if (probeElementsList.getLength() < NUM_ITEMS_PER_PROBE) {
								return null;
							}
							probeElements = getProbeElements(probeElementsList);
							break;
						}
					}
				}
			}
		}
		
		if (!found) {
			throw new TrackerException("There is no active probe");
		}
		
		return probeElements;
	}
	
	/**
	 * Removes every user probe whose Type is 1; smart and other types stay. The document is
	 * uploaded even when nothing was removed.
	 */
	protected void removeAllProbes() throws TrackerException { 
		readFile();
		
		if (userDoc != null) { 
			NodeList list = userDoc.getElementsByTagName(probeElement); 

			// Delete from end of array to start
			for (int i = list.getLength()-1; i >= 0; i--) { 
				// The list from getElementsByTagName is live and shrinks on each removal; walking
				// from the end keeps the indexes of unvisited nodes unchanged.
				Node node = list.item(i);  
				if (node != null && node.getNodeType() == Node.ELEMENT_NODE) { 
					Element element = (Element)node; 
					Node typeElement = element.getElementsByTagName(this.typeElement).item(0); 
					int type = Integer.parseInt(typeElement.getTextContent()); 
					if (type == CUSTOM) { 
						node.getParentNode().removeChild(node);
					} 
				}
			} 
			updateFile(); 
		} 		
	}	
		
	/**
	 * Removes user probes that are CUSTOM and have Factory 1. Probes without a Factory element are
	 * skipped and kept, and the document is uploaded even if none match.
	 */
	protected void removeAllFactoryProbes() throws TrackerException { 
		readFile();
		
		if (userDoc != null) { 
			NodeList list = userDoc.getElementsByTagName(probeElement); 

			// Delete from end of array to start
			for (int i = list.getLength()-1; i >= 0; i--) { 
				Node node = list.item(i);  
				if (node != null && node.getNodeType() == Node.ELEMENT_NODE) { 
					Element element = (Element)node; 
					String strType = element.getElementsByTagName(this.typeElement).item(0).getTextContent(); 
					Node factoryElement = element.getElementsByTagName(this.factoryElement).item(0);
					String strfactory = null;
					if (factoryElement != null) {
						strfactory = factoryElement.getTextContent();
					}else{
						continue;
					}
					// Type and Factory text must both parse as ints, or NumberFormatException
					// stops the whole pass before any upload.
					int type = Integer.parseInt(strType); 
					int factory = Integer.parseInt(strfactory); 
					if (type == CUSTOM && factory == 1) { 
						node.getParentNode().removeChild(node);
					} 
				}
			} 
			updateFile(); 
		} 		
	}	
}
