/*
 * Handles a track-info lookup result for one AudioItem by removing dialog 3, stopping the loading,
 * filling the activity's track-info fields, refreshing the views and showing dialog 2. Title and
 * description always come from the audio item; artist, album and year come from the result, or are
 * blank when it is null.
 */
package com.VeldeRel;

final class Radio180589$16
        implements TrackInfoCallback
{
    final Radio180589 this$0;
    final AudioItem val$audioItem;

    Radio180589$16(Radio180589 param, AudioItem audioItem)
    {
        this.this$0 = param;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Radio180589.stopTrackInfoLoading(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio180589.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio180589.resetTrackInfoViews(this.this$0);
        this.this$0.showDialog(2);
    }
}
