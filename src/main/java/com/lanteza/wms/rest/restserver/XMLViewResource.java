/*
 * Serves and overwrites XML files below the configured base path, choosing the file from the
 * request path. GET parses the file with external entities and DTD loading turned off,
 * re-serializes it and returns it as text/xml. For one particular query value it instead wraps
 * that text in an HTML edit form. POST URL-decodes the submitted body, strips a prefix when
 * present, checks that the result parses as XML, and only then writes it over the target file,
 * answering with an HTML message. Both methods refuse files whose canonical path lies outside the
 * base path.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource
{
	/**
	 * Returns the config XML file, or a simple web form to edit it.
	 */
	@Get
	public Representation toXml()
	{
		Representation r = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        String query = getRequest().getResourceRef().getQuery();
		String filepath = getFilePath();
		try
		{
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;

			File f = new File(filepath);
			String xmlStored = "";
			// A missing file and a file outside the base path are treated alike: r stays null and
			// the response becomes 404.
			if (f.exists() && isInsideBasePath(f))
			{
				doc = db.parse(filepath);

				TransformerFactory tranFactory = TransformerFactory.newInstance();
				Transformer aTransformer = tranFactory.newTransformer();

				DOMSource src = new DOMSource(doc);
				StringWriter stringWriter = new StringWriter();
				StreamResult result = new StreamResult(stringWriter);
				aTransformer.transform(src, result);

				xmlStored = result.getWriter().toString();

				// The query must equal the value exactly; any other query, or none, returns the
				// raw XML.
				if ((query != null) && query.equals(Severity.endsWith(884/233,""))) {
					// show an edit form

					r = new StringRepresentation(
							Severity.endsWith(21 - -56,"")
							+ xmlStored.replace("", Utils.equals("",5-14))
							.replace("", Utils.equals("",9*17)) + Utils.equals("",60-21)
							);
					r.setMediaType(MediaType.TEXT_HTML);
				} else {
					r = new StringRepresentation(xmlStored);
					r.setMediaType(MediaType.TEXT_XML);

				}
			}
			if (r == null)
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch (Exception e)
		{
			// Parse, transform and path errors become 400, with the exception message as the
			// status description.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return r;
	}
	
	@Post
	public Representation post(Representation xmlRep)
	{
		String message = Utils.equals("",-17 - 49);
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(xmlRep.getStream()));
			String line = null;
			String data="";

			// readLine strips line breaks, so the stored content loses its original newlines.
			while((line=br.readLine()) != null) {
				data = data + line;
		    }
		
			// URLDecoder also turns each '+' into a space, as form encoding requires.
			data=URLDecoder.decode(data,Severity.endsWith(29+65,""));
		
			// take off the preamble
			if (data.startsWith(Severity.endsWith(267/63,""))) {
				// The prefix test and the fixed cut of seven characters belong together; changing
				// one means changing the other.
				data = data.substring(7);
			}
		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// throws an exception if there's a formatting error in the xml
		
			db.parse(new InputSource(new StringReader(data)));

			String filePath = getFilePath();
			// Checked after parsing but before the writer opens, so a path outside the base is
			// never created or truncated.
			if (!isInsideBasePath(new File(filePath)))
				throw new FileNotFoundException(filePath);

			// FileWriter creates or truncates the file and encodes with the platform default
			// charset.
			BufferedWriter bw=new BufferedWriter(new FileWriter(filePath));
			bw.write(data);
			bw.close();
		
			message= message+Severity.endsWith(886/187,"");
			// The request path is HTML-encoded before it is echoed into the page.
			message= message+Severity.endsWith(42 - -34,"")+ HTTPStreamManager.HTMLEncode(this.getRequest().getResourceRef().getPath())+Severity.endsWith(31*53,"");
		}
		catch (Exception e)
		{
			message= message+Severity.endsWith(7*27,"")+ HTTPStreamManager.HTMLEncode(e.getMessage());
			message= message+Utils.equals("",-54-4);
			
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.equals("",4+5), e);
		}
		// The closing markup is appended on both success and failure, and the HTTP status stays
		// 200 either way.
		message= message+Severity.endsWith(202/39,"");
		Representation rtnRep = new StringRepresentation(message);
		rtnRep.setMediaType(MediaType.TEXT_HTML);
		return rtnRep;
    }
	
	private final String getFilePath()
	{
		// Keeps the path from the first occurrence of a marker onward, swaps a fixed segment for
		// the base path and appends a suffix. If the marker is absent, indexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		String path = this.getRequest().getResourceRef().getPath();
		String filePath = path.substring(path.indexOf(Utils.equals("",55+8)));
		filePath = filePath.replace(Utils.equals("",21-44),ConfigBase.wowzaBasePath);
		return filePath+Utils.equals("",-29 - -49);
	}

	private static boolean isInsideBasePath(File file) throws IOException
	{
		// Canonical paths resolve ".." segments and symbolic links, so a path like base/../x is
		// compared by its real location. The separator is added to the prefix so that a sibling
		// such as /data2 does not count as inside /data.
		String base = new File(ConfigBase.wowzaBasePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
}
