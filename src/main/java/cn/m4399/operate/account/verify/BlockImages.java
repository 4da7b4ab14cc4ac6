package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;

/** A slider puzzle: the picture with its gap, and the piece (as tall as the picture). */
class BlockImages {
    /**
     * Filled from the puzzle answer's "background" and "block" fields.
     */
    Bitmap background;
    Bitmap block;
}
