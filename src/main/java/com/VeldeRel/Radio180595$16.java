/*
 * Fills the activity's track-info fields from a track-info lookup for one audio item and then
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the result, or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.VeldeRel;

final class Radio180595$16
implements TrackInfoCallback {

	final Radio180595 Radio180595$this;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the request is finished before any field is filled.
		Radio180595$this.removeDialog(3);
		Radio180595.finishTrackInfoRequest(Radio180595$this);
		Radio180595$this.trackInfoTitle = item.title;
		
        if (trackInfo != null) {
	        Radio180595$this.trackInfoArtist = trackInfo.artist;
	        Radio180595$this.trackInfoAlbum = trackInfo.album;
	        Radio180595$this.trackInfoYear = trackInfo.year;

        } else {
	        Radio180595$this.trackInfoArtist = "";
	        Radio180595$this.trackInfoAlbum = "";
	        Radio180595$this.trackInfoYear = "";
        }
        
		Radio180595$this.trackInfoShoutcast = "";
		Radio180595$this.trackInfoDescription = item.description;

		Radio180595.updateTrackInfoViews(Radio180595$this);
        Radio180595$this.showingTrackInfo = true;
		// Playback views are reset only after the fields are filled and the flag is set.
		Radio180595.resetPlaybackViews(Radio180595$this);
		Radio180595$this.showDialog(2);
	}

	Radio180595$16(Radio180595 radio, AudioItem audioitem) {
		Radio180595$this = radio;
		item = audioitem;
	}

	

}
