package xmld;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Offre uno strato di astrazione per l'interconnettivit&agrave; di stringe XML a stringhe normali.
 * Mantiene internamente un oggetto DOM che pu&ograve; essere manipolato accedendolo tramite XPath.
 * <pre>
 * String stringa = "&lt;utente&gt;&lt;nome&gt;Mario&lt;/nome&gt;&lt;cognome/&gt;&lt;/utente&gt;";
 * XMLData dati = fromXML(stringa);
 * dati.write("/utente/nome", "Gianni");
 * System.out.println(dati.serialize());
 * // -&gt; &lt;utente&gt;&lt;nome&gt;Gianni&lt;/nome&gt;&lt;cognome/&gt;&lt;/utente&gt;
 * </pre>
 * Offre un accesso in lettura ed in scrittura ad un albero DOM
 * interno secondo la sintassi standard XPath o inietta il nodo da un albero DOM esterno in quello
 * interno.
 */
public class XMLData {

	// ATTRIBUTI STATICI
	/**
	 * Oggetto XPath statico utilizzato nella manipolazione dei dati
	 */
	private static final XPath xPath = XPathFactory.newInstance().newXPath();

	/**
	 * Oggetto DocumentBuilder statico utilizzato per la creazione di nuovi dati
	 */
	private static final DocumentBuilder documentBuilder;

	// COSTRUTTORI/METODI STATICI

	static{
		try{
			// Creazione di un DocumentBuilder che non risolve entit&agrave; esterne.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turns off external entities and external DTD loading. setFeature throws
			// ParserConfigurationException for a name the parser does not know, which ends class
			// loading with IllegalStateException.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilder = factory.newDocumentBuilder();
		}catch(ParserConfigurationException e){
			// AREA STATICA NON SOGGETTA AI CONTROLLI
			throw new IllegalStateException();
		}
	}

	/**
	 * Crea un'istanza di XMLData di tipo Document da un nodo esistente <b>CLONANDOLO</b>.
	 * @param source nodo di partenza
	 * @return nuova istanza di tipo <i>Document</i>
	 * @throws IllegalArgumentException se il nodo di partenza non &egrave; di tipo <i>Document</i> o <i>Element</i>
	 */
	public static XMLData fromNode(Node source){
		if(source instanceof Document){
			// Caso documento:
			// Clonazione e conversione.
			return new XMLData((Document) source.cloneNode(true));
		}else if(source instanceof Element){
			// Caso elemento:
			XMLData result = new XMLData(); // Prepara l'albero.
			// Appende l'elemento.
			try{
				// With build false, "/" evaluates to the still-empty document, so the cloned
				// element becomes its root. The root check in append passes because the document
				// has no child yet.
				result.append("/", (Element) source, false, true);
			}catch(XPathExpressionException e){
			}
			return result; // Restituisce l'albero.
		}else throw new IllegalArgumentException("Il parametro source deve essere di tipo Document o Element.");
	}

	/**
	 * Legge i dati da una stringa XML.
	 * @param source XML sorgente
	 * @return i dati dell'XML generati
	 * @throws SAXException se il formato del testo &egrave; errato
	 */
	public static XMLData fromXML(String source) throws SAXException{
		// The string is encoded in UTF-8, which holds every character, before parsing.
		return fromXML(source, StandardCharsets.UTF_8);
	}

	/**
	 * Legge i dati da una stringa XML.
	 * @param source XML sorgente
	 * @param charset charset utilizzato
	 * @return i dati dell'XML generati
	 * @throws SAXException se il formato del testo &egrave; errato
	 */
	public static XMLData fromXML(String source, Charset charset) throws SAXException{
		try{
			// The parser decodes the bytes with the same charset, whatever the XML declaration names.
			InputSource input = new InputSource(new ByteArrayInputStream(source.getBytes(charset)));
			input.setEncoding(charset.name());
			return new XMLData(documentBuilder.parse(input));
		}catch(IOException e){
			// Reading from an in-memory array leaves IOException only to the parser; it is
			// rethrown unchecked.
			throw new RuntimeException();
		}
	}

