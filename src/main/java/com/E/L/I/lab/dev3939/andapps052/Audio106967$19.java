package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106967$19 implements Runnable
{
    final Audio106967 this$0;

    Audio106967$19(final Audio106967 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of dialog 2.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
