/*
 * Draws a speech-bubble popup: a white rounded rectangle with a triangular arrow on one side, an
 * optional title, wrapped message lines with an optional highlighted lookLabel link, a corner
 * delete icon and a count line. The static layoutText and layoutTip precompute labels and heights
 * into the DialogOptions, and computeHeight reads them during onMeasure. onDraw then moves cursorY
 * down through title, content and count. Drawing also records the touch rectangles that
 * onTouchEvent hit-tests, so taps register only after a draw. Builder fills a Style with
 * density-scaled sizes; isTipMode, getCount, hasDelete and the two click methods are fixed
 * defaults in this class.
 */
package cn.m4399.operate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.ResUtil;

class BallPopView extends View {
  /**
   * Shared by every instance and overwritten by each constructor. nextLabel is the format string
   * for the count. lookLabel is also read by the static splitLastLine, so a view must have been
   * built before cancelable text is laid out.
   */
  private static String nextLabel;
  private static String lookLabel;

  final Layout layout;
  final Paint paint;
  final Style style;
  private final Path arrowPath = new Path();
  /**
   * These start as empty Rects and are filled by the draw methods: nextRect by drawDeleteIcon,
   * lookRect by drawContent, deleteRect by drawCount.
   */
  private final Rect nextRect = new Rect();
  private final Rect lookRect = new Rect();
  private final Rect deleteRect = new Rect();
  /**
   * While null, the view measures to zero, draws nothing and ignores touches.
   */
  PopupBuilders.DialogOptions bubble;
  private final RectF bgRect = new RectF();
  /**
   * Running top of the next row. It is reset to layout.top plus padding at the start of each
   * onDraw and advanced by each draw step.
   */
  private int cursorY;
  private PopupBuilders.DismissCallback listener;

  BallPopView(Context context, Style style) {
    super(context);
    this.style = style;
    layout = new Layout();
    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    nextLabel = ResUtil.getString(ResUtil.stringId("m4399_ope_fab_next"));
    lookLabel = ResUtil.getString(ResUtil.stringId("m4399_ope_fab_click_look"));
  }

  static Builder newBuilder(Context ctx) {
    return new Builder(ctx);
  }

