// Stand-in for Matisse's ImageEngine: the loader of thumbnails (the system picker used here draws its own).
package com.zhihu.matisse.engine;

/**
 * The interface is empty here, while Matisse's ImageEngine declares the methods that load
 * thumbnails and images.
 */
public interface ImageEngine {
}
