package xmld;

import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tokenizers.ITokenizer;
import tokenizers.MultipleSeparatorTokenizer;

/**
 * Splits a slash-separated path into tokens and walks them, reusing the first existing match at
 * each step and creating what is missing under the last node reached. An instance builds only
 * once.
 */
public class XPathNodeBuilder {
		// ATTRIBUTI DI ISTANZA
		/**
		 * Oggetto di costruzione XPath
		 */
		private XPath xPath;
		
		/**
		 * Token estratti mediante tokenizzatione
		 */
		private List<String> tokens;
		
		/**
		 * Nodo di partenza
		 */
		private Node context;
		
		/**
		 * Stringa aggiornata
		 */
		private StringBuilder expression;
		
		/**
		 * Indica se deve controllare la radice in questione
		 */
		private boolean checkRoot;
		
		/**
		 * Indica se l'albero è stato interamente costruito
		 */
		private boolean built;
		
		/**
		 * Nodo restituito
		 */
		private Node builtNode;
		
		// COSTRUTTORI/METODI DI ISTANZA

		/**
		 * Crea una nuova istanza del builder.
		 * @param context nodo iniziale
		 * @param expression espressione
		 * @param xPath oggetto XPath
		 */
		public XPathNodeBuilder(Node context, String expression, XPath xPath){
			this.xPath = xPath; // Assegna l'oggetto XPath.
			this.context = context; // Memorizza il nodo.
			this.checkRoot = (context instanceof Document); // Efficienza ++
			this.built = false; // Indica se è stato già costruito l'albero.
			this.expression = new StringBuilder(); // Inizializza il builder.
			// Tokenizing "/a/b/@c" gives "", "/a", "/b", "/@c", whose concatenation is the
			// original expression. An empty expression gives no tokens, so build returns context.
			this.tokens = new LinkedList<String>(); // Inizializza la lista.
			// Estrae l'espressione secondo il separatore "/".
			this.tokenizeExpression(new MultipleSeparatorTokenizer(expression, "/"));
			builtNode = null;
		}

		/**
		 * Restituisce il nodo creato con l'istanza.
		 * @return il nodo costruito
		 */
		public Node getBuiltNode() {
			return builtNode;
		}

		/**
		 * Crea una nuova istanza del builder con un interno oggetto XPath.
		 * @param context nodo iniziale
		 * @param expression espressione
		 */
		public XPathNodeBuilder(Node context, String expression){
			this(context, expression, XPathFactory.newInstance().newXPath());
		}

		/**
		 * Suddivide l'espressione in token estraibili separati.
		 * @param tokenizer tokenizzatore formattato al "/"
		 */
		private void tokenizeExpression(ITokenizer tokenizer){
			String lastSeparator = "";
			while(tokenizer.hasMoreElements()){
				tokens.add(lastSeparator + tokenizer.nextElement());
				// The separator that ended a token is prefixed to the next token, so that each
				// token carries its own leading "/".
				lastSeparator = Character.toString(tokenizer.getLastSeparatorFound());
			}
		}

		/**
		 * Estrae il nome dell'elemento o dell'attributo rimuovendo "/" e "@".
		 * @param xPathSyntax token XPath
		 * @return il nome
		 */
		private String parseElementName(String xPathSyntax){
			// "/@id" gives "id". A predicate such as "[1]" stays in the name, and createElement
			// then rejects it with a DOMException.
			return xPathSyntax.replace("/", "").replace("@", "");
		}

		/**
		 * Costruisce i nodi e li aggiunge all'albero.
		 * @return l'albero
		 * @throws XPathExpressionException in caso i token siano errati
		 */
		public Node build() throws XPathExpressionException{
			// Operazioni preliminari
			if(!built){ // Albero non ancora costruito.
				// Scorre tutti i token.
				builtNode = this.context;
				// Each step evaluates the accumulated prefix from context, e.g. "/a" and then
				// "/a/b".
				for(String token : tokens){
					// Aggiunge il token corrente.
					expression.append(token);
					/*
					 * CONTROLLI
					 */
					if(token.equals("") ){ // Radice.
						// The empty token stands for the leading "/". It moves to the document and
						// re-enables the root check, so the next element is compared with any
						// existing root.
						builtNode = (context instanceof Document ? context : context.getOwnerDocument());
						checkRoot = true;
						continue;
					}else if(token.matches("/?@.*")){
					
						// A missing attribute is created empty on the current node, which must be
						// an element for getAttributes to return a map. The attribute then becomes
						// the current node.
						Attr temp;
						// Attributo.
						if((temp = (Attr) xPath.evaluate(expression.toString(), context, XPathConstants.NODE)) == null){
							// Recupera il nome.
							String attrName = parseElementName(token);
							// Crea il nodo.
							builtNode.getAttributes().setNamedItem(builtNode.getOwnerDocument().createAttribute(attrName));
							// Ottiene il nuovo attributo.
							temp = (Attr) builtNode.getAttributes().getNamedItem(attrName);
						}
						builtNode = temp;
						continue;
					}else if(checkRoot){ // Controllo della radice
						// Uguaglianza degli elementi.
						Node compare = (context instanceof Document ? context.getFirstChild() : this.context.getOwnerDocument().getFirstChild());
						// Only when the document already has a first child: a prefix matching
						// nothing would add a second root, so it is refused.
						if(compare != null && xPath.evaluate(expression.toString(), context, XPathConstants.NODE) == null)
							throw new IllegalArgumentException("L'elemento radice specificato non corrisponde a quello del documento.");
						else
							checkRoot = false;
					}
					
					// Elemento: ricerca.
					Element temp;
					if((temp = (Element) xPath.evaluate(expression.toString(), context, XPathConstants.NODE)) == null){
						// Crea il nodo se inesistente.
						temp = (Element) builtNode.appendChild(((Document) (builtNode instanceof Document ? builtNode : builtNode.getOwnerDocument())).createElement(parseElementName(token)));
					}
					builtNode = temp;
				}
				// Later calls return the cached node without walking the tokens again.
				built = true;
			}
			return builtNode;
		}
	}
