/*
 * Robolectric tests that measure AspectRatioImageView. Each view is built from an attribute set
 * and given a ShapeDrawable of chosen intrinsic size. It is placed in parent inside ancestor and
 * measured with an exact width and an at-most height, and the result is read back as "WxH".
 */
package com.fenridor.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    @Test
    public void sizesFromDrawableRatioForEachMode() {
        // A 2:1 drawable at width 400 gives height 200, within the 300 limit.
        assertEquals("400x200", measure(view("width|height", null, 200, 100), 400, 300));
        // At width 300, the 600x400 drawable's 3:2 ratio gives height 200.
        assertEquals("300x200", measure(view("width", null, 600, 400), 300, 1000));
        AspectRatioImageView padded = view("height", null, 600, 400);
        padded.setPadding(5, 10, 5, 10);
        // Content height is 220 minus 20 padding, or 200. At 3:2 that gives width 300, plus 10
        // horizontal padding, so 310.
        assertEquals("310x220", measure(padded, 1000, 220));
        // With no adjust attribute, the view simply takes the full width of 1000 and the height
        // limit of 300.
        assertEquals("1000x300", measure(view(null, null, 600, 400), 1000, 300));
    }

    @Test
    public void capsByFractionOfNamedAncestor() {
        // The ancestor must carry the id named by ratioView for the 0.5 cap to apply to its 1000
        // width.
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 2000));
        AspectRatioImageView v = view("width|height", "0.5", 200, 100);
        v.setPadding(10, 10, 10, 10);
        // Width is capped at 0.5 × 1000 = 500. The content is 480 wide, so 240 high, plus 20
        // padding, giving 260.
        assertEquals("500x260", measure(v, 700, 1000));
        // 300 is under the cap: content 280 wide gives 140 high, plus 20, so 160.
        assertEquals("300x160", measure(v, 300, 1000));
        ancestor.setId(R.id.title_text);
        // Under another id the ancestor no longer matches, so nothing is capped: 700 gives content
        // 680, then 340 + 20 = 360.
        assertEquals("700x360", measure(v, 700, 1000));
    }

    /**
     * parent and ancestor are reused across calls, so both are emptied before re-adding; a view
     * that still had a parent could not be added again.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, int iw, int ih) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (adjust != null) {
            b.addAttribute(R.attr.adjust, adjust);
        }
        if (widthRatio != null) {
            // ratioView is set only together with widthRatio and always points at the scrollview
            // id.
            b.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioView, "@id/scrollview");
        }
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), b.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(iw);
        d.setIntrinsicHeight(ih);
        v.setImageDrawable(d);
        parent.removeAllViews();
        ancestor.removeAllViews();
        ancestor.addView(parent);
        parent.addView(v);
        return v;
    }

    /**
     * The at-most height lets the view come out shorter than h but never taller.
     */
    private static String measure(AspectRatioImageView v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }
}
