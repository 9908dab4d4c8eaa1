/*
 * Backs the main password-manager window. It wires the FXML controls to the shared DBConnect and
 * PasswordDialog instances, fills the entry form from the tree, and sends the form's contents back
 * for insert, update or delete. Double-clicking a leaf in the tree loads that entry, and
 * double-clicking a branch appends its value to the tags field. refTitle and refTags remember the
 * title and tags of the entry last loaded or saved, and saveEdits passes them to updateDB as the
 * old key. enableSave and disableSave switch the buttons between new-entry mode and loaded-entry
 * mode.
 */
package com.ellaro.darkcrypt;

import com.ellaro.darkcrypt.handlers.DBConnect;
import com.ellaro.darkcrypt.utils.PasswordGenerator;
import com.ellaro.darkcrypt.utils.SelectFile;
import com.ellaro.darkcrypt.utils.XMLImporter;
import com.ellaro.darkcrypt.windows.PasswordDialog;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Rectangle;

public class Controller {
    private DBConnect dbConn = DBConnect.getInstance();
    private PasswordDialog pswdDialog = PasswordDialog.getInstance();

    @FXML
    private AnchorPane basePane;
    @FXML
    private TextArea descriptionField;
    @FXML
    private PasswordField passwdField;
    @FXML
    private Button clearBttn;
    @FXML
    private Button saveBttn;
    @FXML
    private Button getDataBttn;
    @FXML
    private Button deleteDataBttn;
    @FXML
    private Button refreshBttn;
    @FXML
    private Button importPasswordsBttn;
    @FXML
    private Button sveEditBttn;
    @FXML
    private Button lockBttn;
    @FXML
    private Button generatePasswdBttn;
    @FXML
    private TextField searchField;
    @FXML
    private TextField userField;
    @FXML
    private TextField titleField;
    @FXML
    private TextField urlField;
    @FXML
    private TextField tagsField;
    @FXML
    private TextField genLength;
    @FXML
    private TextField genPasswdFld;
    @FXML
    private TextField unhiddenPassword;
    @FXML
    private TextField decryptKeyField;
    @FXML
    private ComboBox<String> genType;
    @FXML
    private ToggleButton toggleShowHideBttn;


    /**
     * The tree is owned by DBConnect and not declared in the FXML; initialize places it in
     * basePane, and DBConnect's updateTreeView and searchDB refresh it.
     */
    private TreeView<String> treeView= dbConn.getTreeView();
    /**
     * A full-window cover that initialize sizes and adds, that is handed to the password dialog,
     * and that lockScrn adds to basePane before asking for the password.
     */
    private Rectangle hider= new Rectangle();
    /**
     * These views are static, so each exists once; a JavaFX node can show in only one place, which
     * is why the toggle button swaps between the two eye images rather than sharing them.
     */
    private static final ImageView lockImg= new ImageView(
                                                new Image("/com/ellaro/darkcrypt/resources/imgs/lock.png"));
    private static final ImageView trashImg= new ImageView(
                                                            new Image("/com/ellaro/darkcrypt/resources/imgs/delete.png"));
    private static final ImageView eyeOpenImg= new ImageView(
                                                            new Image("/com/ellaro/darkcrypt/resources/imgs/eyeOpen.png"));
    private static final ImageView eyeClosedImg= new ImageView(
                                                            new Image("/com/ellaro/darkcrypt/resources/imgs/eyeClosed.png"));
    private static final ImageView refreshImg= new ImageView(
                                                            new Image("/com/ellaro/darkcrypt/resources/imgs/refresh.png"));
    /**
     * Title and tags of the entry currently in the form, as last read from or written to the
     * database; saveEdits sends them to updateDB as the old values.
     */
    private String refTitle, refTags;
    /**
     * True while the password is copied into unhiddenPassword in plain text; clearFields and
     * getData reset it to false.
     */
    private boolean viewable= false;

