package com.telremex.betrandpetojagaperasaan;

import android.widget.Toast;

final class Audioplayer_1580963384_30c30b955d$19 implements Runnable
{
    final Audioplayer_1580963384_30c30b955d _this;
    
    Audioplayer_1580963384_30c30b955d$19(Audioplayer_1580963384_30c30b955d this$0) { _this = this$0; }
    
    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure with a long toast instead of showing the details
        // dialog.
        _this.removeDialog(3);
        Toast.makeText(_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
