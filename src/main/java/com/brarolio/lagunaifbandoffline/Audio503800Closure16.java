package com.brarolio.lagunaifbandoffline;

final class Audio503800Closure16 implements TrackResolver.LoadListener {
	final Audio503800 this$0;
	final AudioItem val$item;

	Audio503800Closure16(Audio503800 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackResolved(TrackMetadata metadata) {
		Audio503800.access$3300(this.this$0, this.val$item, metadata);
	}

	@Override
	public final void onFileNameReceived(String fileNameHTML, int result) {
		if ((result == -3) || (result == -1))
			this.this$0.lastTrackInfoHtml = fileNameHTML;
	}
}
