/*
 * Keeps one shared embedded Derby connection that stores entries (title, description, username,
 * password, url, tags) in a DarkCrypt table and a single master pass in a Login table.
 * setUPDBStuff must run first: it reads resources/db.info into dbState, opens the connection, and
 * creates Login while dbState contains "false"; genMasterTableEnd later creates DarkCrypt and
 * writes "dbGenerated=true". Titles are stored with "@" turned into "|AT|", tags with all
 * whitespace removed and empty tags as "[no tag]", and passwords go through Utils.encryptGeneral,
 * which the readers undo. The write methods redraw the OutputArea tree through updateTreeView.
 */
package com.ellaro.darkcrypt.handlers;

import com.ellaro.darkcrypt.utils.Utils;
import com.ellaro.darkcrypt.windows.OutputArea;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javafx.scene.control.TreeView;

public class DBConnect {
	/**
	 * Eager singleton, so OutputArea and CryptLogger instances are fetched when this class loads.
	 */
	private static DBConnect dbConnect = new DBConnect();

	private OutputArea outputArea;
	private CryptLogger cryptLogger;

	/**
	 * Null until setUPDBStuff connects; every query method dereferences it, so those methods need
	 * setUPDBStuff to have run first.
	 */
	private Connection connector;

	/**
	 * Reused by updateTreeView, which clears it at the start of each call so tags from deleted
	 * rows drop out.
	 */
	private Set<String> noDupTagsSet;
	/**
	 * With create=true, Derby creates the "database" store on first connect instead of failing.
	 */
	private static final String JDBC_URL = "jdbc:derby:database;create=true";
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";


	private TreeView<String> treeView;

	private PreparedStatement titleStatement;
	private Statement tagsStatement;
	private Statement deleteStatement;
	private Statement getDataStatement;
	private PreparedStatement updateStatement;

	private ResultSet tagsResult;
	private ResultSet titleResult;
	private ResultSet dataResult;
	private String nextTag;

	/**
	 * Static and shared; it holds the last value read from db.info, or "false" when the file has
	 * no keys or can't be read.
	 */
	private static String dbState = "false";

	public static DBConnect getInstance() {
		return dbConnect;
	}

	private DBConnect() {
		noDupTagsSet = new HashSet<String>();
		outputArea = OutputArea.getInstance();
		cryptLogger = CryptLogger.getInstance();
	}


