/*
 * Closes dialog 3 and opens dialog 2 with track info taken only from the audio item's title and
 * description, blanking artist, album, year and shoutcast. It also calls three access$ helpers on
 * the outer activity around filling these fields.
 */
package com.VeldeRel;

// Referenced classes of package com.VeldeRel:
//            Radio180597

final class Radio180597$17
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio180597.access$5200(outer);
        Radio180597.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio180597.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio180597$17(Radio180597 radio180597, AudioItem audioitem)
    {
        outer = radio180597;
        item = audioitem;
    }

    private final Radio180597 outer;
    private final AudioItem item;

}
