/*
 * A Button that always measures as a square whose side is the smaller of the sizes it is offered.
 */
package com.zaltavan.cabcontrol.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SquareButton extends Button {

    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the sizes of the incoming specs are compared and their modes are ignored. Both results
     * are EXACTLY specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Use the smaller side for both dimensions
        int finalWidth = originalWidth;
        // For example, width 300 and height 200 give 200 for both sides. When width is 150 and
        // height is 400, both sides are 150.
        if (originalWidth > originalHeight) {
            finalWidth = originalHeight;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY));
    }
}