	/***  Load db state and connect to the database  ***/
	public void setUPDBStuff() {
		try {
			// A missing db.info is created empty, which leaves dbState "false".
			File dbInfo = new File("resources/db.info");

			// createNewFile throws IOException when the parent directory is missing, so
			// "resources" is made first.
			if (!dbInfo.exists()) {
				dbInfo.getParentFile().mkdirs();
				dbInfo.createNewFile();
			}

			FileInputStream fileInputStream = new FileInputStream(dbInfo);
			Properties prop = new Properties();

			prop.load(fileInputStream);
			fileInputStream.close();
			// Each key's value overwrites dbState, so with several keys the last one enumerated
			// wins; an empty file leaves dbState unchanged.
			Enumeration<Object> enuKeys = prop.keys();
			while (enuKeys.hasMoreElements()) {
				String key = (String) enuKeys.nextElement();
				DBConnect.dbState = prop.getProperty(key);
			}

			if (DBConnect.dbState == null) {
				DBConnect.dbState = "false";
			}
			System.out.println("DB is present? : " + DBConnect.dbState);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			cryptLogger.insertToLog(Level.SEVERE,  "Load db.info error...", e);
		}
		catch (IOException e) {
			e.printStackTrace();
			cryptLogger.insertToLog(Level.SEVERE,  "Load db.info error...", e);
		}

		// Runs even when loading db.info failed, so the connection is still tried with dbState at
		// its earlier value.
		try {
			connector = DriverManager.getConnection(JDBC_URL);
			if (connector != null) {
				System.out.println("Connected to db driver....");
			}
			// A substring test, so any value containing "false" creates Login; once db.info holds
			// "dbGenerated=true" later starts skip it.
			if (dbState.contains("false")) {
				genMasterTableStart();
			}
		} catch (SQLException e) {
			String string = "\nDarkCrypt Failed to connect to the database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}

	public TreeView<String> getTreeView() {
		return outputArea.getOutputArea();
	}

	/**
	 * Creates only Login; DarkCrypt comes from genMasterTableEnd, so db.info keeps "false" until
	 * that runs. If Login already exists, Derby throws and the error is logged here.
	 */
	public void genMasterTableStart() {
		try {
			Statement statement = connector.createStatement();

			statement.execute("Create TABLE Login (Pass varchar(5000))");
		} catch (SQLException e) {
			String string = "\nDarkCrypt Failed to create the Second database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}

	/**
	 * The table is created before db.info is written, so a failed CREATE leaves the file and
	 * dbState untouched. If only the write fails, the next start still reads "false" and tries
	 * genMasterTableStart again.
	 */
	public void genMasterTableEnd() {
		try {
			Statement statement = connector.createStatement();
			statement.execute("Create TABLE DarkCrypt (Title varchar(200), Description varchar(5000), Username varchar(500), Password varchar(5000), Url varchar(500), Tags varchar(500))");
			File file = new File("resources/db.info");
			// FileOutputStream truncates, so db.info ends up holding just this one key.
			FileOutputStream oos = new FileOutputStream(file);
			String values = "dbGenerated=true";

			byte[] bytes = values.getBytes();

			dbState = "true";
			oos.write(bytes);
			oos.close();
			System.out.println("Created DarkCrypt Table....");
			dbState = "true";
		} catch (IOException e) {
			String string = "\nDarkCrypt Failed to write to db.info its new settings...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.WARNING,  string, e);
		} catch (SQLException e) {
			String string = "\nDarkCrypt Failed to create the Main database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}


	/**
	 * Normalizes as the other methods expect: title "a@b" with tags " work, home " is stored as
	 * "a|AT|b" and "work,home"; blank tags become "[no tag]".
	 */
	public void insertData(String titleStr, String descriptionStr, String usernameStr, String passwordStr, String urlStr, String tagsStr) {
		String fixedPass = "";
		String fixedTitle = "";
		String fixedTags = "";

		fixedTitle = titleStr.replace("@", "|AT|");
		// Removes whitespace inside tags too, so "my tag" is stored as "mytag".
		fixedTags = tagsStr.replaceAll("\\s", "");
		if (fixedTags.equals("")) {
			fixedTags = "[no tag]";
		}

		if (passwordStr != "") {
			try {
				// If encryption throws, fixedPass stays "" and the row is saved with an empty
				// password.
				fixedPass += Utils.encryptGeneral(passwordStr);
			}catch (Exception e) {}
		}else {
			fixedPass = passwordStr;
		}

		try {
			// Values are bound in the column order of the CREATE TABLE in genMasterTableEnd:
			// Title, Description, Username, Password, Url, Tags.
			String addEntry = "INSERT INTO DarkCrypt Values(?,?,?,?,?,?)";
			PreparedStatement statement = connector.prepareStatement(addEntry);
			statement.setString(1, fixedTitle);
			statement.setString(2, descriptionStr);
			statement.setString(3, usernameStr);
			statement.setString(4, fixedPass);
			statement.setString(5, urlStr);
			statement.setString(6, fixedTags);

			statement.execute();
			statement.close();

			System.out.println("Saved entry...");
			updateTreeView();
			updateTreeView();
		} catch (SQLException e) {
			String string = "DarkCrypt Failed to insert to the database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}

	/**
	 * Removes every row whose stored title and tag string equal these after the same normalization
	 * insertData applies.
	 */
	public void deleteData(String titleStr, String tagsStr) {
		tagsStr = tagsStr.replaceAll("\\s", "");
		if (tagsStr.equals("")) {
			tagsStr = "[no tag]";
		}

		String newTitle = titleStr.replace("@", "|AT|");

		try {
			// Rows are matched on the title and tags as insertData stores them.
			PreparedStatement statement = connector.prepareStatement("DELETE FROM DarkCrypt WHERE Title=? AND Tags=?");
			statement.setString(1, newTitle);
			statement.setString(2, tagsStr);

			statement.execute();
			statement.close();
			System.out.print("Deleting entry...");
			updateTreeView();
			updateTreeView();

		} catch (SQLException e) {
			String string = "DarkCrypt Failed to delete from database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}

	/**
	 * Returns Title, Description, Username, decrypted Password, Url and Tags in that order; all
	 * six stay null when nothing matches, and when several rows match the last one read wins.
	 */
	public String[] getDBData(String tag, String title) {
		String[] data = new String[6];
		String newTitle = title.replace("@", "|AT|");
		String actualPass = "";
		String tagsQuery = "";

		// "::  Tags  ::" selects a title-only lookup; any other tag is matched as a whole entry of
		// the Tags list, as in updateTreeView.
		if (!tag.equals("::  Tags  ::")) {
			tagsQuery = " ',' || Tags || ',' LIKE ?  AND Title = ?";
		}else {
			tagsQuery = " Title = ?";
		}

		try {
			PreparedStatement preparedStatement = connector.prepareStatement("SELECT * FROM DarkCrypt WHERE" + tagsQuery);
			int index = 1;
			if (!tag.equals("::  Tags  ::")) {
				// For tag "work" this binds "%,work,%", so stored "home,work" (tested as
				// ",home,work,") matches while "workout" does not.
				preparedStatement.setString(index++, "%," + tag + ",%");
			}
			preparedStatement.setString(index, newTitle);
			getDataStatement = preparedStatement;
			dataResult = preparedStatement.executeQuery();

			while(dataResult.next()) {
				if (dataResult.getString("Password") != "") {
					try {
						actualPass = Utils.decryptGeneral(dataResult.getString("Password"));
					}catch (Exception e) {}
				}else {
					actualPass = dataResult.getString("Password");
				}
				data[0] = dataResult.getString("Title").replace("|AT|", "@");
				data[1] = dataResult.getString("Description");
				data[2] = dataResult.getString("Username");
				data[3] = actualPass;
				data[4] = dataResult.getString("Url");
				// The "[no tag]" placeholder is handed back as "" so callers see the same blank
				// they entered.
				if (!dataResult.getString("Tags").contains("[no tag]")) {
					data[5] = dataResult.getString("Tags");
				}else {
					data[5] = "";
				}
			}
			preparedStatement.close();

		} catch (SQLException e) {
			String string = "DarkCrypt Failed to get from database query data...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
		return data;
	}

	/**
	 * Finds the row by its original title and tags, normalized like insertData, and overwrites all
	 * six columns. The password is encrypted even when empty, and the tree is not redrawn here.
	 */
	public void updateDB(String title, String description, String username, String password, String url, String tags, String origtitleStr, String origTagsStr) {
		String fixedPass = "";
		String fixedOrigTitle = "";
		String fixedTitle = "";
		String fixedTags = "";

		fixedOrigTitle = origtitleStr.replace("@", "|AT|");
		fixedTitle = title.replace("@", "|AT|");
		fixedTags = tags.replaceAll("\\s", "");
		origTagsStr = origTagsStr.replaceAll("\\s", "");

		try {
			fixedPass += Utils.encryptGeneral(password);
		}catch (Exception e) {}

		if (fixedTags.equals("")) {
			fixedTags = "[no tag]";
		}
		if (origTagsStr.equals("")) {
			origTagsStr = "[no tag]";
		}

		try {
			String updateEntry = "UPDATE DarkCrypt SET Title = ?,  Description = ?, Username = ?, Password = ?, Url = ?, Tags = ? WHERE Title = ? AND Tags = ?";
			updateStatement = connector.prepareStatement(updateEntry);
			updateStatement.setString(1, fixedTitle);
			updateStatement.setString(2, description);
			updateStatement.setString(3, username);
			updateStatement.setString(4, fixedPass);
			updateStatement.setString(5, url);
			updateStatement.setString(6, fixedTags);
			updateStatement.setString(7, fixedOrigTitle);
			// The original tags are matched as insertData stores them.
			updateStatement.setString(8, origTagsStr);

			updateStatement.execute();
			updateStatement.close();
			System.out.print("Saving edits...");
		} catch (SQLException e) {
			String string = "\nDarkCrypt Failed to update row in database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}

	/**
	 * Lists matching titles as top-level branches with no tag grouping, replacing the tag tree
	 * until updateTreeView runs again.
	 */
	public void searchDB(String title) {
		outputArea.clearTree();

		String fullTitle = "";
		String fixedTitle = title.replace("@", "|AT|");

		try {
			getDataStatement = connector.createStatement();
			dataResult = getDataStatement.executeQuery("SELECT Title FROM DarkCrypt");


			while(dataResult.next()) {
				// Case-insensitive substring match on the stored form: searching "b@c" becomes
				// "b|at|c" and matches "Ab|AT|cd".
				if( dataResult.getString("Title").toLowerCase().contains(fixedTitle.toLowerCase())) {
					if (dataResult.getString("Title").contains("|AT|")) {
						fullTitle = dataResult.getString("Title").replace("|AT|", "@");
					}else {
						fullTitle = dataResult.getString("Title");
					}
					outputArea.newBranch(fullTitle);
				}
			}
			getDataStatement.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * Builds a two-level tree: one branch per distinct tag, holding a leaf for each title whose
	 * tag list contains that tag. A title tagged "work,home" shows under both, and untagged rows
	 * gather under "[no tag]". Branch order follows HashSet iteration, not sorted order.
	 */
	public void updateTreeView() {
		outputArea.clearTree();
		noDupTagsSet.clear();
		/* Put Tags into output */
		try {
			// Wrapping Tags in commas lets "%,tag,%" match a whole list entry only.
			titleStatement = connector.prepareStatement("SELECT * FROM DarkCrypt WHERE ',' || Tags || ',' LIKE ?");
			tagsStatement = connector.createStatement();

			String tagsQuery = "SELECT Tags FROM DarkCrypt";
			tagsResult = tagsStatement.executeQuery(tagsQuery);

			while(tagsResult.next()) {
				// Splitting on commas matches how insertData joins tags once whitespace is
				// removed.
				String[] tempTag = tagsResult.getString("Tags").split("\\,");
				for (int j= 0; j < tempTag.length; j++) {
					if (!noDupTagsSet.contains(tempTag[j])) {
						noDupTagsSet.add(tempTag[j]);
					}
				}
			}

			String[] uniqueTags = noDupTagsSet.toArray(new String[] {});

			String title = "";

			for (int i= 0; i < uniqueTags.length; i++) {
				outputArea.newBranch(uniqueTags[i]);

				// Uses the same whole-entry LIKE pattern as getDBData, so each branch lists only
				// exact tag members.
				titleStatement.setString(1, "%," + uniqueTags[i] + ",%");
				titleResult = titleStatement.executeQuery();

				while(titleResult.next()) {
					if (titleResult.getString("Title").contains("|AT|")) {
						title = titleResult.getString("Title").replace("|AT|", "@");
					}else {
						title = titleResult.getString("Title");
					}
					outputArea.addLeaf(title);
				}
			}
			tagsStatement.close();
			titleStatement.close();
		} catch (SQLException e) {
			String string = "\nDarkCrypt Failed to get from database query data...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
	}

	/**
	 * Returns null only when Login has no row, the first row's Pass (decrypted if asked) when one
	 * exists, and "" after an SQLException.
	 */
	public String getLogin(boolean decrypt) {
		String pass = "";
		try {
			Statement statement = connector.createStatement();

			ResultSet rs = statement.executeQuery("SELECT * FROM Login");

			// The null here is what setLogin uses to choose INSERT over UPDATE.
			if (rs.next() == false) {
				return null;
			}else {
				pass = rs.getString("Pass");

				if (decrypt) {
					try {
						pass = Utils.decryptGeneral(pass);
					}catch (Exception e) {}
				}
			}
			return pass;
		} catch (SQLException e) {
			String string = "\nDarkCrypt Failed to access database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
		return pass;
	}

	/**
	 * Returns true only when exactly one row changed; the UPDATE has no WHERE, so every Login row
	 * receives the new pass.
	 */
	public boolean setLogin(String pass, boolean encrypt) {
		boolean isSuccess = false;

		if (encrypt) {
			try {
				pass = Utils.encryptGeneral(pass);
			}catch (Exception e) {}
		}

		try {
			String statementString = "";
			// Checks presence without decrypting; an SQLException in getLogin yields "", which is
			// non-null and so selects UPDATE.
			if (getLogin(false) != null) {
				statementString = "UPDATE Login SET Pass = ?";
			}else{
				statementString = "INSERT INTO Login Values(?)";
			}

			PreparedStatement statement = connector.prepareStatement(statementString);
			statement.setString(1, pass);
			int rows = statement.executeUpdate();

			if (rows == 1) {
				isSuccess = true;
			}
			return isSuccess;
		} catch (SQLException e) {
			String string = "\nDarkCrypt Failed to access Login database...\n";
			System.out.println(string + e);
			cryptLogger.insertToLog(Level.SEVERE,  string, e);
		}
		return isSuccess;
	}

	/**
	 * "true" after genMasterTableEnd succeeds in this run, otherwise the value last read from
	 * db.info or the default "false".
	 */
	public String returnDBState() {
		return dbState;
	}
}
