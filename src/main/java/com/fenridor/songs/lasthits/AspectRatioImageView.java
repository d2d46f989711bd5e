/*
 * Image view that can size itself from its drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the XML attributes once into final
 * fields. onMeasure then works out the space inside the padding, shrinks it to the ancestor cap,
 * and hands exact measure specs derived from the drawable's intrinsic size to the ImageView
 * measurement.
 */
package com.fenridor.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: bit 1 turns on adjustWidth and bit 2 adjustHeight, so
		// a value of 3 enables both and the default 0 enables neither.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(
				R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no ratio view, and onMeasure then skips the ancestor cap.
		ratioViewId = a.getResourceId(
				R.styleable.AspectRatioImageView_ratioView,
				-1);
		widthRatio = a.getFloat(
				R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(
				R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int padx = getPaddingLeft() + getPaddingRight();
		int pady = getPaddingTop() + getPaddingBottom();

		// Spec sizes minus padding give the content area; with a small spec and large padding this
		// can go negative.
		double availableWidth = (double) MeasureSpec
				.getSize(widthMeasureSpec) - padx;
		double availableHeight = (double) MeasureSpec
				.getSize(heightMeasureSpec) - pady;

		// If widthRatio or heightRatio != 1 then we will resize the view based
		// on "availableWidth" & "availableHeight"
		// using these values as maximum sizes for this view
		// These sizes will be proportional to the size of the ancestor of this
		// View that is defined via ratioViewId
		double maxWidth = 0;
		double maxHeight = 0;
		if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View ancestor = (View) getParent();
			// Walks up the parent chain to the first ancestor whose id matches, and stops at the
			// top if none does.
			while (ancestor != null) {
				if (ancestor.getId() == ratioViewId) {
					ViewGroup.LayoutParams layoutParams = ancestor
							.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width is a fixed pixel size; otherwise the ancestor's
						// last measured width is used. Example: width 1000, widthRatio 0.5 and
						// padx 20 give maxWidth 480, so an available width of 700 is cut to 480.
						double w = layoutParams.width > 0 ? layoutParams.width
								: ancestor.getMeasuredWidth();
						double h = layoutParams.height > 0 ? layoutParams.height
								: ancestor.getMeasuredHeight();
						maxWidth = (w * widthRatio) - padx;
						maxHeight = (h * heightRatio) - pady;
						// The cap only ever lowers the available size, and only when the cap is
						// positive.
						if (maxWidth > 0 && availableWidth > maxWidth)
							availableWidth = maxWidth;
						if (maxHeight > 0 && availableHeight > maxHeight)
							availableHeight = maxHeight;
					}
					break;
				}
				ancestor = (View) ancestor.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {

			if (adjustWidth && adjustHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to the default
				// measurement.
				if (iw > 0 && ih > 0) {
					// This is the scale that fits the drawable in both directions; the absolute
					// values keep s non-negative when padding made a size negative. Example:
					// intrinsic 200x100 in 400x300 gives s = min(2, 3) = 2, so 400x200 plus
					// padding, each rounded by adding 0.5.
					double s = Math
							.min((availableWidth / iw < 0 ? -availableWidth / iw
									: availableWidth / iw),
									(availableHeight / ih < 0 ? -availableHeight
											/ ih : availableHeight / ih));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) ((s * iw) + 0.5) + padx,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) ((s * ih) + 0.5) + pady,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
					// Keeps the given width spec and derives the height from the available width:
					// 300 wide with a 200x100 drawable gives 150 plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + (availableWidth * ih) / iw)
											+ pady, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					// Mirror case: the height spec stays, and the width is the available height
					// times the drawable's width-to-height ratio.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + (availableHeight * iw) / ih)
											+ padx, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
