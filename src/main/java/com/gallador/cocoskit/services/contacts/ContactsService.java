/*
 * Loads the device contacts that have email addresses into one shared static list on a background
 * task, and offers index-based getters over that list. init must run first because it creates the
 * list. The getters and the loader all lock the list itself. The final sort and de-duplication run
 * as one locked step. hasLoadedContacts becomes true as soon as the first contact is added, before
 * sorting has run.
 */
package com.gallador.cocoskit.services.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;

import java.util.ArrayList;
import java.util.Collections;

public class ContactsService extends Service 
{

	public static ArrayList<Contact> myContacts;
	
	public static int getContactListSize() { synchronized(myContacts) { return myContacts.size(); } }
	
	public static String getContactNameByIndex(int index) { synchronized(myContacts) { return myContacts.get(index).getFullName(); } }
	
	public static String getContactFirstNameByIndex(int index) { synchronized(myContacts) { return myContacts.get(index).getFirstName(); } }
	
	public static String getContactLastNameByIndex(int index) { synchronized(myContacts) { return myContacts.get(index).getLastName(); } }
	
	public static String getContactEmailbyIndex(int index) { synchronized(myContacts) { return myContacts.get(index).getEmailAddress(); } }
	
	public static boolean hasLoadedContacts() { synchronized(myContacts) { return !myContacts.isEmpty(); } }
	
	@Override
	public void init()
	{
		myContacts = new ArrayList<Contact>();
		// The background task fills this same static list in place, holding the list's lock
		// while it changes it.
		new ContactsPopulate().execute(myContacts);
	}
	
	
	private class ContactsPopulate extends AsyncTask<ArrayList<Contact>, Void, Boolean>
	{

		@Override
		public Boolean doInBackground(ArrayList<Contact>... params)
		{
			// If no list is passed, the task adds nothing and returns false.
			if(params.length < 1)
			{
				return false;
			}
			
			ArrayList<Contact> contacts = params[0];
			
			ContentResolver cr = ActivityLocator.activity.getContentResolver();
	        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);
	        if (cur.getCount() > 0) 
	        {
	            // lastName holds the last added name across all rows. Consecutive email rows with
	            // the same display name therefore add only the first one: two addresses under "Ann
	            // Lee" give a single Contact.
	            String lastName = "";
	            while (cur.moveToNext()) 
	            {
	                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	                // For each contact row, a second query fetches that contact's email rows,
	                // matched by its ID.
	                Cursor cur1 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = ?", new String[]{id}, null);
	                while (cur1.moveToNext()) 
	                {
	                    String name = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
	                    String email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	                    // Rows with an empty email or no name are skipped.
	                    if(!email.isEmpty() && name != null && name.compareTo(lastName) != 0)
	                    {
	                    	synchronized(contacts) { contacts.add(new Contact(name,email)); }
	                    	lastName = name;
	                    }	                
	                }
	                cur1.close();
	            }
	        }
	        cur.close();
	        
	        //sort and remove duplicate names
	        synchronized(contacts) {
	        // Sorting by case-insensitive full name puts equal names side by side, so one pass can
	        // drop the repeats.
	        Collections.sort(contacts);
	        for(int i=0; i < contacts.size(); i++)
	        {
	        	if(i !=0 && contacts.get(i).getFullName().compareTo(contacts.get(i-1).getFullName()) == 0)
	        	{
	        		// The duplicate check is case-sensitive, so "ann lee" and "Ann Lee" both stay.
	        		// Stepping i back after a removal rechecks the element that shifted into slot
	        		// i.
	        		contacts.remove(i--);
	        	}
	        }
	        }
			return true;
		}		

	
	}
	
	
	
}
