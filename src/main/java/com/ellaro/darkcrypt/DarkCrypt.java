/*
 * JavaFX entry point. start loads the main window from FXML with a Controller created in code,
 * applies the stylesheet, icon and fixed size, shows the stage, passes it to the shared
 * PasswordDialog and then closes the launch splash screen.
 */
package com.ellaro.darkcrypt;

import com.ellaro.darkcrypt.handlers.CryptLogger;
import com.ellaro.darkcrypt.windows.PasswordDialog;

import java.awt.SplashScreen;
import java.io.IOException;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class DarkCrypt extends Application {
    private CryptLogger cryptLogger= CryptLogger.getInstance();
    private PasswordDialog pswdDialog= PasswordDialog.getInstance();
    private SplashScreen splash= SplashScreen.getSplashScreen();

    @Override
    public void start(Stage stage) {
        try {
            FXMLLoader loader= new FXMLLoader(getClass().getResource("resources/DarkCrypt.fxml"));
            Controller controller= new Controller();
            // The controller must be set before load so that FXMLLoader injects the @FXML fields
            // and calls initialize on this instance.
            loader.setController(controller);
            loader.load();

            Scene scene= new Scene(loader.getRoot());
            scene.getStylesheets().add("/com/ellaro/darkcrypt/resources/stylesheet.css");

            stage.setTitle("DarkCrypt");
            stage.setScene(scene);
        } catch(IOException e) {
            String message= "\nDarkCrypt Failed to launch...\n";
            System.out.println(message+e);
            cryptLogger.insertToLog(Level.SEVERE, message, e );
        }
        stage.getIcons().add(new Image(DarkCrypt.class.getResourceAsStream("resources/DarkCrypt.png")));
        stage.setResizable(false);
        stage.show();

        // Runs after stage.show(), so the dialog is given a stage that is already on screen.
        pswdDialog.setupPasswdDialog(stage);


        // The splash screen may be absent; failures closing it are ignored
        try { splash.close(); }
        catch(Exception e)
        {
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
