/*
 * Callback for activity results, which MainActivity offers to each registered listener in turn
 * until one claims the result.
 */
package cz.talriria.android.aponialib;

import android.content.Intent;

public interface ActivityResultListener
{
	/*
	 * Returns true when the listener handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
