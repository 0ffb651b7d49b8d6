/*
 * Receives the result of a track-info lookup for one audio item and copies it into the outer
 * activity's track-info fields, then replaces dialog 3 with dialog 2. When the lookup yields null,
 * artist, album and year become empty strings, while the title and description still come from the
 * item.
 */
package com.VeldeRel;

// Referenced classes of package com.VeldeRel:
//            Radio180597, AudioItem, TrackInfo

final class AudioTrackInfodoinbackgroundcallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Starts the info view at the top instead of keeping the previous scroll position.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    AudioTrackInfodoinbackgroundcallback(Radio180597 radio180597, AudioItem audioitem)
    {
        outer = radio180597;
        item = audioitem;
    }

    private final Radio180597 outer;
    private final AudioItem item;

}
