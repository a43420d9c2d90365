package com.selvevo.mp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
    	// Only this option is set; every other builder setting is left as it is.
    	builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
