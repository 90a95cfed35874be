// Stand-in for the Heyzap SDK (com.heyzap.sdk): does nothing.
package com.heyzap.sdk;

import android.content.Context;

public class HeyzapLib {

	public static void load(Context context) {
	}
}
