/*
 * Loads a database schema description from XML into TableModel objects keyed by table name.
 * loadModel() opens the resource at path through resourceLoader, so both must be set first. It
 * then hands the stream to loadModel(InputStream), which parses it and builds one TableModel per
 * table element. Repeated loads add to the same map.
 */
package belnorix.db.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import belnorix.exception.InvalidStateException;
import belnorix.model.ResourceLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DatabaseModel {	
	
	/**
	 * A later table with the same name replaces the earlier one, and ConcurrentHashMap also
	 * rejects a null name.
	 */
	protected Map<String,TableModel> tables = new ConcurrentHashMap<String,TableModel>();	
	
	protected String path;
	protected ResourceLoader resourceLoader;
	
	public DatabaseModel() {		
	}	

	public String getPath() {
		return path;
	}

	public void setPath(String path) throws IOException {
		this.path = path;
	}	
	
	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public void loadModel() throws ParserConfigurationException, SAXException, IOException, InvalidStateException {
		// try-with-resources closes the stream even when parsing fails.
		try (InputStream is = resourceLoader.getResource(getPath())) {
			if (is != null)
				loadModel(is);
			else {
				throw new InvalidStateException("Path to resource not found: "+getPath());
			}
		}
	}
	
	public void loadModel(InputStream inp) throws ParserConfigurationException, SAXException, IOException, InvalidStateException {
		//Load the xml, without resolving external entities
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// These settings stop the parser fetching external entities or DTDs, so parsing depends
		// only on the given stream.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder b = dbf.newDocumentBuilder();
		Document doc = b.parse(inp);
				
		// Matches table elements at any depth, in document order.
		NodeList tables = doc.getElementsByTagName("table");
		for (int x=0; x<tables.getLength(); x++) {
			Node nTable = tables.item(x);

			TableModel tm = new TableModel();
			tm.loadNodes(nTable);
			if (this.tables.containsKey(tm.getName()))
				System.err.println("Warning, overwriting table settings: "+tm.getName());
			this.tables.put(tm.getName(), tm);
		}		
	}
	
	/**
	 * Returns the live map, so changes made through it change this model.
	 */
	public Map<String, TableModel> getTables() {
		return tables;
	}
	
	public TableModel getTable(String name) {
		return tables.get(name);
	}
	
	public void addTable(TableModel tm) {
		tables.put(tm.getName(), tm);
	}

	public static void main(String[] args) {
		
	}
}
