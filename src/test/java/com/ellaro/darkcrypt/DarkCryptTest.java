package com.ellaro.darkcrypt;

import static org.junit.jupiter.api.Assertions.*;

import com.ellaro.darkcrypt.handlers.DBConnect;
import com.ellaro.darkcrypt.utils.Utils;
import com.ellaro.darkcrypt.utils.XMLImporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as DarkCrypt.start joins it, in the working folder that the build gives the
 * tests (target/test-run), one job after the other on one database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DarkCryptTest {
    private static Stage stage;

    @BeforeAll
    static void startToolkit() throws Exception {
        CountDownLatch started= new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        Platform.setImplicitExit(false);
    }

    interface FxAction { void run() throws Exception; }

    static void fx(FxAction action) throws Exception {
        AtomicReference<Throwable> failure= new AtomicReference<>();
        CountDownLatch done= new CountDownLatch(1);
        Platform.runLater(() -> {
            try { action.run(); } catch (Throwable t) { failure.set(t); }
            done.countDown();
        });
        done.await();
        if (failure.get() instanceof Exception) throw (Exception) failure.get();
        if (failure.get() != null) throw (Error) failure.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    static void fire(String id) throws Exception {
        fx(() -> ((ButtonBase) node(id)).fire());
    }

    static String text(String id) {
        return ((TextInputControl) node(id)).getText();
    }

    static boolean covered() {
        return stage.getScene().getRoot().getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof Rectangle);
    }

    static Stage prompt() {
        return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && ((Stage) w).getOwner() == stage).findFirst().get();
    }

    static void typeAtPrompt(String pass) throws Exception {
        fx(() -> {
            ((TextInputControl) prompt().getScene().lookup(".password-field")).setText(pass);
            ((ButtonBase) prompt().getScene().lookup(".button")).fire();
        });
    }

    /** Rows of the DarkCrypt table as the program stores them. */
    static List<String[]> rows() throws Exception {
        List<String[]> rows= new ArrayList<>();
        try (Connection connection= DriverManager.getConnection("jdbc:derby:database");
             ResultSet result= connection.createStatement().executeQuery("SELECT * FROM DarkCrypt")) {
            while (result.next())
                rows.add(new String[] { result.getString(1), result.getString(2), result.getString(3),
                                        result.getString(4), result.getString(5), result.getString(6) });
        }
        return rows;
    }

    @Test @Order(1)
    void startShowsTheCoveredWindowWithThePrompt() throws Exception {
        fx(() -> { stage= new Stage(); new DarkCrypt().start(stage); });

        assertEquals("DarkCrypt", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        assertFalse(stage.isResizable());
        assertNotNull(node("saveBttn"));
        assertTrue(covered());
        assertTrue(prompt().isShowing());
    }

    @Test @Order(2)
    void firstPasswordBecomesTheMasterPassword() throws Exception {
        typeAtPrompt("master");

        assertFalse(covered());
        assertEquals("master", DBConnect.getInstance().getLogin(true));
        assertNotEquals("master", DBConnect.getInstance().getLogin(false));
        assertEquals("dbGenerated=true", Files.readString(Path.of("resources/db.info")));
        assertEquals(0, rows().size());
    }

    @Test @Order(3)
    void laterStartUnlocksOnlyWithTheMasterPassword() throws Exception {
        fx(() -> { stage.close(); stage= new Stage(); new DarkCrypt().start(stage); });
        assertTrue(covered());

        typeAtPrompt("wrong");
        assertTrue(covered());
        typeAtPrompt("master");
        assertFalse(covered());
    }

    @Test @Order(4)
    void lockButtonAndCtrlLCoverTheWindowUntilUnlocked() throws Exception {
        fire("lockBttn");
        assertTrue(covered());
        assertTrue(prompt().isShowing());
        typeAtPrompt("master");
        assertFalse(covered());

        fx(() -> Event.fireEvent(stage.getScene().getRoot(),
                                 new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.L, false, true, false, false)));
        assertTrue(covered());
        typeAtPrompt("master");
        assertFalse(covered());
    }

    @Test @Order(13)
    void generatorGivesTheLengthAndCharactersOfTheChosenType() throws Exception {
        String[] patterns= { "[a-zA-Z]{200}", "[0-9]{200}", "(?=.*[0-9])(?=.*[a-zA-Z])[a-zA-Z0-9]{200}",
                             "(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[^a-zA-Z0-9]).{200}" };
        for (int i= 0; i < patterns.length; i++) {
            int type= i;
            fx(() -> {
                ((ComboBox<?>) node("genType")).getSelectionModel().select(type);
                ((TextInputControl) node("genLength")).setText("200");
            });
            fire("generatePasswdBttn");
            assertTrue(text("genPasswdFld").matches(patterns[i]), patterns[i]);
        }

        fx(() -> ((TextInputControl) node("genLength")).setText("long"));
        fire("generatePasswdBttn");
        assertEquals("long", ((TextInputControl) node("genLength")).getSelectedText());
    }

    @Test @Order(14)
    void importAddsTheEntriesOnlyWithTheRightKeyAndLogsAFailure(@TempDir Path folder) throws Exception {
        Path file= folder.resolve("passwords.xml");
        Files.writeString(file, "<passwords><entry><Title>bank</Title><Description>d</Description><Username>ann</Username>"
                                + "<Password>" + Utils.encrypt("pw1", "key") + "</Password><Url>u</Url><Tags>money</Tags>"
                                + "</entry></passwords>");
        int before= rows().size();

        fx(() -> new XMLImporter().xmlImporter(file.toFile(), "wrong"));
        assertEquals(before, rows().size());
        assertTrue(Files.readString(Path.of("errors.log")).contains("Failed to import"));

        fx(() -> new XMLImporter().xmlImporter(file.toFile(), "key"));
        assertArrayEquals(new String[] { "bank", "d", "ann", "pw1", "u", "money" },
                          DBConnect.getInstance().getDBData("money", "bank"));
    }
}