    @FXML
    void initialize() {
        assert basePane != null : "fx:id=\"basePane\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert lockBttn != null : "fx:id=\"lockBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert userField != null : "fx:id=\"userField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert titleField != null : "fx:id=\"titleField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert descriptionField != null : "fx:id=\"descriptionField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert urlField != null : "fx:id=\"urlField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert tagsField != null : "fx:id=\"tagsField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert passwdField != null : "fx:id=\"passwdField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert unhiddenPassword != null : "fx:id=\"unhiddenPassword\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert saveBttn != null : "fx:id=\"saveBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert deleteDataBttn != null : "fx:id=\"deleteDataBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert clearBttn != null : "fx:id=\"clearBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert sveEditBttn != null : "fx:id=\"sveEditBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert toggleShowHideBttn != null : "fx:id=\"toggleShowHideBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert importPasswordsBttn != null : "fx:id=\"importPasswordsBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert decryptKeyField != null : "fx:id=\"decryptKeyField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert genPasswdFld != null : "fx:id=\"genPasswdFld\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert genLength != null : "fx:id=\"genLength\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert genType != null : "fx:id=\"genType\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert generatePasswdBttn != null : "fx:id=\"generatePasswdBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert searchField != null : "fx:id=\"searchField\" was not injected: check your FXML file 'DarkCrypt.fxml'.";
        assert refreshBttn != null : "fx:id=\"refreshBttn\" was not injected: check your FXML file 'DarkCrypt.fxml'.";


        // ##### Setup ComboBox #####
            genType.getItems().addAll( "Alphabets",
                                        "Numbers",
                                        "Alphabets & Numbers",
                                        "Alphabets & Numbers & Symbols" );
            // The last item, index 3, is the default; generatePassword turns it into type 4.
            genType.getSelectionModel().selectLast();

        // ##### Setup Tree View #####
            hider.setWidth(800);
            hider.setHeight(600);

            // Only the refresh and lock images are scaled to 32 by 32; the trash and eye images
            // keep their natural size.
            refreshImg.setFitWidth(32);
            refreshImg.setFitHeight(32);

            lockImg.setFitWidth(32);
            lockImg.setFitHeight(32);

            refreshBttn.setGraphic(refreshImg);
            lockBttn.setGraphic(lockImg);
            deleteDataBttn.setGraphic(trashImg);
            toggleShowHideBttn.setGraphic(eyeOpenImg);

            // These anchors keep the tree on the left part of the pane, 485 px from the right
            // edge, leaving room for the entry form.
            AnchorPane.setTopAnchor(treeView, 45.0);
            AnchorPane.setLeftAnchor(treeView, 30.0);
            AnchorPane.setRightAnchor(treeView, 485.0);
            AnchorPane.setBottomAnchor(treeView, 30.0);
            // The hider is added after the tree, so it is drawn on top of it.
            basePane.getChildren().addAll(treeView, hider);


        // ##### Database setup #####
            dbConn.setUPDBStuff();
            // The dialog gets the pane and the cover so it can work on them while the screen is
            // locked.
            pswdDialog.setPane(basePane, hider);
            // The form starts empty, so only Save is enabled.
            enableSave();

            // The tree is filled at start-up only when DBConnect's state string contains "true".
            if(dbConn.returnDBState().contains("true"))
                dbConn.updateTreeView();

            // On a primary double-click, a leaf is read as the title and its parent's value as the
            // tag, while a branch is read as a tag; a click with nothing selected is ignored.
            treeView.setOnMouseClicked(event ->  // Double Click
            {
                if (event.getButton() == MouseButton.PRIMARY) {
                        if (event.getClickCount() == 2) {
                            TreeItem<String> selectedItem = treeView.getSelectionModel().getSelectedItem();
                            if (selectedItem == null)
                                return;
                            if (selectedItem.getChildren().size() == 0) {
                                getData(selectedItem.getParent().getValue(), selectedItem.getValue());
                            } else {
                                updateTagsField(selectedItem.getValue());
                            }
                        }
                    }
                });

            // Only the tree is rebuilt; the search text stays in the field.
            refreshBttn.setOnAction(event ->
            {
                dbConn.updateTreeView();
            });
    }


    /**
     * Clicking the search field empties it and shows the whole tree again.
     */
    @FXML
    void cleanSearchField(MouseEvent event) {
        searchField.setText("");
        dbConn.updateTreeView();
    }

    @FXML
    void typeChange(KeyEvent event) {
        // The field already holds the typed character when the key-typed handler runs; an
        // emptied field brings the full tree back.
        String search= searchField.getText();
        if(!search.isEmpty())
            dbConn.searchDB(search);
        else
            dbConn.updateTreeView();
    }

    /**
     * Returns the form to new-entry mode and hides any plain-text password.
     */
    @FXML
    void clearFields(ActionEvent event) {
        enableSave();
        titleField.setText("");
        descriptionField.setText("");
        userField.setText("");
        passwdField.setText("");
        urlField.setText("");
        tagsField.setText("");
        toggleShowHideBttn.setGraphic(eyeOpenImg);
        viewable= false;
        unhiddenPassword.setText("");
    }

    /**
     * Once the entry is stored, the form counts as a loaded entry, so Save is disabled and Save
     * Edits and Delete are enabled.
     */
    @FXML
    void saveEntry(ActionEvent event) {
        disableSave();
        dbConn.insertData(titleField.getText(), descriptionField.getText(), userField.getText(), passwdField.getText(), urlField.getText(), tagsField.getText() );
        // The new title and tags become the key that later saveEdits or deleteEntry calls act on.
        refTitle= titleField.getText();
        refTags= tagsField.getText();
    }

    /**
     * The entry is identified only by the title and tags now in the form; the fields stay filled,
     * but the buttons go back to new-entry mode.
     */
    @FXML
    void deleteEntry(ActionEvent event) {
        enableSave();
        dbConn.deleteData(titleField.getText(), tagsField.getText());
    }

