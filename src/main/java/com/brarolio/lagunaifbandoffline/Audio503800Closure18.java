package com.brarolio.lagunaifbandoffline;

final class Audio503800Closure18 implements Runnable {
	final Audio503800 this$0;
	final AudioItem val$audioItem;

	Audio503800Closure18(Audio503800 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio503800.access$5300(this.this$0);
		Audio503800.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio503800.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
