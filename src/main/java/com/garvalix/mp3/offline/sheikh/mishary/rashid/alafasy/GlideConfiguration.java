package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration
  implements com.bumptech.glide.d.a_2
{
  @Override
  public void a(GlideBuilder builder)
  {
    // PREFER_ARGB_8888 asks for full 32-bit colour with alpha.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
