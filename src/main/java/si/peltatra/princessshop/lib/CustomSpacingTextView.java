package si.peltatra.princessshop.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose letter spacing is given in pixels, so that negative values pull big digits and
 * titles closer together.
 */
public class CustomSpacingTextView extends TextView {

    public CustomSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // TextView takes the spacing as a fraction of the text size.
    @Override
    public void setLetterSpacing(float pixels) {
        super.setLetterSpacing(pixels / getTextSize());
    }
}