	/**
	 * Legge i dati da un file.
	 * @param source file sorgente
	 * @return i dati dell'XML generati
	 * @throws SAXException se il formato del file &egrave; errato
	 * @throws IOException se non &egrave; possibile aprire il flusso
	 */
	public static XMLData fromFile(File source) throws SAXException, IOException{
		return new XMLData(documentBuilder.parse(source));
	}

	/**
	 * Legge i dati da un file.
	 * @param sourceURI URI del file sorgente
	 * @return i dati dell'XML generati
	 * @throws SAXException se il formato del file &egrave; errato
	 * @throws IOException se non &egrave; possibile aprire il flusso
	 */
	public static XMLData fromFile(String sourceURI) throws SAXException, IOException{
		// The argument is parsed as a URI, not as a local file path.
		return new XMLData(documentBuilder.parse(sourceURI));
	}

	/**
	 * Legge i dati da un flusso di input.
	 * @param source flusso di input sorgente
	 * @return i dati dell'XML generati
	 * @throws SAXException se il formato dei dati &egrave; errato
	 * @throws IOException se non &egrave; possibile leggere il flusso
	 */
	public static XMLData fromStream(InputStream source) throws SAXException, IOException{
		return new XMLData(documentBuilder.parse(source));
	}

	/**
	 * Legge il valore di un elemento mediante espressione XPath relativa ad un nodo dato.
	 * Se l'espressione fa riferimento ad un elemento inesistente il valore non viene creato.
	 * @param context nodo di riferimento
	 * @param path espressione XPath per l'accesso al nodo specificato
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @return il dato elemento, se non esiste restituisce null
	 * @see #read(Node, String)
	 */
	public static String read(Node context, String path) throws XPathExpressionException{
		// Naviga all'elemento scelto.
		Node result = getNode(context, path, false);
		// Build is false, so a missing node yields null and the tree is left unchanged.
		// getTextContent joins all descendant text, e.g. "<a><b>x</b><c>y</c></a>" read at "/a"
		// gives "xy".
		return result != null ? result.getTextContent() : null;
	}

	/**
	 * Imposta il valore di un elemento mediante espressione XPath relativa ad un nodo dato.
	 * @param context nodo di riferimento
	 * @param path espressione XPath per l'accesso al nodo specificato
	 * @param value il nuovo valore
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #write(Node, String, String)
	 */
	public static void write(Node context, String path, String value) throws XPathExpressionException{
		// Naviga all'elemento scelto.
		getNode(context, path).setTextContent(value);
	}

	/**
	 * Effettua l'accesso in lettura/scrittura tipo DOM.
	 * @param context nodo di riferimento
	 * @param path espressione
	 * @return il dato letto
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #read(Node, String)
	 * @see #write(Node, String, String)
	 */
	public static String dom(Node context, String path) throws XPathExpressionException{
		// Any '=' makes this a write, including one inside a predicate such as [@x='1']. "a="
		// writes "" because split drops the trailing empty field, and more than one '=' also
		// writes "" to the part before the first.
		String[] fields = path.split("=");
		if(fields.length == 1 && !path.contains("=")){
			// Lettura.
			return read(context, path);
		}else{
			// Scrittura.
			String value = (fields.length == 2 ? fields[1] : "");
			write(context, fields[0], value);
			return value;
		}
	}

	/**
	 * Appende un nodo come figlio di un altro a partire dal nodo radice.
	 * Se il nodo figlio &egrave; di tipo Document appende la radice di tale documento.
	 * @param parent elemento genitore
	 * @param child nodo figlio
	 * @param clone se deve appendere una copia del nodo o il nodo stesso
	 * @return il nodo appeso
	 * @throws IllegalArgumentException se il documento ha gi&agrave; un nodo radice
	 */
	public static Node append(Node parent, Node child, boolean clone){
		// Any existing child of a Document is refused, including a comment or processing
		// instruction, since a document may hold only one root element.
		if(parent instanceof Document && parent.getFirstChild() != null){
			// Caso documento con già una radice:
			// Eccezione.
			throw new IllegalArgumentException("Il documento passato ha gi\u00e0 un nodo radice.");
		}else{
			// Caso normale:
			if(child instanceof Document){
				// Caso nodo figlio documento:
				// Ottiene la radice del documento.
				child = ((Document) child).getDocumentElement();
			}
			// Cloning before adoptNode keeps the original in its own tree. Without it, adoptNode
			// detaches the node from its old parent and moves it here.
			if(clone)
				// Clonazione del nodo figlio.
				child = child.cloneNode(true);
			// Adozione del nodo figlio.
			((Document) (parent instanceof Document ? parent : parent.getOwnerDocument())).adoptNode(child);
			// Appende il nodo figlio.
			return parent.appendChild(child);
		}
	}

