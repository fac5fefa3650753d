/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The constructor reads the mode
 * flags, an optional ancestor id and two ratios from styled attributes. onMeasure subtracts
 * padding from the spec sizes and can cap them at a fraction of that ancestor's size. Depending on
 * the flags, it then computes an exact height, an exact width, or both from the drawable's
 * intrinsic size before handing off to ImageView.onMeasure. With no drawable, no flag, or a
 * non-positive intrinsic dimension, the incoming specs pass through unchanged.
 */
package com.elnolor.arianag;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final boolean measureHeightByWidth;
  private final boolean measureWidthByHeight;
  /**
   * relativeToId and the two ratios are only used together: the ancestor lookup runs only when an
   * id is set and at least one ratio differs from 1.0.
   */
  private final int relativeToId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context aContext, AttributeSet aAttrs)
  {
    this(aContext, aAttrs, 0);
  }

  public AspectRatioImageView(Context aContext, AttributeSet aAttrs, int aDefStyle)
  {
    super(aContext, aAttrs, aDefStyle);

    // The TypedArray must be recycled once the values are read, which the constructor does after
    // the last getFloat.
    final TypedArray ta = aContext.obtainStyledAttributes(aAttrs, R.styleable.AspectRatioImageView, aDefStyle, 0);
    // aspectFlags is a bit field. Bit 1 derives height from width, bit 2 derives width from
    // height, and both together fit the drawable inside the available box.
    measureHeightByWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0x0) & 1) == 1);
    measureWidthByHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0x0) & 2) == 2);
    relativeToId = ta.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
    // Both ratios default to 1.0, so setting relativeTo alone has no effect on measuring.
    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    ta.recycle();
  }

  @Override
  protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec)
  {
    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();

    // Only the spec size is used and its mode is ignored, so a padding larger than the spec size
    // gives a negative content size here.
    double calculatedWidth = MeasureSpec.getSize(aWidthMeasureSpec) - paddingWidth;
    double calculatedHeight = MeasureSpec.getSize(aHeightMeasureSpec) - paddingHeight;

    // Limit the available size to a ratio of the size of the ancestor with the given id
    if ((relativeToId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
    {
      // Walks up the parent chain until a view with the given id is found or the chain ends. If no
      // ancestor matches, the sizes stay as they are.
      View parent = (View) getParent();

      while (parent != null)
      {
        if (parent.getId() == relativeToId)
        {
          final ViewGroup.LayoutParams params = parent.getLayoutParams();

          if (params != null)
          {
            // A positive layout width wins; MATCH_PARENT and WRAP_CONTENT are negative, so the
            // ancestor's last measured width is used instead. For example, width 400, widthRatio
            // 0.5 and padding 20 give 180.
            final double relativeToViewWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
            double calculatedWidthRatioWidth = (relativeToViewWidth * widthRatio) - paddingWidth;
            double calculatedHeightRatioHeight;

            if (params.height > 0)
            {
              calculatedHeightRatioHeight = (params.height * heightRatio) - paddingHeight;
            }
            else
            {
              calculatedHeightRatioHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
            }

            // The cap can only shrink the available size, never grow it, and a non-positive capped
            // size is ignored.
            if ((calculatedWidthRatioWidth > 0.0) && (calculatedWidth > calculatedWidthRatioWidth))
            {
              calculatedWidth = calculatedWidthRatioWidth;
            }

            if ((calculatedHeightRatioHeight > 0.0) && (calculatedHeight > calculatedHeightRatioHeight))
            {
              calculatedHeight = calculatedHeightRatioHeight;
            }
          }
          // The search stops at the first matching ancestor, even when that ancestor has no layout
          // params.
          break;
        }
        parent = (View) parent.getParent();
      }
    }

    final Drawable d = getDrawable();

    if (d != null)
    {
      if (measureHeightByWidth && measureWidthByHeight)
      {
        final double dw = d.getIntrinsicWidth();
        final double dh = d.getIntrinsicHeight();

        if ((dw > 0.0) && (dh > 0.0))
        {
          // Using the smaller scale fits the drawable inside the box. For example, a 300x300 box
          // and a 200x100 drawable give scales 1.5 and 3, so 1.5 is used and the result is 300x150
          // plus padding.
          final double widthAndHeightFactor = Math.min(Math.abs(calculatedWidth / dw), Math.abs(calculatedHeight / dh));

          // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel, and
          // the padding is added back onto the content size.
          final int finalWidth = (int) ((dw * widthAndHeightFactor) + 0.5) + paddingWidth;
          final int finalHeight = (int) ((dh * widthAndHeightFactor) + 0.5) + paddingHeight;

          super.onMeasure(
            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));

          return;
        }
        else
        {
          // Drawables with no intrinsic size report -1 or 0, so no ratio can be derived and
          // measuring falls back to ImageView.
          super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
          return;
        }
      }
      else if (measureHeightByWidth)
      {
        final double dw = d.getIntrinsicWidth();

        if (dw > 0.0)
        {
          final double dh = d.getIntrinsicHeight();

          // For example, width 300 and a 200x100 drawable give height 150. The width spec passes
          // through unchanged; only the height becomes EXACTLY. A negative available width counts as 0.
          final double finalHeight = Math.max(0.0, calculatedWidth) * dh / dw;

          super.onMeasure(aWidthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (finalHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
          return;
        }
        else
        {
          super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
          return;
        }
      }
      else if (measureWidthByHeight)
      {
        final double dh = d.getIntrinsicHeight();

        if (dh > 0.0)
        {
          final double dw = d.getIntrinsicWidth();

          // This mirrors the height case. For example, height 100 and a 200x100 drawable give
          // width 200; only the width spec becomes EXACTLY.
          final double finalWidth = Math.max(0.0, calculatedHeight) * dw / dh;

          super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (finalWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY), aHeightMeasureSpec);
          return;
        }
        else
        {
          super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
          return;
        }
      }
      else
      {
        super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
        return;
      }
    }
    else
    {
      super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
      return;
    }
  }
}
