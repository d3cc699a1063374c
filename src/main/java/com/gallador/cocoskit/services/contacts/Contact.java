/*
 * Holds one contact's email and their name split on single spaces, and orders contacts by their
 * rejoined full name ignoring case, which the contact list sort relies on.
 */
package com.gallador.cocoskit.services.contacts;

public class Contact implements Comparable<Contact>
{
	public static final String LOG_TAG = "Contact_java";
	
	public String fullName[];
	public int numNames;
	public String emailAddress;
	
	public Contact(String inName, String inEmail)
	{
		emailAddress = inEmail;
		// "Ann Lee" splits into two parts and "Ann" into one; first and last names are taken from
		// these parts.
		fullName = inName.split(" ");
		numNames = fullName.length;
	}
	
	public String getFirstName() 
	{ 
		return fullName[0]; 
	}
	
	public String getLastName() 
	{
		String last = "";
		// A one-part name such as "Ann" has no last name and gives an empty string rather than
		// repeating the first name.
		if(fullName.length > 1)
		{
			last += fullName[fullName.length-1];
		}
		return last;
	}
	
	/**
	 * Parts are joined with single spaces, e.g. "Ann Lee" stays "Ann Lee".
	 */
	public String getFullName()
	{
		String fullname = "";
		for(int i = 0; i < numNames; i++)
		{
			fullname = fullname + (i > 0 ? " " : "") + fullName[i];
		}
		return fullname;
	}
	
	public String getEmailAddress()
	{
		return emailAddress;
	}

	@Override
	public int compareTo(Contact another)
	{
		return this.getFullName().compareToIgnoreCase(another.getFullName());
	}
}
