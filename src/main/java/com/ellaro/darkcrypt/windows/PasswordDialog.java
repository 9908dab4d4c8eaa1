/*
 * Shows a window-modal master password prompt over the main stage and uncovers the main window
 * once the password is accepted. setPane must have been called before a password is accepted,
 * since checkPassword removes the hider rectangle from basePane. setupPasswdDialog must run before
 * showPasswordField, which shows the same dialog stage again. The single instance uses one
 * DBConnect both to read and to store the login.
 */
package com.ellaro.darkcrypt.windows;

import com.ellaro.darkcrypt.handlers.DBConnect;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PasswordDialog {
	private static PasswordDialog pswdDialog = new PasswordDialog();

	private DBConnect dbConn;

	private AnchorPane basePane;
	private Rectangle hider;

	private Stage dialog;
	private PasswordField passwordField;
	private Label message;

	public static PasswordDialog getInstance() {
		return pswdDialog;
	}

	private PasswordDialog() {
		dbConn = DBConnect.getInstance();
	}

	public void setPane(AnchorPane basePane, Rectangle hider) {
		this.basePane = basePane;
		this.hider = hider;
	}

	/***  Builds the master password prompt over the stage and shows it  ***/
	public void setupPasswdDialog(Stage stage) {
		passwordField = new PasswordField();
		message = new Label();
		Button unlockBttn = new Button("Unlock");
		// As the default button, Unlock is also fired by Enter in the password field, so either
		// one runs checkPassword.
		unlockBttn.setDefaultButton(true);
		unlockBttn.setOnAction(event -> checkPassword());

		VBox box = new VBox(10, new Label("Master password:"), passwordField, unlockBttn, message);
		box.setPadding(new Insets(15));

		dialog = new Stage();
		dialog.initOwner(stage);
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle("DarkCrypt");
		dialog.setScene(new Scene(box, 260, 150));
		dialog.show();
	}

	public void showPasswordField() {
		dialog.show();
	}

	/***  The first password typed becomes the master password; later ones must equal it  ***/
	private void checkPassword() {
		String pass = passwordField.getText();
		String login = dbConn.getLogin(true);
		// The field is emptied before the comparison, so a wrong attempt clears it too.
		passwordField.setText("");

		if (login == null) {
			dbConn.setLogin(pass, true);
			dbConn.genMasterTableEnd();
		} else if (!login.equals(pass)) {
			message.setText("Wrong password");
			return;
		}
		message.setText("");
		// Removing the hider uncovers the main window; a wrong password returns above and leaves
		// the cover and the dialog in place.
		basePane.getChildren().remove(hider);
		dialog.hide();
	}
}
