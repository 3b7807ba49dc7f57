/*
 * Runnable that ends a failed track-info request on Audio174617. It shows a long toast built from
 * the unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio174617ErrorToast implements
			Runnable {

		final Audio174617 outer;

		Audio174617ErrorToast(Audio174617 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Dismisses dialog 3 before showing the failure toast.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		}

	}
