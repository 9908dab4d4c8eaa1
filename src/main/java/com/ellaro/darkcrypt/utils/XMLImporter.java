package com.ellaro.darkcrypt.utils;

import com.ellaro.darkcrypt.handlers.CryptLogger;
import com.ellaro.darkcrypt.handlers.DBConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
	File format: a root element holding one element per entry, each with the children Title,
	Description, Username, Password, Url and Tags; Password is encrypted by Utils.encrypt with the
	decrypt key.
 */
public class XMLImporter {
	private static final String[] COLUMNS = { "Title", "Description", "Username", "Password", "Url", "Tags" };

	private DBConnect dbConn = DBConnect.getInstance();
	private CryptLogger cryptLogger = CryptLogger.getInstance();

	/***  Every password is decrypted before the first insert, so a wrong key imports nothing  ***/
	public void xmlImporter(File file, String key) {
		try {
			List<String[]> entries = new ArrayList<String[]>();
			// Only direct children of the root are read; the instanceof check below skips the
			// whitespace text nodes between them.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i) instanceof Element) {
					Element element = (Element) nodes.item(i);
					String[] entry = new String[COLUMNS.length];
					for (int j = 0; j < COLUMNS.length; j++) {
						// The search covers all descendants and takes the first match. A missing
						// field becomes an empty string.
						NodeList values = element.getElementsByTagName(COLUMNS[j]);
						entry[j] = values.getLength() > 0 ? values.item(0).getTextContent() : "";
					}
					// Index 3 is Password in COLUMNS. A decrypt failure jumps to the catch before
					// anything is inserted.
					entry[3] = Utils.decrypt(entry[3], key);
					entries.add(entry);
				}
			}

			for (String[] entry : entries) {
				// Rows are inserted one by one, so a failure partway leaves the earlier rows
				// stored.
				dbConn.insertData(entry[0], entry[1], entry[2], entry[3], entry[4], entry[5]);
			}
		} catch (Exception e) {
			String string = "\nDarkCrypt Failed to import the XML password file...\n";
			System.out.println(string + e);
			// Parse, decrypt and insert errors all end here. The caller is not told, and only the
			// log shows it.
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}
}
