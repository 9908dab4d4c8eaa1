/*
 * Drives the whole application through its JavaFX scene in a fixed order. Each test relies on the
 * stage, master password, stored rows and tree left by the tests before it, so running one alone
 * or reordering them changes what the later ones find. Helpers run every UI action on the FX
 * thread through fx and wait for it to finish, look up nodes by id, and read stored rows straight
 * from the Derby database.
 */
package com.ellaro.darkcrypt;

import static org.junit.jupiter.api.Assertions.*;

import com.ellaro.darkcrypt.handlers.DBConnect;
import com.ellaro.darkcrypt.utils.Utils;
import com.ellaro.darkcrypt.utils.XMLImporter;
import com.ellaro.darkcrypt.windows.OutputArea;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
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
    /**
     * The main window under test; test 3 replaces it with a new stage, and every lookup helper
     * reads it.
     */
    private static Stage stage;

    /**
     * Platform.startup may run only once per JVM, hence BeforeAll; implicit exit is turned off so
     * the toolkit keeps running when test 3 closes the stage.
     */
    @BeforeAll
    static void startToolkit() throws Exception {
        CountDownLatch started= new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        Platform.setImplicitExit(false);
    }

    interface FxAction { void run() throws Exception; }

    /**
     * Queues the action on the FX thread and blocks the test thread until it has run, so the
     * assertions that follow see the finished UI state; anything the action threw is rethrown on
     * the test thread.
     */
    static void fx(FxAction action) throws Exception {
        AtomicReference<Throwable> failure= new AtomicReference<>();
        CountDownLatch done= new CountDownLatch(1);
        Platform.runLater(() -> {
            try { action.run(); } catch (Throwable t) { failure.set(t); }
            done.countDown();
        });
        done.await();
        // Exceptions are rethrown as they are; Errors, such as failed assertions inside the
        // action, are rethrown after the cast.
        if (failure.get() instanceof Exception) throw (Exception) failure.get();
        if (failure.get() != null) throw (Error) failure.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        // The unchecked cast lets each caller take the node type it expects, so a wrong type fails
        // only where the node is used; an unknown id gives null.
        return (T) stage.getScene().lookup("#" + id);
    }

    static void fire(String id) throws Exception {
        fx(() -> ((ButtonBase) node(id)).fire());
    }

    static String text(String id) {
        return ((TextInputControl) node(id)).getText();
    }

    static void setText(String id, String text) throws Exception {
        fx(() -> ((TextInputControl) node(id)).setText(text));
    }

    /** The form's fields in their order: title, description, user, password, url, tags. */
    static final String[] FORM= { "titleField", "descriptionField", "userField", "passwdField", "urlField", "tagsField" };

    /**
     * values needs at least six strings in FORM order, and each field is set in its own fx call.
     */
    static void fillForm(String... values) throws Exception {
        for (int i= 0; i < FORM.length; i++)
            setText(FORM[i], values[i]);
    }

    static String[] form() {
        return Arrays.stream(FORM).map(DarkCryptTest::text).toArray(String[]::new);
    }

    static boolean[] disabled() {
        // The order is save, save edits, delete. After a save the tests expect true, false, false,
        // meaning only editing and deleting are enabled.
        return new boolean[] { node("saveBttn").isDisable(), node("sveEditBttn").isDisable(), node("deleteDataBttn").isDisable() };
    }

    static TreeView<String> tree() {
        return OutputArea.getInstance().getOutputArea();
    }

    /** The tree as each branch under the root with the values of its children. */
    static Map<String, List<String>> shownTree() {
        // The TreeMap sorts branch names. If a name appears twice, only the last branch's children
        // are kept.
        Map<String, List<String>> shown= new TreeMap<>();
        for (TreeItem<String> branch : tree().getRoot().getChildren())
            shown.put(branch.getValue(), branch.getChildren().stream().map(TreeItem::getValue).toList());
        return shown;
    }

    static void doubleClick(String... path) throws Exception {
        fx(() -> {
            TreeItem<String> item= tree().getRoot();
            // Walks down from the root, matching one value per level; get throws
            // NoSuchElementException when no child matches, and fx passes that to the test.
            for (String value : path)
                item= item.getChildren().stream().filter(child -> child.getValue().equals(value)).findFirst().get();
            tree().getSelectionModel().select(item);
            // The item is selected first, then a MOUSE_CLICKED event with click count 2 is fired
            // on the tree to act as a double-click. An empty path double-clicks the root itself.
            tree().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                                            false, false, false, false, true, false, false, false, false, false, null));
        });
    }

    /** A key typed in the search field, after the field has taken it as a user's key would. */
    static void typeInSearch(String character) throws Exception {
        // Only a KEY_TYPED event is fired, with the character as its text and no key code.
        fx(() -> Event.fireEvent(node("searchField"), new KeyEvent(KeyEvent.KEY_TYPED, character, "", KeyCode.UNDEFINED, false, false, false, false)));
    }

    static boolean covered() {
        // The window counts as covered while any direct child of the scene root is a Rectangle,
        // which is the hider that PasswordDialog removes on unlock.
        return stage.getScene().getRoot().getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof Rectangle);
    }

    static Stage prompt() {
        // The prompt is the first showing Stage owned by the main stage, since PasswordDialog
        // creates it with initOwner; get throws if none is open.
        return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && ((Stage) w).getOwner() == stage).findFirst().get();
    }

    /**
     * Finds the prompt's password field and its only button by style class, so firing the button
     * runs the unlock check.
     */
    static void typeAtPrompt(String pass) throws Exception {
        fx(() -> {
            ((TextInputControl) prompt().getScene().lookup(".password-field")).setText(pass);
            ((ButtonBase) prompt().getScene().lookup(".button")).fire();
        });
    }

    /** Rows of the DarkCrypt table as the program stores them. */
    static List<String[]> rows() throws Exception {
        List<String[]> rows= new ArrayList<>();
        // Opens a separate connection to the embedded Derby database in the working folder.
        // Columns are read by position in FORM order, and the password stays encrypted.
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
        // start must run on the FX thread; the new stage is kept for all later tests.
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
        // The test checks only that getLogin(false) does not return the plain master password.
        assertNotEquals("master", DBConnect.getInstance().getLogin(false));
        // The path is relative to the working folder: the first password leaves resources/db.info
        // holding exactly this text.
        assertEquals("dbGenerated=true", Files.readString(Path.of("resources/db.info")));
        assertEquals(0, rows().size());
    }

    @Test @Order(3)
    void laterStartUnlocksOnlyWithTheMasterPassword() throws Exception {
        // Closing the window and starting again on the same database acts as a later launch, so
        // the stored master password must now match.
        fx(() -> { stage.close(); stage= new Stage(); new DarkCrypt().start(stage); });
        assertTrue(covered());

        // A wrong password keeps the cover, and the prompt stays open for the next try.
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

        // KEY_PRESSED for L with the second modifier flag, control, set, fired at the scene root.
        fx(() -> Event.fireEvent(stage.getScene().getRoot(),
                                 new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.L, false, true, false, false)));
        assertTrue(covered());
        typeAtPrompt("master");
        assertFalse(covered());
    }

    @Test @Order(5)
    void saveStoresANewEntryAndShowsItUnderEachTag() throws Exception {
        // The row check below shows how the entry is stored: tags typed as mail, work become
        // mail,work, and the @ in the title becomes |AT|. Each tag gets its own branch listing the
        // title.
        fillForm("me@mail", "my mail", "bob", "s3cret", "http://mail", "mail, work");
        fire("saveBttn");

        String[] row= rows().get(0);
        assertEquals(1, rows().size());
        // The password column is left out of this comparison because it is stored encrypted with a
        // random IV; it is checked after decryptGeneral instead.
        assertArrayEquals(new String[] { "me|AT|mail", "my mail", "bob", "http://mail", "mail,work" },
                          new String[] { row[0], row[1], row[2], row[4], row[5] });
        assertEquals("s3cret", Utils.decryptGeneral(row[3]));
        assertEquals(Map.of("mail", List.of("me@mail"), "work", List.of("me@mail")), shownTree());
        assertArrayEquals(new boolean[] { true, false, false }, disabled());
    }

    @Test @Order(6)
    void doubleClickingATitleOpensTheEntry() throws Exception {
        fire("clearBttn");
        // Clearing the form first shows that double-clicking fills it from the stored entry, with
        // @ back in the title and the password decrypted.
        doubleClick("work", "me@mail");

        assertArrayEquals(new String[] { "me@mail", "my mail", "bob", "s3cret", "http://mail", "mail,work" }, form());
    }

    @Test @Order(7)
    void saveEditsChangesTheOpenEntrysRow() throws Exception {
        setText("titleField", "me@home");
        setText("passwdField", "n3w");
        setText("tagsField", "home");
        // The edit applies to the entry opened in test 6, so the row count stays 1 and the mail
        // and work branches disappear.
        fire("sveEditBttn");

        assertEquals(1, rows().size());
        assertEquals("me|AT|home", rows().get(0)[0]);
        assertEquals("n3w", Utils.decryptGeneral(rows().get(0)[3]));
        assertEquals(Map.of("home", List.of("me@home")), shownTree());
    }

    @Test @Order(8)
    void deleteRemovesTheOpenEntry() throws Exception {
        // Deletes the entry that is still open after the edit; with nothing open, only Save is
        // enabled again.
        fire("deleteDataBttn");

        assertEquals(0, rows().size());
        assertEquals(Map.of(), shownTree());
        assertArrayEquals(new boolean[] { false, true, true }, disabled());
    }

    @Test @Order(9)
    void clearEmptiesTheFormForANewEntry() throws Exception {
        fillForm("t", "d", "u", "p", "l", "work");
        fire("saveBttn");
        fire("clearBttn");

        assertArrayEquals(new String[] { "", "", "", "", "", "" }, form());
        assertArrayEquals(new boolean[] { false, true, true }, disabled());
    }

    /** Edits and deletes find the row whether the tags were typed with spaces or left empty. */
    @Test @Order(10)
    void editAndDeleteMatchTheTagsAsStored() throws Exception {
        fillForm("spaced", "", "", "", "", "p, q");
        fire("saveBttn");
        setText("titleField", "respaced");
        fire("sveEditBttn");
        assertEquals(List.of("respaced"), shownTree().get("p"));
        fire("deleteDataBttn");
        assertFalse(shownTree().containsKey("p"));

        fire("clearBttn");
        fillForm("untagged", "", "", "", "", "");
        fire("saveBttn");
        fire("clearBttn");
        // An entry saved with empty tags is listed under the [no tag] branch.
        doubleClick("[no tag]", "untagged");
        setText("titleField", "retitled");
        fire("sveEditBttn");
        assertEquals(List.of("retitled"), shownTree().get("[no tag]"));
    }

    @Test @Order(11)
    void tagTreeReloadsAndATagDoubleClickAddsItToTheTags() throws Exception {
        fire("clearBttn");
        fillForm("school", "", "", "", "", "homework");
        fire("saveBttn");
        fire("clearBttn");
        fillForm("t", "", "", "", "", "homework");
        fire("saveBttn");
        // The tree is emptied on the FX thread so the refresh must rebuild it from the database.
        // work then holds only t from test 9, because spaced was deleted and untagged was
        // retitled.
        fx(() -> tree().getRoot().getChildren().clear());
        fire("refreshBttn");
        assertEquals(List.of("t"), shownTree().get("work"));
        assertEquals(List.of("school", "t"), shownTree().get("homework"));
        // Two entries are titled t. Opening the one under work shows the work entry's tags, so the
        // branch is part of the lookup along with the title.
        doubleClick("work", "t");
        assertEquals("work", text("tagsField"));

        setText("tagsField", "x");
        // Double-clicking a branch appends its name after a comma, turning x into x,homework.
        doubleClick("homework");
        assertEquals("x,homework", text("tagsField"));
    }

    @Test @Order(12)
    void searchListsMatchingTitlesAndAClickOrAnEmptiedFieldBringsTheTreeBack() throws Exception {
        // Of the stored titles t, t, school and retitled, only retitled contains i, and it is
        // listed as a branch with no children.
        typeInSearch("i");
        assertEquals(Map.of("retitled", List.of()), shownTree());
        doubleClick("retitled");
        assertEquals("retitled", text("titleField"));

        // A single click on the search field empties it and brings the tag tree back.
        fx(() -> Event.fireEvent(node("searchField"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                                 false, false, false, false, true, false, false, false, false, false, null)));
        assertEquals("", text("searchField"));
        assertTrue(shownTree().containsKey("homework"));

        typeInSearch("i");
        // Emptying the field and then typing a backspace character also brings the tag tree back.
        setText("searchField", "");
        typeInSearch("\b");
        assertTrue(shownTree().containsKey("homework"));
    }

    @Test @Order(13)
    void eyeButtonShowsAndHidesThePassword() throws Exception {
        setText("passwdField", "visible");
        // The first press copies the hidden field's text into unhiddenPassword, and the second
        // press empties it.
        fire("toggleShowHideBttn");
        assertEquals("visible", text("unhiddenPassword"));
        fire("toggleShowHideBttn");
        assertEquals("", text("unhiddenPassword"));
    }

    @Test @Order(14)
    void generatorGivesTheLengthAndCharactersOfTheChosenType() throws Exception {
        // The patterns follow the four combo-box types, indexed from 0 here while
        // PasswordGenerator takes 1 to 4. The lookaheads require at least one of each kind the
        // type mixes, which is near certain with 200 characters.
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

        // A length that is not a number gives no password; instead, the length field's text is
        // selected.
        fx(() -> ((TextInputControl) node("genLength")).setText("long"));
        fire("generatePasswdBttn");
        assertEquals("long", ((TextInputControl) node("genLength")).getSelectedText());
    }

    @Test @Order(15)
    void importAddsTheEntriesOnlyWithTheRightKeyAndLogsAFailure(@TempDir Path folder) throws Exception {
        Path file= folder.resolve("passwords.xml");
        // The Password element is encrypted with the import key, as XMLImporter expects.
        Files.writeString(file, "<passwords><entry><Title>bank</Title><Description>d</Description><Username>ann</Username>"
                                + "<Password>" + Utils.encrypt("pw1", "key") + "</Password><Url>u</Url><Tags>money</Tags>"
                                + "</entry></passwords>");
        int before= rows().size();

        // With the wrong key, decrypt fails, so no row is added and the failure is written to
        // errors.log in the working folder.
        fx(() -> new XMLImporter().xmlImporter(file.toFile(), "wrong"));
        assertEquals(before, rows().size());
        assertTrue(Files.readString(Path.of("errors.log")).contains("Failed to import"));

        fx(() -> new XMLImporter().xmlImporter(file.toFile(), "key"));
        // getDBData, looked up by tag and title, returns the six imported fields with the password
        // in plain text.
        assertArrayEquals(new String[] { "bank", "d", "ann", "pw1", "u", "money" },
                          DBConnect.getInstance().getDBData("money", "bank"));
    }
}
