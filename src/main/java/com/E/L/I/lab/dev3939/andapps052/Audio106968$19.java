package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106968$19 implements Runnable
{

    final Audio106968 this$0;
    
    Audio106968$19(Audio106968 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
