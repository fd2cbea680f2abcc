/*
 * Wraps android.util.Log so callers log without repeating the tag, which is fixed at construction.
 */
package cz.talriria.android.aponialib;

/*
 * Logger over android.util.Log under one tag.
 */
public class Log
{
	private final String mTag;

	public Log( String tag ) {
		mTag = tag;
	}

	/**
	 * isLoggable goes by the tag's log level property, and by default only INFO and above pass, so
	 * this is false unless DEBUG is set for the tag; the d methods write without checking it.
	 */
	public boolean debugEnabled() {
		return android.util.Log.isLoggable( mTag, android.util.Log.DEBUG );
	}

	public void d( String msg ) {
		android.util.Log.d( mTag, msg );
	}

	/*
	 * Logs the parts joined, with the throwable (may be null).
	 */
	public void d( Throwable tr, Object... parts ) {
		StringBuilder msg = new StringBuilder();
		for( Object part : parts ) {
			// Parts are joined with no separator and a null part is appended as "null", so d(null,
			// "a", 1) logs "a1".
			msg.append( part );
		}
		android.util.Log.d( mTag, msg.toString(), tr );
	}

	public void i( String msg ) {
		android.util.Log.i( mTag, msg );
	}

	public void w( String msg ) {
		android.util.Log.w( mTag, msg );
	}

	public void e( String msg ) {
		android.util.Log.e( mTag, msg );
	}

	public void e( String msg, Throwable tr ) {
		android.util.Log.e( mTag, msg, tr );
	}
}
