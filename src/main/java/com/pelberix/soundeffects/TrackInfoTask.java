package com.pelberix.soundeffects;

import android.os.AsyncTask;

/**
 * Base type of the track-info lookups. A screen keeps the running lookup in one field of this
 * raw type, starts it with {@code execute} (String[] for a URL, AssetFileDescriptor[] for an
 * asset) and stops it with {@code cancel(true)}. A cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
