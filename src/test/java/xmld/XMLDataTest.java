/*
 * Exercises XMLData, which loads XML from strings, files, URIs, streams or DOM nodes and reads,
 * writes, creates and appends nodes through XPath-like paths. It also exercises XPathNodeBuilder,
 * which creates the node a path names. Several tests show that DOM objects passed in or handed out
 * are copies, so changes on one side do not reach the other.
 */
package xmld;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLDataTest {

	private static final String LIBRI = "<libri><libro><titolo>1984</titolo></libro></libri>";

	/**
	 * JUnit gives each test a fresh temporary directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	@Test
	public void caricaDocumenti() throws Exception{
		assertEquals("1984", XMLData.fromXML(LIBRI).read("/libri/libro/titolo"));
		assertEquals("caff\u00e8", XMLData.fromXML("<a>caff\u00e8</a>", StandardCharsets.UTF_8).read("/a"));
		// The declared ISO-8859-1 encoding does not garble the Java string: the accented character
		// reads back unchanged.
		assertEquals("caff\u00e8", XMLData.fromXML("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caff\u00e8</a>").read("/a"));
		File file = cartella.newFile("libri.xml");
		Files.write(file.toPath(), LIBRI.getBytes(StandardCharsets.UTF_8));
		assertEquals("1984", XMLData.fromFile(file).read("/libri/libro/titolo"));
		assertEquals("1984", XMLData.fromFile(file.toURI().toString()).read("/libri/libro/titolo"));
		assertEquals("1984", XMLData.fromStream(new ByteArrayInputStream(LIBRI.getBytes(StandardCharsets.UTF_8))).read("/libri/libro/titolo"));
		try{
			XMLData.fromXML("<libri>");
			fail();
		}catch(SAXException e){
		}
	}

	@Test
	public void caricaDaNodoCopiandolo() throws Exception{
		Document documento = XMLData.fromXML(LIBRI).toDocument();
		XMLData daDocumento = XMLData.fromNode(documento);
		Element libro = (Element) documento.getElementsByTagName("libro").item(0);
		XMLData daElemento = XMLData.fromNode(libro);
		daDocumento.write("/libri/libro/titolo", "Noi");
		daElemento.write("/libro/titolo", "Noi");
		// fromNode works on copies: writing through either XMLData leaves the original element's
		// text and its owner document untouched.
		assertEquals("1984", libro.getTextContent());
		assertSame(documento, libro.getOwnerDocument());
		assertEquals("Noi", daElemento.read("/libro"));
		try{
			// The first child of titolo is a text node, which fromNode rejects.
			XMLData.fromNode(libro.getFirstChild().getFirstChild());
			fail();
		}catch(IllegalArgumentException e){
		}
	}

	@Test
	public void leggeEScriveConPercorsiAssoluti() throws Exception{
		XMLData dati = XMLData.fromXML(LIBRI);
		dati.write("/libri/libro/titolo", "Noi");
		assertEquals("Noi", dati.read("/libri/libro/titolo"));
		// With "@name=value" as the last step, dom creates the missing autore element and its
		// attribute, then returns the value; without "=" it only reads.
		assertEquals("Zamjatin", dati.dom("/libri/libro/autore/@nome=Zamjatin"));
		assertEquals("Zamjatin", dati.dom("/libri/libro/autore/@nome"));
		// Reading a missing path yields null and does not create it, as the empty node list
		// confirms.
		assertNull(dati.read("/libri/rivista"));
		assertEquals(0, XMLData.getNodes(dati.toDocument(), "//rivista").getLength());
		try{
			// A path whose first step differs from the existing root element cannot be written.
			dati.write("/riviste/rivista", "x");
			fail();
		}catch(IllegalArgumentException e){
		}
	}

	@Test
	public void leggeEScriveConPercorsiRelativi() throws Exception{
		Document documento = XMLData.fromXML(LIBRI).toDocument();
		Node libro = documento.getElementsByTagName("libro").item(0);
		assertEquals("1984", XMLData.dom(libro, "titolo"));
		XMLData.write(libro, "editore/nome", "Secker");
		assertEquals("Secker", XMLData.read(libro, "editore/nome"));
		assertEquals("1949", XMLData.dom(libro, "titolo/@anno=1949"));
		assertEquals("1949", XMLData.read(libro, "titolo/@anno"));
		// Un percorso relativo che inizia con un attributo crea l'attributo, non un elemento.
		assertEquals("1947", XMLData.dom(libro, "@anno=1947"));
		assertEquals("1947", XMLData.dom(libro, "@anno"));
		assertEquals(0, XMLData.getNodes(libro, "anno").getLength());
	}

	@Test
	public void creaINodiLungoIlPercorso() throws Exception{
		XMLData vuoto = new XMLData();
		assertNull(vuoto.toDocument().getFirstChild());
		XMLData dati = new XMLData("a/b");
		assertEquals("a", dati.toDocument().getFirstChild().getNodeName());
		Document documento = dati.toDocument();
		XMLData.createNode(documento, "/a/b/c");
		// c already exists from createNode, so the create flag returns that same node, and the
		// single b shows existing steps are reused, not duplicated.
		Node c = XMLData.getNode(documento, "/a/b/c", true);
		assertSame(c, XMLData.getNode(documento, "/a/b/c"));
		assertEquals(1, XMLData.getNodes(documento, "//b").getLength());
		try{
			new XMLData("1a");
			fail();
		}catch(IllegalArgumentException e){
		}
	}

	@Test
	public void costruisceUnaVoltaSola() throws Exception{
		Document documento = new XMLData("a").toDocument();
		XPathNodeBuilder builder = new XPathNodeBuilder(documento, "/a/b");
		Node b = builder.build();
		assertSame(b, builder.getBuiltNode());
		documento.getFirstChild().removeChild(b);
		// build caches its result: after the node is detached, a second call returns the same
		// object without reinserting it.
		assertSame(b, builder.build());
		assertEquals(0, documento.getFirstChild().getChildNodes().getLength());
		Node attributo = new XPathNodeBuilder(documento, "/a/@x", XPathFactory.newInstance().newXPath()).build();
		assertEquals(Node.ATTRIBUTE_NODE, attributo.getNodeType());
		assertSame(documento.getFirstChild(), new XPathNodeBuilder(documento, "/a").build());
	}

	@Test
	public void appende() throws Exception{
		XMLData libri = XMLData.fromXML(LIBRI);
		Document documento = libri.toDocument();
		Element altro = XMLData.fromXML("<libro><titolo>Noi</titolo></libro>").toDocument().getDocumentElement();
		XMLData.append(documento.getDocumentElement(), altro);
		XMLData.append(documento, altro, "/libri/scaffale");
		XMLData.append(documento, altro, "/libri/scaffale", false, false);
		// With both flags false the original altro, not a copy, ends up under the scaffale created
		// by the previous call, which is reused. The two earlier appends inserted copies, so each
		// place holds two libro elements.
		assertSame(documento.getElementsByTagName("scaffale").item(0), altro.getParentNode());
		assertEquals(2, XMLData.getNodes(documento, "/libri/libro").getLength());
		assertEquals(2, XMLData.getNodes(documento, "/libri/scaffale/libro").getLength());
		Node spostato = XMLData.append(documento.getDocumentElement(), documento.getElementsByTagName("scaffale").item(0), false);
		assertSame(documento.getDocumentElement().getLastChild(), spostato);
		try{
			// documento already has a root element, so appending another element directly to the
			// Document is refused.
			XMLData.append(documento, altro, true);
			fail();
		}catch(IllegalArgumentException e){
		}
		// Appending a whole Document adds its root element and skips the leading comment.
		assertEquals("rivista", XMLData.append(documento.getDocumentElement(), XMLData.fromXML("<!-- n. 1 --><rivista/>").toDocument(), true).getNodeName());

		libri.append("/libri/nuovi", altro);
		libri.append("/libri/nuovi", XMLData.fromXML("<!-- n. 1 --><rivista/>"));
		libri.append("/libri", altro, false, false);
		assertEquals("Noi", libri.read("/libri/nuovi/libro"));
		assertEquals(1, XMLData.getNodes(libri.toDocument(), "/libri/nuovi/rivista").getLength());
		// altro moves again, from documento into the separate copy held by libri.
		assertSame(libri.getNode("/libri", false), altro.getParentNode());
	}

	@Test
	public void interrogaECopia() throws Exception{
		XMLData dati = XMLData.fromXML("<libri><libro>A</libro><libro>B</libro></libri>");
		Iterator<XMLData> libri = dati.getNodes("/libri/libro").iterator();
		XMLData primo = libri.next();
		assertEquals("B", libri.next().read("/libro"));
		assertFalse(libri.hasNext());
		primo.write("/libro", "C");
		dati.toNode("/libri/libro").setTextContent("C");
		dati.toDocument().getDocumentElement().setTextContent("C");
		assertEquals("AB", dati.read("/libri"));
	}

	@Test
	public void serializza() throws Exception{
		XMLData dati = XMLData.fromXML("<utente><nome>Mario</nome><cognome/></utente>");
		dati.write("/utente/nome", "Gianni");
		// Only the end is compared, so anything serialize emits before the root element is not
		// checked.
		assertTrue(dati.serialize().endsWith("<utente><nome>Gianni</nome><cognome/></utente>"));
	}
}
