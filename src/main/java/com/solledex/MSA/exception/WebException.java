/*
 * Carries either a string-resource id or a text message. -1 marks no id, so isIdValue tells which
 * one to use, and getMessage is null for the id form.
 */
package com.solledex.MSA.exception;

public class WebException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int stringID = -1;
	
	private String message;

	public WebException(int stringID)
	{
		this.stringID = stringID;
		this.message = null;
	}
	
	public WebException(String message)
	{
		this.message = message;
		this.stringID = -1;
	}
	
	public int getMessageID()
	{
		return stringID;
	}

	@Override
	public String getMessage()
	{
		return message;
	}
	
	public boolean isIdValue()
	{
		return stringID != -1;
	}
}