    /**
     * The old key, refTitle and refTags, lets an entry be renamed or re-tagged; afterwards the new
     * values become the key.
     */
    @FXML
    void saveEdits(ActionEvent event) {
        dbConn.updateDB(titleField.getText(), descriptionField.getText(), userField.getText(), passwdField.getText(), urlField.getText(), tagsField.getText(), refTitle, refTags);
        refTitle= titleField.getText();
        refTags= tagsField.getText();
        dbConn.updateTreeView();
    }

    /**
     * Asks for an XML file and imports it using the text in decryptKeyField as the key.
     */
    @FXML
    void importPasswords(ActionEvent event) {
        SelectFile file= new SelectFile();
        XMLImporter importer= new XMLImporter();

        file.selecteFile("XML Password File");
        File selectedFile= file.getSelectedFile();
        if(selectedFile != null ) {
            System.out.println("Chosen File: "+selectedFile);
            importer.xmlImporter(selectedFile, decryptKeyField.getText());
            // The key is cleared from the form after the import call, but only when a file was
            // chosen.
            decryptKeyField.setText("");
        } else {
            System.out.println("No File Chosen");
        }

        // The tree is refreshed even when no file was chosen.
        dbConn.updateTreeView();
    }

    /**
     * Reads the length from genLength and the type from the combo box, then shows the generated
     * password in genPasswdFld.
     */
    @FXML
    void generatePassword(ActionEvent event) {
        int length;

        try {
            length= Integer.parseInt(genLength.getText());
        } catch (Exception e) {
            // Input that is empty or not a number, such as "12a", is selected and focused so it
            // can be retyped, and nothing is generated.
            genLength.selectAll();
            genLength.requestFocus();
            return;
        }

        // The combo box index, 0 to 3, becomes type 1 to 4; for example, "Alphabets & Numbers" at
        // index 2 is passed as 3.
        PasswordGenerator generator= new PasswordGenerator(length, (genType.getSelectionModel().getSelectedIndex() + 1));
        genPasswdFld.setText(generator.generatePassword());
    }

    /**
     * The closed-eye graphic shows while the password is visible and the open eye while it is
     * hidden.
     */
    @FXML
    void togglePasswardView(ActionEvent event) {
        if(!viewable) {
            toggleShowHideBttn.setGraphic(eyeClosedImg);
            viewable= true;
            // Copies the password as it is at the moment of the click; later edits to passwdField
            // are not mirrored.
            unhiddenPassword.setText(passwdField.getText());
        } else if(viewable) {
            toggleShowHideBttn.setGraphic(eyeOpenImg);
            viewable= false;
            unhiddenPassword.setText("");
        }
    }

    @FXML
    void lockScreen(ActionEvent event) {
        lockScrn();
    }

    /**
     * Key handler for the Ctrl+L shortcut, which locks the screen like the lock button.
     */
    @FXML
    void ctrlLockScrn(KeyEvent event) {
        if(event.isControlDown()) {
            if (event.getCode() == KeyCode.L) {
                lockScrn();
            }
        }
    }


    /**
     * Shared by the lock button and the keyboard shortcut.
     */
    private void lockScrn() {
        basePane.getChildren().add(hider);
        pswdDialog.showPasswordField();
    }

    /**
     * Loads one entry into the form and switches to loaded-entry mode, hiding any plain-text
     * password left from the previous entry.
     */
    private void getData(String tag, String title) {
        String[] dbData = dbConn.getDBData(tag, title);

        toggleShowHideBttn.setGraphic(eyeOpenImg);
        unhiddenPassword.setText("");
        viewable= false;
        disableSave();

        // The array is read by position: 0 title, 1 description, 2 user, 3 password, 4 URL, 5
        // tags.
        titleField.setText(dbData[0]);
        descriptionField.setText(dbData[1]);
        userField.setText(dbData[2]);
        passwdField.setText(dbData[3]);
        urlField.setText(dbData[4]);
        tagsField.setText(dbData[5]);

        // Remembered so that a later saveEdits can find this entry after its title or tags are
        // changed.
        refTitle= dbData[0];
        refTags= dbData[5];
    }

    /**
     * Appends a tag with a comma; for example, "work" plus "mail" gives "work,mail", and a blank
     * or whitespace-only field is simply replaced by the tag.
     */
    private void updateTagsField(String tag) {
        if(tagsField.getText() != null && !tagsField.getText().trim().isEmpty())
            tagsField.setText(tagsField.getText()+","+tag);
        else
            tagsField.setText(tag);
    }

    /**
     * New-entry mode: only Save is enabled, since there is no loaded entry to edit or delete.
     */
    private void enableSave(){
        saveBttn.setDisable(false);
        sveEditBttn.setDisable(true);
        deleteDataBttn.setDisable(true);
    }

    /**
     * Loaded-entry mode: Save Edits and Delete act on refTitle and refTags, and Save is disabled.
     */
    private void disableSave(){
        saveBttn.setDisable(true);
        sveEditBttn.setDisable(false);
        deleteDataBttn.setDisable(false);
    }

}
