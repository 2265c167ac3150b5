// Stand-in for Matisse's GlideEngine: names Glide as the thumbnail loader (the system picker used here draws its own).
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The class is empty here, while Matisse's GlideEngine loads thumbnails and images through Glide.
 */
public class GlideEngine implements ImageEngine {
}
