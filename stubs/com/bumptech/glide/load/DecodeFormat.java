// Stand-in for the image library's obfuscated API: the bitmap formats a decode may prefer.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