	/**
	 * Appende un nodo come figlio di un altro a partire dal nodo radice e clonando necessariamente il parametro.<br>
	 * Equivale a:
	 * <pre>
	 * append(parent, child, true);
	 * </pre>
	 * @param parent elemento genitore
	 * @param child nodo figlio
	 */
	public static void append(Node parent, Element child){
		// This overload always appends a copy.
		append(parent, child, true);
	}

	/**
	 * Crea e aggiunge un elemento ad un altro nodo mediante espressione XPath relativa.
	 * N.B.: questo metodo non costruisce elementi di testo. Per aggiungere un elemento a struttura base (ossia con valore
	 * all'interno) o una frammento figlio, vedere il metodo {@link #append(Node, Element, String, boolean, boolean)}.<br>
	 * <br>
	 * Se l'espressione deve aggiungere un attributo viene eseguito il controllo circa l'esistenza di quest'ultimo.
	 * In questo modo, non solo evita la duplicazione, ma non cancella il valore eventualmente presente.
	 * Per modificare il valore si deve usare {@link #dom(Node, String)}.
	 * @param context nodo di partenza
	 * @param child figlio da appendere
	 * @param expression espressione XPath
	 * @param build indica se deve creare gli elementi inesistenti tramite il builder interno
	 * @param clone indica se deve inserire una copia o il reale elemento specificato
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #append(Node, Element, String)
	 * @see #append(Node, Element)
	 * @see #append(Node, Node, boolean)
	 */
	public static void append(Node context, Element child, String expression, boolean build, boolean clone) throws XPathExpressionException{
		// With build true, missing elements on the path are created before the child is appended.
		append(getNode(context, expression, build), child, clone);
	}

	/**
	 * Crea e aggiunge un elemento ad un altro nodo mediante espressione XPath relativa.
	 * N.B.: questo metodo non costruisce elementi di testo. Per aggiungere un elemento a struttura base (ossia con valore
	 * all'interno) o una frammento figlio, vedere il metodo {@link #append(Node, Element, String, boolean, boolean)}.<br>
	 * <br>
	 * Se l'espressione deve aggiungere un attributo viene eseguito il controllo circa l'esistenza di quest'ultimo.
	 * In questo modo, non solo evita la duplicazione, ma non cancella il valore eventualmente presente.
	 * Per modificare il valore si deve usare {@link #dom(Node, String)}.
	 * Equivale a:
	 * <pre>
	 * append(context, child, expression, true, true);
	 * </pre>
	 * L'elemento aggiunto &egrave; una copia del nodo specificato.
	 * @param context nodo di partenza
	 * @param child figlio da appendere
	 * @param expression espressione XPath
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #append(Node, Element)
	 * @see #append(Node, Element, String, boolean, boolean)
	 * @see #append(Node, Node, boolean)
	 */
	public static void append(Node context, Element child, String expression) throws XPathExpressionException{
		// The two-argument getNode always builds missing path nodes.
		append(getNode(context, expression), child, true);
	}

	/**
	 * Restituisce un nodo mediante espressione XPath relativa ad un contesto dato.
	 * E' possibile specificare se l'albero DOM deve essere costruito a partire da un dato nodo radice.
	 * @param context nodo iniziale
	 * @param expression espressione valida XPath
	 * @param build indica se l'albero deve essere costruito
	 * @return il nodo trovato
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #getNode(Node, String)
	 * @see #getNodes(Node, String)
	 */
	public static Node getNode(Node context, String expression, boolean build) throws XPathExpressionException{
		// Without build, this returns the first match or null. With build, a fresh
		// XPathNodeBuilder is used each time, because a builder builds only once and then returns
		// its cached node.
		Node result = null;
		// Costruisce l'albero XML se necessario.
		if(!build)
			// Nodo-foglia
			result = (Node) xPath.evaluate(expression, context, XPathConstants.NODE);
		else{
			// Nodo interno
			XPathNodeBuilder builder = new XPathNodeBuilder(context, expression, xPath);
			result = builder.build();
		}
		return result;
	}

