/*
 * Reports a failed track-info read to the user: a long toast on the outer activity says that the
 * info could not be fetched.
 */
package com.alvodor.dev41191;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
    final Audioplayer_1600348257_307d0bb5d5 outer;
    
    TrackInfoFailure(final Audioplayer_1600348257_307d0bb5d5 outer) {
        this.outer = outer;
    }
    
    /**
     * Removes dialog 3 without setting any track fields.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
