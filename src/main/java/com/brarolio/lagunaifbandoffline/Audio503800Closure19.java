package com.brarolio.lagunaifbandoffline;

import android.widget.Toast;

final class Audio503800Closure19 implements Runnable {
	final Audio503800 this$0;

	Audio503800Closure19(Audio503800 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
