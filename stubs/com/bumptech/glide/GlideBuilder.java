// Stand-in for the image library's obfuscated API: the builder with its decode format field.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