	/**
	 * Restituisce un nodo mediante espressione XPath relativa ad un contesto dato e costruendo se necessario l'albero necessario.
	 * <b>Ritorna il primo nodo incontrato</b> che soddisfa l'espressione.<br>
	 * Equivale a:
	 * <pre>
	 * return getNode(context, expression, true);
	 * </pre>
	 * @param context nodo iniziale
	 * @param expression espressione valida XPath
	 * @return il nodo trovato
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #getNode(Node, String, boolean)
	 * @see #getNodes(Node, String)
	 */
	public static Node getNode(Node context, String expression) throws XPathExpressionException{
		return getNode(context, expression, true);
	}

	/**
	 * Restituisce una lista di nodi mediante espressione XPath relativa ad un <b>contesto</b> dato.
	 * Questo metodo non opera costruzione dell'albero XML al contrario di {@link #getNode(Node, String)}.
	 * @param context nodo iniziale
	 * @param expression espressione XPath
	 * @return la lista di nodi che soddisfano l'espressione
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 */
	public static NodeList getNodes(Node context, String expression) throws XPathExpressionException{
		// Never builds; a path matching nothing gives an empty NodeList.
		return (NodeList) xPath.evaluate(expression, context, XPathConstants.NODESET);
	}

	/**
	 * Crea un dato nodo e i suoi nodi necessari mediante l'uso di un'espressione XPath.
	 * @param context nodo iniziale
	 * @param expression espressione XPath
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 */
	public static void createNode(Node context, String expression) throws XPathExpressionException{
		// Called only to create the missing nodes; the returned node is discarded.
		getNode(context, expression);
	}

	// ATTRIBUTI DI ISTANZA

	/**
	 * Documento DOM interno.
	 */
	private final Document document;

	// COSTRUTTORI/METODI DI ISTANZA

	/**
	 * Crea un'istanza con specificato il nodo radice interno.
	 * <b>NON VERIFICA</b> che il nodo sia corretto rispetto l'XML.
	 * @param document nodo radice
	 */
	protected XMLData(Document document){
		// The document is stored as given, not copied, so whoever passed it shares it with this
		// instance.
		this.document = document;
	}

	/**
	 * Crea un'istanza vuota.
	 */
	public XMLData(){
		// The new document has no root element yet.
		this(documentBuilder.newDocument());
	}

	/**
	 * Crea un'istanza a partire da un elemento radice.
	 * @param rootElementName nome dell'elemento radice
	 * @throws IllegalArgumentException in caso l'espressione sia invalida rispetto il nodo radice da creare
	 */
	public XMLData(String rootElementName){
		// Crea un documento vuoto.
		this();
		// Crea il nodo specificato.
		try{
			// The name is an XPath expression: "utente" or "/utente" creates the root element, and
			// "a/b" creates a with child b.
			createNode(document, rootElementName);
		}catch(XPathExpressionException e){
			throw new IllegalArgumentException("Nome elemento radice non valido.");
		}
	}

	/**
	 * Restituisce un nodo mediante espressione XPath assoluta.
	 * Utilizzare l'accesso in lettura/scrittura uniforme piuttosto che l'operazione {@link #getNode(String, boolean)}
	 * e usare il linguaggio DOM standard per recuperare e modificare il nodo.
	 * E' possibile specificare se l'albero DOM deve essere costruito a partire da un dato nodo radice.
	 * @param path espressione valida XPath
	 * @param build indica se l'albero deve essere costruito
	 * @return il nodo trovato o null se non esiste
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 */
	protected Node getNode(String path, boolean build) throws XPathExpressionException{
		return getNode(document, path, build);
	}

	/**
	 * Restituisce una copia del documento DOM.
	 * @return il documento
	 */
	public Document toDocument(){
		// A deep copy, so changes to the result never reach the internal tree.
		return (Document) document.cloneNode(true);
	}

