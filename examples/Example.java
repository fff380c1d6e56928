import tokenizers.MultipleSeparatorTokenizer;
import xmld.XMLData;

/**
 * Esempio d'uso: modifica un XML tramite XPath e divide una stringa su pi&ugrave; separatori.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String stringa = "<utente><nome>Mario</nome><cognome/></utente>";
		XMLData dati = XMLData.fromXML(stringa);
		dati.write("/utente/nome", "Gianni");
		System.out.println(dati.serialize());

		MultipleSeparatorTokenizer tokenizer = new MultipleSeparatorTokenizer("rosso;verde,blu", ";,");
		while (tokenizer.hasMoreElements()) {
			System.out.println(tokenizer.nextToken());
		}
	}
}
