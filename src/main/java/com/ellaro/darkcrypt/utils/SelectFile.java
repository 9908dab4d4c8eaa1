package com.ellaro.darkcrypt.utils;

import java.io.File;

import javafx.stage.FileChooser;

public class SelectFile {
	private File selectedFile;

	/***  Opens a chooser for XML files; the choice is null when cancelled  ***/
	public void selecteFile(String description) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, "*.xml"));
		// Each call replaces the earlier choice, so cancelling clears a file chosen before.
		selectedFile = fileChooser.showOpenDialog(null);
	}

	public File getSelectedFile() {
		return selectedFile;
	}
}
