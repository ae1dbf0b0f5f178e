package com.brarolio.lagunaifbandoffline;

final class Audio503800Closure17 implements TrackInfoListener {
	final Audio503800 this$0;
	final AudioItem val$audioItem;

	Audio503800Closure17(Audio503800 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio503800.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio503800.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio503800.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