	/**
	 * Restituisce una copia del nodo indicato dall'espressione XPath assoluta.
	 * @param path espressione XPath
	 * @return la copia del nodo
	 */
	public Node toNode(String path) throws XPathExpressionException{
		// A path matching nothing makes getNode return null, and the cloneNode call then throws
		// NullPointerException.
		return getNode(path, false).cloneNode(true);
	}

	/**
	 * Effettua l'accesso in lettura/scrittura tipo DOM.
	 * Utilizzare l'accesso in lettura/scrittura uniforme piuttosto che l'operazione {@link #getNode(String, boolean)}
	 * e usare il linguaggio DOM standard per recuperare e modificare il nodo.
	 * @param path espressione
	 * @return il dato letto
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 */
	public String dom(String path) throws XPathExpressionException{
		return dom(document, path);
	}

	/**
	 * Legge il valore di un elemento mediante espressione XPath assoluta.
	 * Se l'espressione fa riferimento ad un elemento inesistente il valore non viene creato.
	 * @param path espressione XPath
	 * @return il dato elemento, se non esiste restituisce null
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 */
	public String read(String path) throws XPathExpressionException{
		return read(document, path);
	}

	/**
	 * Imposta il valore di un elemento mediante espressione XPath assoluta.
	 * @param path espressione XPath
	 * @param value il nuovo valore
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 */
	public void write(String path, String value) throws XPathExpressionException{
		write(document, path, value);
	}

	/**
	 * Crea e aggiunge un elemento ad un altro nodo mediante espressione XPath assoluta.
	 * @param path espressione XPath
	 * @param child figlio da appendere
	 * @param build indica se deve creare gli elementi inesistenti tramite il builder interno
	 * @param clone indica se deve inserire una copia o il reale elemento specificato
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #append(String, Element)
	 * @see #append(String, XMLData)
	 * @see #append(Node, Node, boolean)
	 */
	public void append(String path, Element child, boolean build, boolean clone) throws XPathExpressionException{
		append(getNode(path, build), child, clone);
	}

	/**
	 * Crea e aggiunge un elemento ad un altro nodo mediante espressione XPath assoluta.
	 * Equivale a:
	 * <pre>
	 * append(path, child, true, true);
	 * </pre>
	 * L'elemento aggiunto &egrave; una copia del nodo specificato.
	 * @param path espressione XPath
	 * @param child figlio da appendere
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #append(String, Element, boolean, boolean)
	 * @see #append(String, XMLData)
	 */
	public void append(String path, Element child) throws XPathExpressionException{
		this.append(path, child, true, true);
	}

	/**
	 * Crea e aggiunge un elemento copiandolo da un altro istanza di XMLData ad un altro nodo mediante espressione XPath assoluta.
	 * Equivale a:
	 * <pre>
	 * append(path, child.toDocument().getDocumentElement());
	 * </pre>
	 * @param path espressione XPath
	 * @param child figlio da appendere
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 * @see #append(String, Element, boolean, boolean)
	 */
	public void append(String path, XMLData child) throws XPathExpressionException{
		this.append(path, child.toDocument().getDocumentElement());
	}

	/**
	 * Restituisce i nodi che soddisfano l'espressione.
	 * @param path espressione
	 * @return la collezione di XMLData, ciascuna costruita su una copia del nodo trovato
	 * @throws XPathExpressionException in caso l'espressione non sia valida
	 */
	public Iterable<XMLData> getNodes(String path) throws XPathExpressionException{
		// Each match is copied through fromNode. An attribute or text match makes fromNode throw
		// IllegalArgumentException.
		NodeList nodes = getNodes(document, path);
		List<XMLData> list = new ArrayList<XMLData>();
		for(int i = 0; i < nodes.getLength(); i++){
			list.add(fromNode(nodes.item(i)));
		}
		return list;
	}

	/**
	 * Serializza il dato DOM.
	 */
	public String serialize(){
		DOMImplementationLS ls = (DOMImplementationLS) document.getImplementation().getFeature("LS", "3.0");
		// The serializer runs with its default settings, including the XML declaration.
		return ls.createLSSerializer().writeToString(document);
	}
}
