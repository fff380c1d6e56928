/*
 * Checks through JUnit 4 assertions how MultipleSeparatorTokenizer splits a string on any
 * character of a separator set, how that set can change between reads, and which exceptions signal
 * bad input or bad state. Each test builds its own tokenizer, so tests share no state.
 */
package tokenizers;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class MultipleSeparatorTokenizerTest {

	/**
	 * Legge tutti i token come li legge un chiamante tramite l'enumerazione.
	 */
	private static List<String> tokens(ITokenizer tokenizer){
		// Drains the tokenizer through hasMoreElements and nextElement, so the list is exactly the
		// sequence an Enumeration caller would see.
		List<String> result = new ArrayList<String>();
		while(tokenizer.hasMoreElements()){
			result.add(tokenizer.nextElement());
		}
		return result;
	}

	@Test
	public void divideSuPiuSeparatori(){
		// Each character of the set splits on its own: "1:2.3" with ":." breaks at ':' and at '.'
		// into three tokens.
		assertEquals(Arrays.asList("1", "2", "3"), tokens(new MultipleSeparatorTokenizer("1:2.3", ":.")));
		assertEquals(Arrays.asList("a", "b"), tokens(new MultipleSeparatorTokenizer("a;b", new char[]{';'})));
		// Separatore iniziale: primo token vuoto; separatore finale: nessun token in piu'.
		assertEquals(Arrays.asList("", "a"), tokens(new MultipleSeparatorTokenizer("/a/", "/")));
	}

	@Test
	public void erroriSuiSeparatori(){
		try{
			// An empty separator set is refused when the tokenizer is built, while the
			// one-argument constructor accepts no separators and fails only at the first read.
			new MultipleSeparatorTokenizer("a", "");
			fail();
		}catch(IllegalArgumentException e){
		}
		try{
			new MultipleSeparatorTokenizer("a").nextToken();
			fail();
		}catch(IllegalStateException e){
		}
	}

	@Test
	public void gestisceISeparatori(){
		MultipleSeparatorTokenizer tokenizer = new MultipleSeparatorTokenizer("a-b+c");
		tokenizer.appendSeparator('-');
		// Appending the same character twice keeps it once, as the one-element array shows.
		tokenizer.appendSeparator('-');
		assertArrayEquals(new char[]{'-'}, tokenizer.getSeparatorsAsChars());
		tokenizer.setSeparators("+");
		assertEquals("[+]", tokenizer.getSeparatorsAsString());
		// setSeparators replaced '-' with '+', so the dash is now plain text inside the first
		// token.
		assertEquals("a-b", tokenizer.nextToken());
		tokenizer.removeSeparator('+');
		assertEquals(0, tokenizer.getSeparatorsAsChars().length);
		try{
			tokenizer.removeSeparator('+');
			fail();
		}catch(NoSuchElementException e){
		}
		tokenizer.appendSeparator('*');
		tokenizer.resetSeparators();
		assertEquals("[]", tokenizer.getSeparatorsAsString());
	}

	@Test
	public void statoDiLettura(){
		MultipleSeparatorTokenizer tokenizer = new MultipleSeparatorTokenizer("1:2.3", ":.");
		try{
			tokenizer.getLastSeparatorFound();
			fail();
		}catch(IllegalStateException e){
		}
		assertEquals(2, tokenizer.getNumberOfReadableToken());
		assertEquals("1", tokenizer.nextToken());
		assertEquals("2", tokenizer.nextElement());
		// The last separator is the one that closed the most recent token: "2" ended at '.'.
		assertEquals('.', tokenizer.getLastSeparatorFound());
		assertEquals(2, tokenizer.getNumberOfTokenReaded());
		tokenizer.setString("x:y");
		// setString restarts reading, so the counter goes back to zero and the last separator is
		// undefined again.
		assertEquals(0, tokenizer.getNumberOfTokenReaded());
		try{
			tokenizer.getLastSeparatorFound();
			fail();
		}catch(IllegalStateException e){
		}
		try{
			tokenizer.setString(null);
			fail();
		}catch(IllegalArgumentException e){
		}
	}

	@Test
	public void nextTokenConSeparatoriNuovi(){
		MultipleSeparatorTokenizer tokenizer = new MultipleSeparatorTokenizer("a-b+c", "-");
		// The array overload replaces the separator set before reading, and the next two
		// assertions show the change persists.
		assertEquals("a-b", tokenizer.nextToken(new char[]{'+'}));
		assertEquals("c", tokenizer.nextToken());
		assertEquals("[+]", tokenizer.getSeparatorsAsString());
		try{
			tokenizer.nextToken(new char[]{'+'});
			fail();
		}catch(NoSuchElementException e){
		}
		try{
			tokenizer.nextToken(new char[0]);
			fail();
		}catch(IllegalArgumentException e){
		}
	}
}
