/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched; the 1 passed
 * to makeText is Toast.LENGTH_LONG.
 */
package com.VeldeRel;

import android.widget.Toast;

// Referenced classes of package com.VeldeRel:
//            Radio180597

final class Radio180597$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio180597$18(Radio180597 radio180597)
    {
        outer = radio180597;
    }

    private final Radio180597 outer;

}
