/*
 * Measures AspectRatioImageView under Robolectric: view builds one from attribute pairs with a
 * ShapeDrawable of a chosen intrinsic size, and measure applies two MeasureSpecs and returns the
 * result as "WxH". The second test nests the view inside an ancestor named by parentId and checks
 * how that ancestor's size caps the fit.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView, inflated with its attributes, sizes itself to its drawable's aspect ratio. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Inflates the view from attribute name/value pairs with a drawable of the given intrinsic size. */
    private static AspectRatioImageView view(int drawableWidth, int drawableHeight, Object... attrs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Pairs are read two at a time, attribute id then string value, so the varargs must have
        // an even length.
        for (int i = 0; i < attrs.length; i += 2)
            builder.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void flagsDeriveOneSideOrFitBoth() {
        AspectRatioImageView heightFromWidth = view(400, 200, R.attr.aspectMatch, "1");
        // With 10 px padding the content width is 300 - 20 = 280; the 2:1 drawable gives 140, and
        // the padding brings the height to 160.
        heightFromWidth.setPadding(10, 10, 10, 10);
        assertEquals("300x160", measure(heightFromWidth, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));

        AspectRatioImageView widthFromHeight = view(400, 200, R.attr.aspectMatch, "2");
        // The exact height 150 with the 2:1 drawable gives width 300; the 1000 width limit does
        // not bind.
        assertEquals("300x150", measure(widthFromHeight, 1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY));

        AspectRatioImageView fit = view(100, 100, R.attr.aspectMatch, "3");
        // A square drawable in at most 300x200 fits to the smaller side, 200x200.
        assertEquals("200x200", measure(fit, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST));

        AspectRatioImageView none = view(400, 200);
        // Without aspectMatch the size is the exact width 300 and the drawable's own height 200.
        assertEquals("300x200", measure(none, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
    }

    @Test
    public void namedAncestorWithARatioLimitsTheSpace() {
        // Each row holds heightRatio, widthRatio and the expected size: 600 x 0.5 = 300 caps the
        // first square and 400 x 0.25 = 100 the second; with both ratios 1 the ancestor sets no
        // cap and the 1000 spec fills.
        String[][] cases = {{"0.5", "1", "300x300"}, {"1", "0.25", "100x100"}, {"1", "1", "1000x1000"}};
        for (String[] c : cases) {
            AspectRatioImageView view = view(100, 100, R.attr.aspectMatch, "3", R.attr.parentId, "@id/recycler",
                    R.attr.heightRatio, c[0], R.attr.widthRatio, c[1]);
            FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
            ancestor.setId(R.id.recycler);
            // The ancestor is never measured, so only its LayoutParams give it the 400x600 size.
            ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
            FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
            ancestor.addView(parent);
            parent.addView(view);
            assertEquals(c[2], measure(view, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST));
        }
    }
}
