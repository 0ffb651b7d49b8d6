package com.VeldeRel;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info in the background: {@link LiveStreamInfoTask} for a
 * live stream, {@link AssetInfoTask} and {@link RemoteInfoTask} for the tags of a file. A screen
 * keeps whichever one runs in a single field and cancels it from there.
 *
 * @param <Params> what the task reads: a stream address, an asset or a file address
 * @param <Result> what it hands to its listener
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
