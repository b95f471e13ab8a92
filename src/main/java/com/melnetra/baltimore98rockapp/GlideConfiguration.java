package com.melnetra.baltimore98rockapp;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Images decode with full 8-bit ARGB instead of a lower-colour format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