  // Split the message into lines that fit the given width.
  private static String[] splitText(PopupBuilders.DialogOptions dialog,
      Paint paint, int width) {
    // Greedy from the longest candidate: for each start, lastEnd shrinks one character at a time
    // until the span fits. After a line is taken, lastEnd is set to length + 1 so the decrement
    // below brings it back to the full length. Example: "abcdef" with room for four characters
    // tries 0–6 and 0–5, takes "abcd", then takes "ef". If even one character is too wide, lastEnd
    // falls to lastStart and the rest of the message is dropped; an empty message yields no lines.
    List<String> lines = new ArrayList<>();
    int lastStart = 0, lastEnd = dialog.message.length();
    while (lastStart < lastEnd) {
      if (paint.measureText(dialog.message, lastStart, lastEnd) <= width) {
        lines.add(dialog.message.substring(lastStart, lastEnd));
        lastStart = lastEnd;
        lastEnd = dialog.message.length() + 1;
      }
      lastEnd--;
    }
    String[] labels = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      labels[i] = lines.get(i);
    }
    lines.clear();
    return labels;
  }

  private void drawContent(Canvas canvas) {
    // Without a title, add extra top margin.
    if (!DateFormatter.isNotEmpty(bubble.title)) {
      // cursorY here is still layout.top plus padding, so top 0 and padding 48 move the first row
      // from 48 to 72.
      cursorY *= 1.5;
    }
    setContentPaint();
    String[] labels = bubble.labels;
    // All lines but the last are drawn here. Each baseline is cursorY plus contentSize, and
    // cursorY then moves past the line gap.
    for (int i = 0; i < labels.length - 1; i++) {
      String currLabel = labels[i];
      int currY = cursorY + style.dimens.contentSize;
      canvas.drawText(currLabel, layout.left + style.dimens.padding, currY, paint);
      cursorY = currY + style.dimens.lineGap;
    }
    // With no labels nothing more is drawn and cursorY stays put.
    if (labels.length == 0) return;
    String lastLabel = labels[labels.length - 1];
    int lastY = cursorY + style.dimens.contentSize;
    String solidLabel = lastLabel;
    // When cancelable, the last four characters of the final line are cut. lookLabel is drawn in
    // the main color right after the remaining text, and lookRect is set around it, widened by
    // touchSlop, with its top at this row's cursorY.
    if (bubble.cancelable) {
      solidLabel = lastLabel.substring(0, lastLabel.length() - 4);
      float solidW = paint.measureText(solidLabel);
      // set lookLabel color
      setLookPaint();
      canvas.drawText(lookLabel,
          style.dimens.padding + solidW + layout.left, lastY, paint);
      int textStartX = (int) (style.dimens.padding + solidW + layout.left);
      int textEndX = (int) (textStartX + paint.measureText(lookLabel));
      lookRect.set(textStartX - style.dimens.touchSlop, cursorY,
          textEndX + style.dimens.touchSlop, lastY + style.dimens.touchSlop);
    }
    // Solid text
    setContentPaint();
    canvas.drawText(solidLabel, layout.left + style.dimens.padding, lastY, paint);
    cursorY = lastY + style.dimens.lineGap;
  }

  private void drawCount(Canvas canvas) {
    // Tip mode draws no count row and leaves deleteRect untouched.
    if (isTipMode()) return;

    String count = String.format(nextLabel, getCount());
    setCountPaint();
    // Right-aligned against the right margin less countInset, using the measured width of
    // nextLabel.
    int countX = (int) (getWidth() - layout.right - style.dimens.countInset
        - paint.measureText(nextLabel));
    int countY = cursorY + style.dimens.contentSize;
    // A height equal to minHeight means computeHeight clamped it; the count then sits on the bottom
    // padding.
    if (getHeight() == style.dimens.minHeight) {
      countY = getHeight() - style.dimens.padding;
    }
    canvas.drawText(count, countX, countY, paint);
    // deleteRect spans from cursorY to touchSlop below the count baseline, and touchSlop beyond
    // the text on both sides.
    deleteRect.set(countX - style.dimens.touchSlop, cursorY,
        (int) (countX + paint.measureText(count)) + style.dimens.touchSlop,
        countY + style.dimens.touchSlop);
  }

  private void drawTitle(Canvas canvas) {
    if (!DateFormatter.isNotEmpty(bubble.title)) return;

    setTitlePaint();
    int titleY = cursorY + style.dimens.titleSize;
    canvas.drawText(bubble.title, layout.left + style.dimens.padding, titleY, paint);
    cursorY = titleY + style.dimens.titleGap;
  }

  private void resetPaint() {
    // Opaque white for the box and arrow. setAlpha comes after setColor because setColor also
    // replaces the alpha; the other paint setters follow the same order.
    paint.setColor(0xffffffff);
    paint.setAlpha(255);
  }

  private void setLookPaint() {
    paint.setTextSize(style.dimens.contentSize);
    paint.setColor(style.colors.main);
    paint.setAlpha(255);
  }

  /**
   * The bubble's height. Example: text 156 plus padding 48 on both sides gives
   * 252. With a title and minHeight 255 it becomes 255, without a title 300.
   */
  int computeHeight() {
    if (bubble == null) return 0;
    // getTextHeight includes titleHeight and, outside tip mode, one extra lineHeight for the count
    // row.
    int height = (int) (getTextHeight() + style.dimens.padding * 2);
    if (height < style.dimens.minHeight) {
      // Without a title only extra padding is added.
      if (!DateFormatter.isNotEmpty(bubble.title)) {
        height += style.dimens.padding;
      } else {
        height = style.dimens.minHeight;
      }
    }

    // Also add arrow width if the arrow is on the top or bottom side
    if (layout.gravity == 3 || layout.gravity == 4) {
      height += style.dimens.arrowWidth;
    }
    return height;
  }

  void setContentPaint() {
    paint.setColor(style.colors.content);
    paint.setAlpha(128);
    paint.setTextSize(style.dimens.contentSize);
  }

  void setCountPaint() {
    paint.setColor(style.colors.count);
    // Alpha 66 of 255 draws the count at roughly a quarter opacity.
    paint.setAlpha(66);
    paint.setTextSize(style.dimens.contentSize);
  }

  void setTitlePaint() {
    paint.setTextSize(style.dimens.titleSize);
    paint.setColor(style.colors.main);
    paint.setAlpha(255);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bubble == null) return;

    // The bubble is drawn first so the text lands on top. cursorY is reset after it so each pass
    // lays out from the top margin.
    drawBubble(canvas);
    cursorY = layout.top + style.dimens.padding;
    drawTitle(canvas);
    drawContent(canvas);
    drawDeleteIcon(canvas);
    drawCount(canvas);
  }

  private void drawDeleteIcon(Canvas canvas) {
    // Fill delete button
    int left = getWidth() - style.dimens.edgeInset * 2 - layout.right;
    int top = style.dimens.edgeInset + layout.top;
    int right = getWidth() - style.dimens.edgeInset - layout.right;
    int bottom = style.dimens.edgeInset * 2 + layout.top;
    style.icons.deleteIcon.setBounds(left, top, right, bottom);
    // nextRect is the icon bounds grown by touchSlop on every side, so taps near the icon also
    // count.
    nextRect.set(left - style.dimens.touchSlop, top - style.dimens.touchSlop,
        right + style.dimens.touchSlop, bottom + style.dimens.touchSlop);
    style.icons.deleteIcon.draw(canvas);
  }

  @Override
  protected void onMeasure(int wSpec, int hSpec) {
    // Both specs reuse the width's mode. Under EXACTLY or AT_MOST, View's default measuring keeps
    // these sizes; under UNSPECIFIED it falls back to the suggested minimum size.
    int resetMode = MeasureSpec.getMode(wSpec);
    if (bubble == null) {
      super.onMeasure(MeasureSpec.makeMeasureSpec(0, resetMode),
          MeasureSpec.makeMeasureSpec(0, resetMode));
    } else {
      super.onMeasure(MeasureSpec.makeMeasureSpec(style.dimens.maxWidth, resetMode),
          MeasureSpec.makeMeasureSpec(computeHeight(), resetMode));
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (bubble == null) return false;

    // Only ACTION_DOWN is tested, and the checks run in order, so nextRect wins where rectangles
    // overlap. Every event is consumed while a bubble is set, even outside all rectangles.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      float x = event.getX();
      float y = event.getY();
      if (isInside(nextRect, x, y)) {
        onBubbleClick(true);
      } else if (bubble.cancelable && isInside(lookRect, x, y)) {
        fireNextClick();
      } else if (hasDelete() && isInside(deleteRect, x, y)) {
        onDeleteClick(true);
      }
    }

    return true;
  }

  private void drawBubble(Canvas canvas) {
    resetPaint();
    // The box is inset by the layout margins, leaving the margin strip for the arrow, and uses
    // arrowWidth as its corner radius.
    bgRect.set(layout.left, layout.top, getWidth() - layout.right, getHeight() - layout.bottom);
    canvas.drawRoundRect(bgRect, style.dimens.arrowWidth, style.dimens.arrowWidth, paint);

    // Arrow tip at (triangleX, triangleY), base from (startX, startY) to (endX, endY).
    float startX, startY, endX, endY, halfBase;
    // Each branch pins the tip to one edge and puts the base arrowWidth inward, spanning half of
    // arrowHeight on each side. Example: arrowWidth 24 gives arrowHeight 33 and halfBase 16. For
    // gravity 2, offsetY 0.5 and height 300, the tip sits at (width, 150) and the base runs from y
    // 134 to 166 at width minus 24.
    float triangleX = layout.offsetX * getWidth();
    float triangleY = layout.offsetY * getHeight();
    if (layout.gravity == 2) {
      triangleX = getWidth();
      startX = triangleX - style.dimens.arrowWidth;
      halfBase = style.dimens.arrowHeight >> 1;
      endY = halfBase + triangleY;
      startY = triangleY - halfBase;
      endX = startX;
    } else if (layout.gravity == 1) {
      startX = style.dimens.arrowWidth + 0f;
      halfBase = style.dimens.arrowHeight >> 1;
      startY = triangleY - halfBase;
      endY = halfBase + triangleY;
      endX = startX;
      triangleX = 0f;
    } else if (layout.gravity == 3) {
      endY = style.dimens.arrowWidth + 0f;
      halfBase = style.dimens.arrowHeight >> 1;
      startY = endY;
      startX = triangleX - halfBase;
      endX = halfBase + triangleX;
      triangleY = 0f;
    } else {
      triangleY = getHeight();
      startY = triangleY - style.dimens.arrowWidth;
      halfBase = style.dimens.arrowHeight >> 1;
      startX = triangleX - halfBase;
      endX = halfBase + triangleX;
      endY = startY;
    }
    // The path is reused across draws, so it is cleared before the new triangle is added.
    arrowPath.reset();
    arrowPath.moveTo(triangleX, triangleY);
    arrowPath.lineTo(startX, startY);
    arrowPath.lineTo(endX, endY);
    arrowPath.close();
    canvas.drawPath(arrowPath, paint);
  }

  static void layoutTip(PopupBuilders.DialogOptions dialog, Style.Dimens dimens) {
    // Only titleHeight is set: titleSize plus titleGap, or 0 with no title.
    dialog.titleHeight = DateFormatter.isNotEmpty(dialog.title) ?
        dimens.titleSize + dimens.titleGap : 0;
  }

  static void layoutText(PopupBuilders.DialogOptions options,
                         Paint paint, Style.Dimens dimens) {
    // Cancelable text goes through splitLastLine, which appends lookLabel.
    options.labels = options.cancelable ?
        splitLastLine(options, paint, dimens.textMaxWidth) :
        splitText(options, paint, dimens.textMaxWidth);
    // one line
    options.lineHeight = dimens.contentSize + dimens.lineGap;
    // The text block: 3 lines at contentSize 36 with lineGap 24 give 108 +
    // 48 = 156. With no labels it is -lineGap.
    options.textHeight = dimens.contentSize * options.labels.length
        + (options.labels.length - 1) * dimens.lineGap;
  }

  // Fire next event
  private void fireNextClick() {
    // Reached from a tap on lookRect; does nothing while no listener is set.
    if (listener != null) listener.onDismiss();
  }

  // Append the lookLabel to the last line, or put it on a new line if it does not fit.
  private static String[] splitLastLine(PopupBuilders.DialogOptions dialog,
      Paint paint, int width) {
    String[] labels = splitText(dialog, paint, width);
    if (labels.length == 0) return labels;
    String lastLine = labels[labels.length - 1];
    // Strictly less than width here, while splitText also accepts an exact fit.
    if (paint.measureText(lastLine + lookLabel) < width) {
      labels[labels.length - 1] = lastLine + lookLabel;
    } else {
      // Example: three lines with no room left at the end give a four-entry array whose last entry
      // is lookLabel alone.
      String[] newLines = new String[labels.length + 1];
      System.arraycopy(labels, 0, newLines, 0, labels.length);
      newLines[labels.length] = lookLabel;
      labels = newLines;
    }
    return labels;
  }

  boolean isTipMode() {
    // Fixed false here. When true, drawCount draws nothing and getTextHeight drops lineHeight.
    return false;
  }

  int getCount() {
    // Formatted into nextLabel by drawCount.
    return 0;
  }

  boolean hasDelete() {
    // False here, so onTouchEvent never tests deleteRect.
    return false;
  }

  /**
   * Called with true by onTouchEvent when nextRect is hit; empty here.
   */
  void onBubbleClick(boolean isNext) {
    // do nothing
  }

  /**
   * Called with true when deleteRect is hit while hasDelete is true; empty here.
   */
  void onDeleteClick(boolean isNext) {
    // do nothing
  }

  private float getTextHeight() {
    // Tip mode drops lineHeight, the one-line height otherwise reserved for the count row.
    if (isTipMode()) {
      return bubble.textHeight + bubble.titleHeight;
    }
    return bubble.textHeight + bubble.titleHeight
        + bubble.lineHeight;
  }

  void setListener(PopupBuilders.DismissCallback listener) {
    this.listener = listener;
  }

  private boolean isInside(Rect rect, float x, float y) {
    // Strict comparisons exclude the edges, so an unset empty Rect never matches.
    return x > rect.left && x < rect.right &&
        y > rect.top && y < rect.bottom;
  }

  /**
   * getStyle returns the same Style instance, not a copy, so a change to it shows in every view
   * built with it.
   */
  static class Builder {
    private final Context context;
    private final Style style;

    private Builder(Context ctx) {
      this.context = ctx;
      this.style = new Style();
      initDimens();
    }

    private void initDimens() {
      // One dp and one sp converted to pixels; sp also follows the user's font scale. The int
      // casts truncate. Example at density 3 and font scale 1: padding 48; lineGap, edgeInset and
      // arrowWidth 24; arrowHeight 33; minHeight 255; maxWidth 600; textMaxWidth 480; touchSlop
      // 30; contentSize 36; titleSize 42.
      final float densityPx = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
      final float densitySp = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());

      style.dimens.padding = (int) (16f * densityPx);
      style.dimens.titleGap = (int) (10f * densitySp);
      style.dimens.lineGap = (int) (8f * densityPx);
      style.dimens.edgeInset = style.dimens.lineGap;
      style.dimens.countInset = (int) (22f * densityPx);
      style.dimens.titleSize = (int) (14f * densitySp);
      style.dimens.contentSize = (int) (12f * densitySp);
      style.dimens.arrowWidth = style.dimens.lineGap;
      style.dimens.arrowHeight = (int) (style.dimens.arrowWidth * 1.4142135f);
      style.dimens.minHeight = (int) (85f * densityPx);
      style.dimens.maxWidth = (int) (200f * densityPx);
      // The text width is maxWidth less padding on both sides and one arrow depth, so 600 − 96 −
      // 24 = 480 at density 3.
      style.dimens.textMaxWidth = style.dimens.maxWidth - style.dimens.padding * 2
          - style.dimens.arrowWidth;
      style.dimens.touchSlop = (int) (10f * densityPx);

      style.colors.main = Color.parseColor("#ff9515");
      style.colors.content = Color.BLACK;
      style.colors.count = Color.BLACK;

      style.icons.deleteIcon = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_ball_pop_delete"));
    }

    Style getStyle() {
      return style;
    }
  }

  /**
   * Plain holder whose fields stay zero or null until Builder.initDimens fills them.
   */
  static class Style {
    final Dimens dimens;
    final Colors colors;
    final Icons icons;

    Style() {
      this.colors = new Colors();
      this.dimens = new Dimens();
      this.icons = new Icons();
    }

    static class Icons {
      Drawable deleteIcon;
    }

    static class Colors {
      int content;
      int main;
      int count;
    }

    static class Dimens {
      int titleSize;
      int contentSize;
      int textMaxWidth;
      int padding;
      int titleGap;
      int lineGap;
      int minHeight;
      int maxWidth;
      int arrowWidth;
      int arrowHeight;
      int edgeInset;
      int countInset;
      int touchSlop;
    }
  }

  /**
   * The margins reserve the strip where the arrow is drawn, and the offsets place the arrow tip.
   */
  static class Layout {
    int left;
    int right;
    int top;
    int bottom;
    int gravity;
    float offsetX;
    float offsetY;

    // gravity: 1 left, 2 right, 3 top, otherwise bottom
    void setSide(int gravity, int margin) {
      this.gravity = gravity;
      // All four margins are cleared first, so only one side keeps a margin. Any gravity other
      // than 1, 3 or 4 sets the right margin. Example: setSide(3, 24) gives top 24 and 0
      // elsewhere.
      left = right = top = bottom = 0;
      if (gravity == 1) {
        left = margin;
      } else if (gravity == 3) {
        top = margin;
      } else if (gravity == 4) {
        bottom = margin;
      } else {
        right = margin;
      }
    }

    void setOffset(float offsetX, float offsetY) {
      // Fractions of the view's width and height. drawBubble multiplies each by the size and uses
      // only the one along the arrow's edge.
      this.offsetX = offsetX;
      this.offsetY = offsetY;
    }
  }
}
