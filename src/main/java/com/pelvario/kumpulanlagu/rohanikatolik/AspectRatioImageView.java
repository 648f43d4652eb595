package com.pelvario.kumpulanlagu.rohanikatolik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A type of {@link ImageView} that sizes itself to the aspect ratio of its drawable,
 * optionally limited by the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {


    /**
     * Flag bit 1: the height is derived from the available width.
     */
    private final boolean matchWidth;
    /**
     * Flag bit 2: the width is derived from the available height.
     */
    private final boolean matchHeight;
    /**
     * The id of an ancestor view whose size limits this view, or View.NO_ID for none.
     * It is only used when one of the ratios is not 1.
     */
    private final int parentId;
    /**
     * The part of the ancestor's width this view may occupy, less the padding.
     */
    private final double widthRatio;
    /**
     * The part of the ancestor's height this view may occupy, less the padding.
     */
    private final double heightRatio;

    /**
     * Constructor.
     *
     * @param context The context in which this view is used.
     * @param attrs   The attributes from the layout.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context      The context in which this view is used.
     * @param attrs        The attributes from the layout.
     * @param defStyleAttr Where to find this view's style element
     *                     from the theme.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0
        );

        // aspectMatch holds a bit set: 1 derives the height from the width, 2 derives the width
        // from the height, and 3 sets both flags. A missing value gives 0, so neither flag is set.
        matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // Without this attribute the id is View.NO_ID, which turns off the ancestor limit.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and the ancestor limit applies only when at least one of them
        // differs from 1.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // The TypedArray must not be read after this call, so every attribute is copied into a
        // field first.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontal = this.getPaddingLeft() + this.getPaddingRight();
        int vertical = this.getPaddingTop() + this.getPaddingBottom();
        // The available width less the padding.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontal;
        // The available height less the padding.
        double height = MeasureSpec.getSize(heightMeasureSpec) - vertical;

        // When the parent view and the dimension ratios are set then
        // constrain the size of the image using those.
        if (View.NO_ID != parentId && (1 != widthRatio || 1 != heightRatio)) {
            // Walk up the view tree.
            ViewParent candidate = this.getParent();
            // The walk ends at the first parent that is not a View, such as the view root. An id
            // that matches no ancestor leaves the available size unchanged.
            while (candidate instanceof View) {
                View parentCandidate = (View) candidate;
                if (parentCandidate.getId() == parentId) {
                    double parentWidth;
                    double parentHeight;
                    ViewGroup.LayoutParams layoutParams = parentCandidate.getLayoutParams();
                    // Without layout params the ancestor gives no limit, but the search still
                    // stops here.
                    if (null != layoutParams) {
                        // When the layout width or height is specified as an exact number then
                        // use that, otherwise use the measured width or height.
                        parentWidth = (
                                0 < layoutParams.width ?
                                        layoutParams.width : parentCandidate.getMeasuredWidth()
                        ) * widthRatio - horizontal;
                        // For example, an ancestor height of 400, a ratio of 0.5 and padding of 20
                        // give 400 * 0.5 - 20 = 180.
                        parentHeight = (
                                0 < layoutParams.height ?
                                        layoutParams.height : parentCandidate.getMeasuredHeight()
                        ) * heightRatio - vertical;

                        // Set width and height independently of each other.
                        if (0 < parentWidth && width > parentWidth) {
                            width = parentWidth;
                        }
                        // A limit only narrows the size, never widens it. A limit of zero or less,
                        // for example from an ancestor measured as 0, is ignored.
                        if (0 < parentHeight && height > parentHeight) {
                            height = parentHeight;
                        }
                    }
                    // Stop once the parent view is found.
                    break;
                }
                candidate = parentCandidate.getParent();
            }
        }

        // The drawable is necessary for the aspect ratio calculation
        Drawable drawable = getDrawable();

        if (null != drawable) {
            if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall through to the
                // default measurement.
                if (0 < drawableWidth && 0 < drawableHeight) {
                    // Fit the drawable into the available width and height.
                    double ratioWidth = Math.abs(width / drawableWidth);
                    double ratioHeight = Math.abs(height / drawableHeight);
                    // The smaller scale keeps both sides inside the space. For a 300x200 space and
                    // a 100x100 drawable, the scales are 3 and 2, so the drawable is scaled by 2
                    // to 200x200 before padding.
                    double ratio = Math.min(ratioWidth, ratioHeight);

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel. Both specs are EXACTLY, so the parent's modes are replaced.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    horizontal + (int) (drawableWidth * ratio + 0.5),
                                    MeasureSpec.EXACTLY
                            ), MeasureSpec.makeMeasureSpec(
                                    vertical + (int) (drawableHeight * ratio + 0.5),
                                    MeasureSpec.EXACTLY
                            )
                    );
                    return;
                }
            } else if (matchWidth) {
                // Checked first to prevent a division by zero.
                double drawableWidth = drawable.getIntrinsicWidth();
                if (0 < drawableWidth) {
                    // The width spec is passed on unchanged. For a width of 300 and a 400x200
                    // drawable, the height is 300 * 200 / 400 = 150 plus the vertical padding.
                    super.onMeasure(
                            widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                                    vertical + (int) (
                                            width * drawable.getIntrinsicHeight() / drawableWidth + 0.5
                                    ), MeasureSpec.EXACTLY
                            )
                    );
                    return;
                }
            } else if (matchHeight) {
                // Checked first to prevent a division by zero.
                double drawableHeight = drawable.getIntrinsicHeight();
                if (0 < drawableHeight) {
                    // The height spec is passed on unchanged. For a height of 150 and a 400x200
                    // drawable, the width is 150 * 400 / 200 = 300 plus the horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    horizontal + (int) (
                                            height * drawable.getIntrinsicWidth() / drawableHeight + 0.5
                                    ), MeasureSpec.EXACTLY
                            ), heightMeasureSpec
                    );
                    return;
                }
            }
        }

        // Reached when there is no drawable, no flag is set, or the needed intrinsic size is not
        // positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
