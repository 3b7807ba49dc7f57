package com.E.L.I.lab.dev3939.andapps052;

import android.os.AsyncTask;

/**
 * A track info fetch that a screen keeps while its progress dialog shows. Cancelling it with the
 * dialog means that its listener is never called.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
