/*
 * Checked exception that carries an ErrorEnum and its message arguments, and resolves messages,
 * number and HTTP status through that ErrorEnum on demand. The Throwable constructor turns any
 * caught problem into ERR_OUT_OF_MEMORY or one of the ERR_UNEXPECTED codes.
 */
package de.cm.osm2po.service.errors;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 190407051142499093L;

	
	private ErrorEnum error;
	
	private Object[] args;
	
	
	public ServiceException(ErrorEnum error, Object... args) {
		this.error = error;
		this.args = args;
	}
	
	
	public ServiceException(Throwable t) {
		super(t);
		// A wrapped ServiceException keeps its own code and arguments instead of being
		// reclassified.
		if (t instanceof ServiceException) {
			ServiceException t2 = (ServiceException) t;
			args = t2.args;
			error = t2.error;
			return;
		}
		final StackTraceElement[] st = t.getStackTrace();
		setStackTrace(st);
		if (t instanceof OutOfMemoryError) {
			error = ErrorEnum.ERR_OUT_OF_MEMORY;
			args = new Object[]{t.getClass().getSimpleName()};
		} else if (t instanceof NumberFormatException) {
			error = ErrorEnum.ERR_UNEXPECTED_NUMBER_FORMAT;
			args = new Object[]{t.getMessage()};
		} else if (t instanceof UnsupportedOperationException) {
			error = ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION;
			String method = "unknown()";
			if (st != null && st.length > 0) {
				// Names the throwing frame, for example "[a.B.m]" for method m of class a.B.
				method = "[" + st[0].getClassName() + "." + st[0].getMethodName() + "]";
			}
			args = new Object[]{method};
		} else if (t instanceof IllegalArgumentException) {
			error = ErrorEnum.ERR_UNEXPECTED_ILLEGAL_ARGUMENT;
			args = new Object[]{t.getMessage()};
		} else if (t instanceof IllegalStateException) {
			error = ErrorEnum.ERR_UNEXPECTED_ILLEGAL_STATE;
			args = new Object[]{t.getMessage()};
		} else {
			error = ErrorEnum.ERR_UNEXPECTED_EXCEPTION;
			args = new Object[]{t.toString()};
		}
	}
	
	
	@Override
	public String getMessage() {
		return error.getMessage(null, args);
	}
	
	
	public String getLocalizedMessage(LangEnum lang) {
		return error.getMessage(lang, args);
	}
	
	
	public int getNumber() {
		return error.getNumber();
	}
	
	
	public ErrorEnum getError() {
		return error;
	}
	
	
	public int getHttpCode() {
		return error.getHttpCode();
	}
}
