package com.selnono.opendacs;

/**
 * Status information.
 */
public class StatusInfo {

	/**
	 * Status text (could be blank if code is 0).
	 */
	private String m_text = "";

	/**
	 * Status code. A 0 code means successful, anything else means an error.
	 */
	private int m_code = 0;

	/**
	 * True if an exception has been recorded, otherwise false.
	 */
	private boolean m_exception = false;

	/**
	 * The exception text.
	 */
	private String m_exceptionText = "";

	/**
	 * An optional message.
	 */
	private String m_message = "";

	/**
	 * Default constructor.
	 */
	public StatusInfo() {
		m_text = "";
		m_code = 0;
		m_exception = false;
		m_exceptionText = "";
		m_message = "";
	}

	/**
	 * Constructor.
	 * 
	 * @param xxcode		Status code.
	 * @param xxtext		Status text.
	 * @param xxexception	An exception (following an error for example).
	 */
	public StatusInfo(int xxcode, String xxtext, Throwable xxexception) {
		// A null text is kept as is and returned by getText.
		m_text = xxtext;
		m_code = xxcode;
		// The exception is recorded only for a nonzero code with a non-null exception; otherwise
		// the flag stays false and the text stays blank. The stored text is whatever getMessage
		// returns, which may be null.
		if (xxcode != 0 && xxexception != null) {
			m_exception = true;
			m_exceptionText = xxexception.getMessage();
		}
	}

	/**
	 * Sets the status.
	 * 
	 * @param xxcode		Status code.
	 * @param xxtext		Status text.
	 * @param xxexception 	An exception (following an error for example).
	 */
	public void setStatusInfo(int xxcode, String xxtext, Throwable xxexception) {
		m_text = xxtext;
		m_code = xxcode;
		// Nothing is reset here, so an exception recorded earlier survives a call without one, and
		// the message is kept; call clearStatusInfo first for a fresh status.
		if (xxcode != 0 && xxexception != null) {
			m_exception = true;
			m_exceptionText = xxexception.getMessage();
		}
	}

	/**
	 * Clears the status.
	 */
	public void clearStatusInfo() {
		m_text = "";
		m_code = 0;
		m_exception = false;
		m_exceptionText = "";
		m_message = "";
	}

	/**
	 * Sets the optional message.
	 * 
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		m_message = message;
	}

	/**
	 * Gets the optional message.
	 * 
	 * @return The optional message.
	 */
	public String getMessage() {
		return m_message;
	}

	/**
	 * Gets the status code.
	 * 
	 * @return The status code.
	 */
	public int getCode() {
		return m_code;
	}

    /**
     * Gets the exception state stored in the status object.
     * 
     * @return True if the status object contains an exception else false.
     */
    public boolean isException() {
        return m_exception;
    }
    
    /**
	 * Gets the exception text.
	 * 
	 * @return The exception text.
	 */
	public String getExceptionText(){
		return m_exceptionText;
	}

	/**
	 * Gets the status text.
	 * 
	 * @return The status text.
	 */
	public String getText() {
		return m_text;
	}
}
