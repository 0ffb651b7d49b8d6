/*
 * Shows dialog 2 for one AudioItem without lookup data: after removing dialog 3 and stopping the
 * loading, only title and description are filled and the other fields are blanked. Unlike the
 * lookup callback, it resets the views before filling and updating them.
 */
package com.VeldeRel;

final class Radio180589$17
        implements Runnable
{
    final Radio180589 this$0;
    final AudioItem val$audioItem;

    Radio180589$17(Radio180589 param, AudioItem audioItem)
    {
        this.this$0 = param;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Radio180589.stopTrackInfoLoading(this.this$0);
        Radio180589.resetTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio180589.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
