/*
 * Image view that sizes itself to keep its drawable's aspect ratio along the dimensions picked by
 * the aspectMode bits, optionally capped by a fraction of a named ancestor's size. The constructor
 * reads the styled attributes once into final fields. onMeasure removes padding from the parent's
 * specs to get content sizes, shrinks them by the ancestor cap, and hands EXACTLY specs built from
 * the drawable's intrinsic size to ImageView.onMeasure. When it can't scale (no drawable, no
 * matched mode, or a drawable with no positive intrinsic size), it falls back to the unchanged
 * specs.
 */
package com.melnetra.baltimore98rockapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 and bit 2 of aspectMode; when both are set the drawable is fitted inside both
	 * dimensions.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;

	// Provide the id of the view whose size will be used.
	private final int relatedViewId;
	/**
	 * Multipliers applied to the related view's height and width; both default to 1, and when both
	 * are 1 the ancestor cap is skipped.
	 */
	private final double heightRatio;
	private final double widthRatio;

	public AspectRatioImageView (final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The scaling mode is a bit set: 1 matches the width, 2 matches the height.
		this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
		this.relatedViewId = a.getResourceId(R.styleable.AspectRatioImageView_relatedView, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);
		// Every value is copied into a field before the TypedArray is recycled, so nothing reads
		// it afterwards.
		a.recycle();
	}

	@Override protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
		final int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding totals are taken out so ratios apply to the content area, and are added back
		// when the final specs are built.
		final int adjustedWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int adjustedHeight = this.getPaddingTop() + this.getPaddingBottom();
		double adjustedWidthDouble = MeasureSpec.getSize(widthMeasureSpec) - adjustedWidth;
		double adjustedHeightDouble = MeasureSpec.getSize(heightMeasureSpec) - adjustedHeight;

		// Limit the available size to a ratio of the related ancestor view's size.
		if (this.relatedViewId != -1 && (this.widthRatio != 1D || this.heightRatio != 1D)) {
			// Walks up only through View parents and stops at the first one with the matching id,
			// or at a non-View root if none matches.
			ViewParent parent = this.getParent();
			while (parent instanceof View) {
				final View otherView = (View) parent;
				if (otherView.getId() == this.relatedViewId) {
					final ViewGroup.LayoutParams otherParams = otherView.getLayoutParams();
					if (otherParams != null) {
						// An explicit positive layout size wins over the measured size. Example: a
						// related width of 1000, widthRatio 0.5 and padding 20 give ww = 480.
						final double ww = (double) (otherParams.width > 0 ? otherParams.width : otherView.getMeasuredWidth()) * this.widthRatio - adjustedWidth;
						final double hh = (double) (otherParams.height > 0 ? otherParams.height : otherView.getMeasuredHeight()) * this.heightRatio - adjustedHeight;
						// The cap only shrinks the size and is ignored when not positive. Example:
						// a spec width of 800 gives content 780, and a cap of 480 lowers it to
						// 480.
						if (ww > 0D && adjustedWidthDouble > ww) adjustedWidthDouble = ww;
						if (hh > 0D && adjustedHeightDouble > hh) adjustedHeightDouble = hh;
					}
					break;
				}
				parent = otherView.getParent();
			}
		}

		// Keep the drawable's aspect ratio in the matched dimensions.
		final Drawable d = this.getDrawable();
		if (d != null) {
			if (this.matchWidth && this.matchHeight) {
				final double ow = (double) d.getIntrinsicWidth(),
								oh = (double) d.getIntrinsicHeight();
				// Scale is the smaller of the two fits. Example: content 480x600 with a 200x100
				// drawable gives min(2.4, 6) = 2.4, so 480x240 plus padding. Adding 0.5 before the
				// int cast rounds to the nearest pixel.
				if (ow > 0D && oh > 0D) {
					final double scale = Math.min(
						Math.abs(adjustedWidthDouble / ow), Math.abs(adjustedHeightDouble / oh)
					);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((ow * scale) + 0.5D) + adjustedWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) ((oh * scale) + 0.5D) + adjustedHeight, MeasureSpec.EXACTLY)
					);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.matchWidth) {
				final double ow = (double) d.getIntrinsicWidth();
				if (ow > 0D) {
					// The width spec is replaced only when the cap made the content narrower than
					// the spec; the height follows the width times the intrinsic ratio. Example:
					// width 480 and a 200x100 drawable give height 240 plus padding.
					super.onMeasure(
						adjustedWidthDouble < mWidthSize - adjustedWidth ? MeasureSpec.makeMeasureSpec((int) (adjustedWidthDouble + 0.5D) + adjustedWidth, MeasureSpec.EXACTLY) : widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) ((adjustedWidthDouble * d.getIntrinsicHeight() / ow) + 0.5D) + adjustedHeight, MeasureSpec.EXACTLY)
					);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.matchHeight) {
				final double oh = (double) d.getIntrinsicHeight();
				if (oh > 0D) {
					// Mirror of the width case: the width is derived from the height, and the
					// height spec is replaced only when the cap shrank it.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((adjustedHeightDouble * d.getIntrinsicWidth() / oh) + 0.5D) + adjustedWidth, MeasureSpec.EXACTLY),
						adjustedHeightDouble < mHeightSize - adjustedHeight ? MeasureSpec.makeMeasureSpec((int) (adjustedHeightDouble + 0.5D) + adjustedHeight, MeasureSpec.EXACTLY) : heightMeasureSpec
					);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
