package com.solledex.MSA.exception;

/**
 * Checked exception for XML parsing failures. Every constructor passes straight to Exception.
 */
public class ELXmlParserException extends Exception
{
	// The serial version UID
	private static final long serialVersionUID = 1L;


	/**
	 * Default constructor
	 */
	public ELXmlParserException()
	{
		super();
	}


	/**
	 * Normal constructor
	 */
	public ELXmlParserException(String detailMessage)
	{
		super(detailMessage);
	}


	/**
	 * Normal constructor
	 */
	public ELXmlParserException(Throwable throwable)
	{
		super(throwable);
	}


	/**
	 * Normal constructor
	 */
	public ELXmlParserException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}


	/**
	 * @see java.lang.Throwable.getMessage()
	 */
	public String getMessage()
	{
		// The prefix is always added, so the no-argument form returns "XmlParserException: null".
		return "XmlParserException: " + super.getMessage();
	}
}
