package tokenizers;

import java.util.Collection;
import java.util.HashSet;
import java.util.NoSuchElementException;

/**
 * Splits the stored string into tokens, consuming the string as each token is read. Separators
 * live in a HashSet, so duplicates collapse and their order is not the order they were added in.
 */
public class MultipleSeparatorTokenizer implements ITokenizer{
	
	/* VARIABILI DI ISTANZA */
	private Collection<Character> separators;
	private String string;
	private boolean started;
	private char lastSeparatorFound;
	private int readed;
	
	/* CREATORI E SOTTOCREATORI */
	
	/**
	 * Costruttore.
	 * 
	 * @param partitionable la stringa da tokenizzare.
	 * @param separators i separatori.
	 */
	public MultipleSeparatorTokenizer(String partitionable, char[] separators) throws IllegalArgumentException {
		this.separators = new HashSet<Character>();
		this.started = false;
		this.string = partitionable;
		
		// A null array leaves the set empty, and nextToken then throws IllegalStateException until
		// a separator is added.
		if (separators != null) {
			for (char s: separators ) {
				this.appendSeparator(s);
			}
		}
	}

	/**
	 * Costruttore.
	 * 
	 * @param partitionable la stringa da tokenizzare.
	 * @param separators i separatori.
	 * 
	 * @throws IllegalArgumentException se separators &egrave; {@code null} o vuota.
	 */
	public MultipleSeparatorTokenizer(String partitionable, String separators) throws IllegalArgumentException {
		// A null or empty string is rejected here with IllegalArgumentException. The char[]
		// constructor accepts null instead.
		this(partitionable, checkString(separators).toCharArray());
	}
	
	/**
	 * Costruttore senza separatori.
	 * 
	 * @param partitionable la stringa da tokenizzare.
	 */
	public MultipleSeparatorTokenizer(String partitionable) throws IllegalArgumentException {
		// The cast picks the char[] overload; a bare null fits both the String and char[]
		// constructors.
		this(partitionable, (char[])null);
	}

	/**
	 * Verifica che la stringa sia diversa da vuoto('') e diversa da null
	 * @param s stringa da verificare
	 * 
	 * @return la stringa verificata
	 */
	private static String checkString(String s) throws IllegalArgumentException  {
		if (s == null || s.isEmpty()){
			throw new IllegalArgumentException();
		}
		return s;
	}
	
	/* METODI DI ISTANZA */

	@Override
	public char[] getSeparatorsAsChars() {
		char[] temp = new char[this.separators.size()];
		int i = 0;
		for (Character s: this.separators){
			temp[i++] = s;
		}
		return temp;
	}

	/**
	 * Restituisce come stringa la collezione di separatori
	 */
	@Override
	public String getSeparatorsAsString() {
		// Uses the collection's own format, e.g. "[/, ;]", not the bare separator characters.
		return this.separators.toString();
	}

	@Override
	public void appendSeparator(char separator) {
		this.separators.add(separator);		
	}

	/**
	 * Rimuove il separatore specificato dalla collezione di separatori
	 */
	@Override
	public void removeSeparator(char separator) throws NoSuchElementException {
		// Returns right after remove, so the iterator is never advanced over the changed set.
		for ( Character s: this.separators){
			if (s == separator) {
				this.separators.remove(s);
				return;
			}
		}
		throw new NoSuchElementException();		
	}

	@Override
	public void resetSeparators() {
		this.separators = new HashSet<Character>();
	}

	
	public String getString() {
		return this.string;
	}

	/**
	 * Sostituisce la stringa da processare a <code> string </code>
	 * e azzera lo stato di lettura.
	 * 
	 * @param string la nuova patizionabile stringa.
	 * @throws IllegalArgumentException se string &egrave; null.
	 */
	public void setString(String string) throws IllegalArgumentException {
		if (string == null)
				throw new IllegalArgumentException();
		else
			this.string = string;
			// Clearing started makes getLastSeparatorFound throw again until the next token is
			// read.
			this.started = false;
			this.readed = 0;
	}
	
	
	@Override
	public char getLastSeparatorFound() throws IllegalStateException {
		if (this.started) 
				return this.lastSeparatorFound;
		else
			throw new IllegalStateException();
	}

	@Override
	public int getNumberOfTokenReaded() {		
		return this.readed;
	}
	
	/**
	 * Conta i caratteri della stringa corrente che sono separatori.
	 * 
	 * @return 0 se la stringa &egrave; vuota, 1 se non ci sono separatori,
	 * altrimenti il numero di separatori presenti
	 */
	public int getNumberOfReadableToken() {
		// Counts separator characters in the unread part, e.g. "a/b/c" with '/' gives 2.
		int number = 0;
		if (!this.hasMoreElements()){ 
			return 0;}
		if (this.separators.size()==0){
			return 1;
		}

		for ( char c: this.string.toCharArray()){
			for (Character s: this.separators){
				if ( c == s){
					number++; 
					break;
				}
			}
			
		}
		return number;		
	}

	@Override
	public boolean hasMoreElements() {
		// True only while unread text remains, so "a/" yields just "a", while "/a" yields "" and
		// then "a".
		if (this.string.length()>0){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public String nextElement() throws NoSuchElementException, IllegalStateException {
		
		return this.nextToken();
	}
	
	/**
	 * Estrae il token fino al primo separatore e consuma la parte letta della stringa.
	 */
	public String nextToken() throws NoSuchElementException, IllegalStateException {
		if (this.separators.size()==0){
			throw new IllegalStateException("Separators NOT setted");
		}
		
		this.started = true;
		this.readed++;
		char[] ca = this.getSeparatorsAsChars();
		int cursor = 0;
		// The first position matching any separator ends the token. That separator is consumed and
		// not returned, e.g. "ab;cd" gives "ab" and leaves "cd".
		if (this.hasMoreElements()){
			while (cursor < this.string.length()) {
				for (char sep: ca){
					if (this.string.charAt(cursor)==sep) { 
						String token = this.string.substring(0, cursor);
						this.string = this.string.substring(cursor + 1);
						this.lastSeparatorFound = sep;
						return token;
					}
				}
				cursor++;
			}
		}
		// No separator is left, so the whole rest is the token and emptying the string ends the
		// enumeration. lastSeparatorFound is left unchanged.
		String token = this.string;
		this.string = "";
		return token;
		
	}
	
	/**
	 * Sostituisce i separatori correnti con quelli dati ed estrae il token successivo.
	 */
	public String nextToken(char[] separators) throws NoSuchElementException, IllegalArgumentException {
		if (separators == null || separators.length == 0)
			throw new IllegalArgumentException("Separators NOT setted");
		
		if (!this.hasMoreElements())
			throw new NoSuchElementException();
		this.setSeparators(new String(separators));
		return this.nextToken();

	}
	

	/**
	 * Replaces the contents of the current set; an empty string leaves no separators.
	 */
	public void setSeparators(String separators ){
		this.separators.clear();
		for (char c : separators.toCharArray()){
			this.separators.add(c);
		}
	}

	@Override
	public String toString() {
		// Returns only the unread remainder, not the string first given.
		return this.string;
	}
	
}
