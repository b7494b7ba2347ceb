package com.solledex.MSA.exception;

public class ELWebSoapException extends Exception
{
	// The serial version UID
	private static final long serialVersionUID = 1L;

	/**
	 * Normal constructor
	 */
	public ELWebSoapException(String message)
	{
		// Call super 
		super(message);
	}
	
	/**
	 * @see java.lang.Throwable.getMessage()
	 */
	public String getMessage()
	{
		// A null message gives "WebSoapException: null".
		return "WebSoapException: " + super.getMessage();
	}
}
