package com.ellaro.darkcrypt.windows;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class OutputArea {
	/**
	 * Built when the class loads, so every caller shares one tree.
	 */
	private static OutputArea outputArea = new OutputArea();

	/***  The root's value is the one DBConnect.getDBData takes for a title-only lookup  ***/
	private TreeItem<String> root;
	private TreeItem<String> branch;
	private TreeView<String> treeView;

	public static OutputArea getInstance() {
		return outputArea;
	}

	private OutputArea() {
		root = new TreeItem<String>("::  Tags  ::");
		root.setExpanded(true);
		treeView = new TreeView<String>(root);
	}

	public TreeView<String> getOutputArea() {
		return treeView;
	}

	public void clearTree() {
		// Clearing leaves branch on a detached item. Call newBranch before the next addLeaf.
		root.getChildren().clear();
	}

	/***  Adds a child to the root; the following leaves go under it  ***/
	public void newBranch(String name) {
		// Only the latest branch is kept. addLeaf before any newBranch throws
		// NullPointerException.
		branch = new TreeItem<String>(name);
		root.getChildren().add(branch);
	}

	public void addLeaf(String name) {
		branch.getChildren().add(new TreeItem<String>(name));
	}
}
