package com.brarolio.lagunaifbandoffline;

final class ViewAttrs {
	static final class Styleables {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
