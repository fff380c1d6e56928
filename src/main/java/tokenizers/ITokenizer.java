package tokenizers;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Interfaccia per tokenizzatori di stringhe contenenti separatori.
 * Si preferisce un approccio <i>abstract datatype–oriented</i>: l'interfaccia
 * rende disponibile una serie di operazioni che lavorano su un tipo di
 * dato astratto garantendone l'integrit&agrave; attraverso vincoli e
 * precondizioni.
 */
public interface ITokenizer extends Enumeration<String>{
	
	/**
	 * Restituisce i separatori attualmente in uso.
	 * 
	 * @return i separatori attualmente in uso
	 */
	public char[] getSeparatorsAsChars();
	
	/**
	 * Restituisce i separatori attualmente in uso.
	 * 
	 * @return i separatori attualmente in uso
	 */	
	public String getSeparatorsAsString();
	
	/**
	 * Aggiunge il carattere come separatore.
	 * 
	 * @param separator il separatore da aggiungere.
	 */
	public void appendSeparator(char separator);
	
	/**
	 * Rimuove il carattere come separatore.
	 * 
	 * @param separator il separatore da rimuovere.
	 * @throws NoSuchElementException se il separatore non &egrave; participe alla partizione.
	 */
	public void removeSeparator(char separator) throws NoSuchElementException;
	
	/**
	 * Azzera l'elenco dei separatori.
	 */
	public void resetSeparators();
	

	/**
	 * Restituisce l'ultimo separatore trovato durante l'estrazione dei token.
	 * 
	 * @return l'ultimo separatore trovato
	 * @throws IllegalStateException se l'estrazione dei token non &egrave;
	 * stata iniziata.
	 */
	public char getLastSeparatorFound() throws IllegalStateException;
	
	/**
	 * Restituisce il numero dei token estratti.
	 * 
	 * @return il numero del token estratto.
	 */
	public int getNumberOfTokenReaded();

}
