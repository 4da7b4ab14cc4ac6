/*
 * Draws the puzzle: the background at the origin and the piece shifted right by the offset.
 * setBlockSize must come before setBlockOffset, because the offset is clamped to width minus
 * blockSize. Nothing is drawn until setBlocks is called.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.ResUtil;

/**
 * The puzzle's picture with the piece drawn at the slider's offset. Its size is the dimens
 * m4399_ope_verify_block_width/height, known before layout (the slider's range is set from it).
 */
public class BlockContainer extends View {
    private final int width = ResUtil.getDimen("m4399_ope_verify_block_width");
    private final int height = ResUtil.getDimen("m4399_ope_verify_block_height");
    private BlockImages blocks;
    private int blockSize;
    private int offset;

    public interface OnResetListener {
        void onReset();
    }

    public BlockContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getW() {
        return width;
    }

    public int getH() {
        return height;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void setBlockOffset(int offset) {
        // With width 300 and blockSize 60, an offset of 500 becomes 240 and -10 becomes 0. A
        // blockSize larger than the width gives 0.
        this.offset = Math.max(0, Math.min(offset, width - blockSize));
        invalidate();
    }

    public int getOffset() {
        return offset;
    }

    public void reset(OnResetListener listener) {
        // The offset is reset and redrawn before the listener runs, so the listener already sees
        // offset 0.
        setBlockOffset(0);
        listener.onReset();
    }

    public void setBlocks(BlockImages blocks) {
        this.blocks = blocks;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes the two dimen sizes.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blocks != null) {
            canvas.drawBitmap(blocks.background, 0, 0, null);
            // Only the x position follows the slider; the piece stays at the top edge.
            canvas.drawBitmap(blocks.block, offset, 0, null);
        }
    }
}
