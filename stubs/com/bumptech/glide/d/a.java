// Stand-in for the image library's obfuscated API, which no served build of it has under this
// name: the module interface whose one method applies options to the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
