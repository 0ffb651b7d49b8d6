/*
 * Abstract ContentProvider base holding one Boolean flag per thread.
 */
package com.VeldeRel;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends
		ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
