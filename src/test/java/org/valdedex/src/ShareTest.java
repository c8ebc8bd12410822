package org.valdedex.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import stubs.StubServer;

/** Jobs 9, 10, 11 and 12: call, save to contacts, share by SMS and by e-mail. */
public class ShareTest {

    static final Path CONTACTS = Phone.OUT.resolve("contacts.txt");

    @Before
    public void seed() throws Exception {
        Phone.startServer();
        Files.copy(java.nio.file.Paths.get("stubs", "data", "contacts.txt"), CONTACTS,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("microedition.pim.version", "1.0");
    }

    /** Searches for the query and waits for the results screen. */
    static Phone withResults(String query) throws Exception {
        Phone phone = Phone.start(null);
        phone.acceptTerms();
        SearchTest.search(phone, query);
        SearchTest.results(phone);
        return phone;
    }

    static void compose(Phone phone, String command) throws Exception {
        phone.command(command);
        phone.waitForScreen("message form", InputForm.class);
    }

    static void type(Phone phone, String text) {
        ((TextField) ((Form) phone.current()).get(0)).setString(text);
    }

    /** The last message the server recorded. */
    static String lastSent() throws Exception {
        List<String> log = Files.readAllLines(Phone.OUT.resolve("sent.log"), StandardCharsets.UTF_8);
        return log.get(log.size() - 1);
    }

    static void backToListing(Phone phone, String alert) throws Exception {
        phone.waitForAlert(alert);
        phone.command("Ok");
        SearchTest.results(phone);
    }

    @Test
    public void callDialsTheMobileNumber() throws Exception {
        try (Phone phone = withResults("pharmacy")) {
            phone.command("Call");
            assertEquals("tel:9845098450", Phone.platformRequests.get(Phone.platformRequests.size() - 1));
        }
    }

    @Test
    public void savingAddsTheContactAndAgainAsksBeforeReplacingIt() throws Exception {
        try (Phone phone = withResults("pharmacy")) {
            phone.command("Save As Contact");
            backToListing(phone, "Successfully saved to contacts.");
            List<String> book = Files.readAllLines(CONTACTS);
            assertEquals(4, book.size());
            assertTrue(book.get(3), book.get(3).contains(";City Central Pharmacy;"));
            assertTrue(book.get(3), book.get(3).contains("12 Brigade Road;Ashok Nagar, Bangalore;;560025"));
            assertTrue(book.get(3), book.get(3).contains("115:16:9845098450"));
            assertTrue(book.get(3), book.get(3).contains("115:512:08025581234"));

            phone.command("Save As Contact");
            phone.waitForAlert("The listing already exists in your contacts. Do you want to overwrite it?");
            phone.command("No");
            SearchTest.results(phone);
            assertEquals(book, Files.readAllLines(CONTACTS));

            phone.command("Save As Contact");
            phone.waitForAlert("The listing already exists in your contacts. Do you want to overwrite it?");
            phone.command("Yes");
            backToListing(phone, "Successfully saved to contacts.");
            assertEquals(book, Files.readAllLines(CONTACTS));
        }
    }

    @Test
    public void aPhoneBookThatCannotBeWrittenGivesTheErrorOnce() throws Exception {
        try (Phone phone = withResults("pharmacy")) {
            System.setProperty("pim.contacts", Phone.OUT.toString());
            phone.command("Save As Contact");
            phone.waitForAlert("Hmm. Something's fishy. Wait a sec, and try again.");
            phone.command("OK");
            SearchTest.results(phone);
        } finally {
            System.setProperty("pim.contacts", CONTACTS.toString());
        }
    }

    @Test
    public void smsChecksTheNumberSendsAndShowsEachReply() throws Exception {
        try (Phone phone = withResults("pharmacy")) {
            compose(phone, "Send as Text Message");
            assertTrue(phone.labels().containsAll(Arrays.asList("Send", "Add Contact", "Cancel Message")));
            for (String bad : new String[] { "12345", "8845012345", "+9198450123" }) {
                type(phone, bad);
                phone.command("Send");
                phone.waitForAlert("Please provide a valid 10 digits mobile no.");
                phone.command("Ok");
                phone.waitForScreen("message form", InputForm.class);
            }
            type(phone, "+919845012345");
            phone.command("Send");
            backToListing(phone, "Cool. You did it.");
            assertTrue(lastSent(), lastSent().startsWith("SMS\t9845012345\tvaldedex: City Central Pharmacy, 12 Brigade Road"));
            assertEquals(Arrays.asList("9845012345"), AppState.mobileHistory);

            // a refused number goes back to the message, where Cancel Message leads to the listing
            compose(phone, "Send as Text Message");
            type(phone, "9000000000");
            phone.command("Send");
            phone.waitForAlert("Message can't be sent to this number!");
            phone.command("Ok");
            phone.waitForScreen("message form", InputForm.class);
            phone.command("Cancel Message");
            SearchTest.results(phone);

            for (int i = 0; i < StubServer.SMS_LIMIT - 1; i++) {
                compose(phone, "Send as Text Message");
                type(phone, "09845012345");
                phone.command("Send");
                backToListing(phone, "Cool. You did it.");
            }
            compose(phone, "Send as Text Message");
            type(phone, "9845012345");
            phone.command("Send");
            phone.waitForAlert("Too many messages have been sent to this number recently. Please try again later!");
            phone.command("Ok");
            phone.waitForScreen("message form", InputForm.class);
            phone.command("Cancel Message");
            SearchTest.results(phone);

            // History and Add Contact fill the number; Cancel Message goes back to the listing
            compose(phone, "Send as Text Message");
            phone.command("History");
            phone.waitForScreen("history", javax.microedition.lcdui.List.class);
            phone.select(1);
            phone.waitForScreen("message form", InputForm.class);
            assertEquals("9000000000", ((TextField) ((Form) phone.current()).get(0)).getString());
            phone.command("Add Contact");
            assertEquals(2, ((javax.microedition.lcdui.List) phone.waitForScreen("contacts", javax.microedition.lcdui.List.class)).size());
            phone.select(1);
            phone.waitForScreen("message form", InputForm.class);
            assertEquals("9123456780", ((TextField) ((Form) phone.current()).get(0)).getString());
            phone.command("Cancel Message");
            SearchTest.results(phone);
        }
    }

    @Test
    public void emailChecksTheAddressAndSends() throws Exception {
        try (Phone phone = withResults("cafe")) {
            compose(phone, "Send as E-mail");
            for (String bad : new String[] { "", "asha", "asha@example", "a sha@example.com", "asha@.com", "asha@example..com" }) {
                type(phone, bad);
                phone.command("Send");
                phone.waitForAlert("Please provide a valid email-id.");
                phone.command("Ok");
                phone.waitForScreen("message form", InputForm.class);
            }
            phone.command("Add Contact");
            assertEquals(2, ((javax.microedition.lcdui.List) phone.waitForScreen("contacts", javax.microedition.lcdui.List.class)).size());
            phone.select(0);
            phone.waitForScreen("message form", InputForm.class);
            assertEquals("asha.rao@example.com", ((TextField) ((Form) phone.current()).get(0)).getString());
            phone.command("Send");
            backToListing(phone, "Cool. You did it.");
            assertTrue(lastSent(), lastSent().startsWith("EMAIL\tasha.rao@example.com\tValdeDex : "));
            assertEquals(Arrays.asList("asha.rao@example.com"), AppState.emailHistory);
        }
    }
}
