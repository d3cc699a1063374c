/*
 * Fills a test address book provider and checks the contact list that ContactsService loads at
 * launch. The list lives in the static ContactsService.myContacts, so each test clears it first.
 * Loading runs as an AsyncTask on a paused executor, which launchAndLoad runs to completion before
 * settling the game. The tests show the loader's rules: only people with a name and a non-empty
 * email are kept, one entry per name with its first email, sorted by name ignoring case, with
 * first and last names split at the space.
 */
package com.gallador.cocoskit.services.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;

import devicecontacts.AddressBookProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class ContactsServiceTest {
    private final PausedExecutorService background = new PausedExecutorService();
    private AddressBookProvider addressBook;

    @Before
    public void device() {
        ContactsService.myContacts = null;
        // Registers the provider under the contacts authority so ContactsContract queries reach
        // it.
        addressBook = Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        // The service loads on an AsyncTask; the test runs it to the end before reading the list.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void launchAndLoad() {
        Game.launch();
        // Runs the queued load, then settles the game for anything the load passes to it.
        background.runAll();
        Game.settle();
    }

    @Test
    public void contactsWithAnEmailLoadSortedWithoutDuplicates() {
        addressBook.addPerson("Carl Ng", "carl@example.com");
        addressBook.addPerson("Dora");
        addressBook.addPerson("Ann Lee", "ann@example.com");
        addressBook.addPerson("bob Stone", "bob@example.com", "bob@work.example.com");
        addressBook.addPerson("Eve Moss", "");
        addressBook.addPerson("Ann Lee", "ann.lee@example.org");
        addressBook.addPerson("Zed", "zed@example.com");
        launchAndLoad();

        assertTrue(ContactsService.hasLoadedContacts());
        List<String> read = new ArrayList<>();
        for (int i = 0; i < ContactsService.getContactListSize(); i++)
            read.add(ContactsService.getContactNameByIndex(i) + "|" + ContactsService.getContactFirstNameByIndex(i) + "|"
                    + ContactsService.getContactLastNameByIndex(i) + "|" + ContactsService.getContactEmailbyIndex(i));
        assertEquals(List.of("Ann Lee|Ann|Lee|ann@example.com", "bob Stone|bob|Stone|bob@example.com",
                "Carl Ng|Carl|Ng|carl@example.com", "Zed|Zed||zed@example.com"), read);
    }

    @Test
    public void anEmailWithoutANameIsSkipped() {
        // A person with an email but a null name is left out of the list.
        addressBook.addPerson(null, "nobody@example.com");
        addressBook.addPerson("Ann Lee", "ann@example.com");
        launchAndLoad();
        assertEquals(1, ContactsService.getContactListSize());
        assertEquals("Ann Lee", ContactsService.getContactNameByIndex(0));
    }

    @Test
    public void anEmptyAddressBookLoadsNothing() {
        launchAndLoad();
        // With nothing to load, hasLoadedContacts stays false rather than reporting an empty load.
        assertFalse(ContactsService.hasLoadedContacts());
        assertEquals(0, ContactsService.getContactListSize());
    }
}
