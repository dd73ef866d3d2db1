package com.ralvetia.fitapp.util.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.ralvetia.fitapp.util.database.SQLiteDatabaseHelper;

/**
 * Loader that runs a query on the app's database in the background.
 * <p>
 * The loader owns its cursor: it is closed when a new one replaces it or when the loader
 * is reset.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

	private final String table;
	private final String[] columns;
	private final String selection;
	private final String[] selectionArgs;
	private final String groupBy;
	private final String having;
	private final String orderBy;
	private Cursor cursor;

	public SQLiteCursorLoader(Context context, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		super(context);
		this.table = table;
		this.columns = columns;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor c = SQLiteDatabaseHelper.getInstance(getContext()).getReadableDatabase()
				.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		// Fills the cursor window here, off the main thread
		c.getCount();
		return c;
	}

	@Override
	public void deliverResult(Cursor c) {
		// A result arriving after reset has no one to receive it, so it is closed here.
		if (isReset()) {
			close(c);
			return;
		}
		Cursor old = cursor;
		cursor = c;
		// A stopped loader keeps the cursor and hands it over at the next start.
		if (isStarted()) {
			super.deliverResult(c);
		}
		// The old cursor is closed only after the new one is delivered, so the list never holds a
		// closed cursor. Delivering the same cursor again must not close it.
		if (old != c) {
			close(old);
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		// Loads when no cursor is held yet, or when the content changed while stopped.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor c) {
		// A cancelled load's cursor is never delivered, so only this loader can close it.
		close(c);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		close(cursor);
		cursor = null;
	}

	private static void close(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}
}
