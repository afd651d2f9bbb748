package com.briteBex;

import android.widget.Toast;

final class Audioplayer_1597266435_db37197c0f$19
    implements Runnable
{
    final Audioplayer_1597266435_db37197c0f this$0;
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
    Audioplayer_1597266435_db37197c0f$19(Audioplayer_1597266435_db37197c0f outer)
    {
        this.this$0 = outer;
    }
}
