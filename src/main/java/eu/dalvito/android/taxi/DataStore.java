/*
 * Builds the app's Data model by SAX-parsing the XML file data.dat from the app's private storage,
 * and keeps it in one shared instance. That instance is itself the ContentHandler. startElement
 * creates the Data, locations, companies and services, and links each service with its company and
 * with the locations it references, using currentCompany and currentService to track where the
 * parse is. characters and endElement collect params and validity text while the matching flag is
 * set. getData loads the file lazily on first use, and callers get null while no load has
 * succeeded.
 */
package eu.dalvito.android.taxi;

import android.content.Context;

import eu.dalvito.android.taxi.dto.Company;
import eu.dalvito.android.taxi.dto.Data;
import eu.dalvito.android.taxi.dto.Location;
import eu.dalvito.android.taxi.dto.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DataStore implements ContentHandler {

	/**
	 * Created when the class loads; the private constructor keeps it the only instance, so every
	 * caller shares its data and its parse state.
	 */
	private static DataStore instance = new DataStore();

	private Data data;
	private Company currentCompany;
	private Service currentService;
	
	/**
	 * Each flag is true from its start tag until the next end tag of any element; characters uses
	 * them to decide where text goes.
	 */
	boolean isInParams = false;
	boolean isInValidity = false;
	
	private DataStore(){}
	
	public static DataStore getInstance(){
		return instance;
	}
	
	/**
	 * Parses into the shared instance, not a new one. A missing file makes openFileInput throw
	 * FileNotFoundException, an IOException, before anything is parsed. The stream is closed even
	 * when parsing throws.
	 */
	public static void loadData(Context ctx) throws IOException{
		InputStream is = ctx.openFileInput("data.dat");
		try {
			getInstance().setDataXML(is);
		} finally {
			is.close();
		}
		
		System.out.println("data parsed." + new Date());
	}
	
	/**
	 * Loads only while data is null, so after a failed load every call tries again. An IOException
	 * is printed and null is returned, which refilter in LocationsActivity handles.
	 */
	public Data getData(Context ctx) {
		if (data == null){
			try {
				loadData(ctx);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * Returns true when the parse completes. It returns false when the parser can't be set up or
	 * the document fails to read or parse, and those errors are printed, not thrown. data is
	 * assigned in startElement, so a later call with another document replaces it once that
	 * document's data element is reached.
	 */
	public boolean setDataXML(InputStream xml){
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// elements are matched on localName, which only a namespace-aware parser fills
			spf.setNamespaceAware(true);
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(this);
			
			xr.parse(new InputSource(xml));
			
			return true;
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may deliver the text in several chunks: each is appended to what came before.
		if (isInParams)
			currentService.setParams((currentService.getParams() == null ? "" : currentService.getParams()) + new String(ch, start, length));
		else if (isInValidity)
			currentService.setValidity((currentService.getValidity() == null ? "" : currentService.getValidity()) + new String(ch, start, length));
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		isInParams = false;
		isInValidity = false;
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		
	}

	@Override
	public void startDocument() throws SAXException {
		// The singleton is reused across parses, so the position and flags left by an earlier,
		// possibly aborted, parse are cleared here. data is kept until a new data element replaces
		// it.
		currentCompany = null;
		currentService = null;
		isInParams = false;
		isInValidity = false;		
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		// Each data element starts a fresh Data, so every branch below needs one to have come
		// earlier in the document.
		if ("data".equals(localName)){
			data = new Data();
			data.setVersion(atts.getValue("version"));
			data.setTimestamp(atts.getValue("timestamp"));		
			System.out.println(data);
		}
		else if ("location".equals(localName)){			
			String ref = atts.getValue("reference");
			// A reference needs the location defined earlier and must follow a service element,
			// since it uses data.findLocationById and currentService. The link goes both ways: the
			// location joins the service's list and the service joins the location's list, each
			// list created when absent.
			if (ref != null){
				// reference to an already defined location: link it with the current service
				Location l = data.findLocationById(ref);
				List<Location> locations = currentService.getLocations(); 
				if (locations == null){
					locations = new ArrayList<Location>();
					currentService.setLocations(locations);
				}
				List<Service> services = l.getSerivces();
				if (services == null){
					services = new ArrayList<Service>();
					l.setSerivces(services);
				}
				services.add(currentService);
				locations.add(l);
			}
			else {			
				Location l = new Location();
				l.setId(atts.getValue("id"));
				l.setLabel(atts.getValue("label"));
				l.setName(atts.getValue("name"));
				// parseDouble throws NumberFormatException for a missing or non-numeric lat or
				// lon. setDataXML does not catch it, so it reaches the caller.
				l.setLat(Double.parseDouble(atts.getValue("lat")));
				l.setLon(Double.parseDouble(atts.getValue("lon")));
				
				List<Location> locations = data.getLocations();
				if (locations == null){
					data.setLocations(new ArrayList<Location>());
				}
				data.addLocation(l);
			}
		}
		else if ("company".equals(localName)){
			Company c = new Company();
			// Later service elements attach to this company until the next company element.
			currentCompany = c;					
			c.setName(atts.getValue("name"));
			c.setPhone(atts.getValue("phone"));
			c.setWeb(atts.getValue("web"));
			
			List<Company> companies = data.getCompanies();
			if (companies == null){
				companies = new ArrayList<Company>();
				data.setCompanies(companies);
			}
			companies.add(c);
		}
		else if ("service".equals(localName)){
			// A service needs an earlier company element. It is added both to that company's list
			// and to data through addService, and it becomes currentService for the location
			// references and the params or validity text that follow.
			Service s = new Service();
			currentService = s;
			s.setId(atts.getValue("id"));
			s.setType(atts.getValue("type"));
			s.setCompany(currentCompany);
			
			List<Service> services = currentCompany.getServices();
			if (services == null){
				services = new ArrayList<Service>(); 
				currentCompany.setServices(services);
			}
			services.add(s);
			data.addService(s);
		}
		else if ("params".equals(localName)) {
			isInParams = true;
		}
		else if ("validity".equals(localName)) {
			isInValidity = true;
		}
			
		
	}	
	
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		
	}
		
}
