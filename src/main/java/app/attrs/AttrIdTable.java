package app.attrs;

import com.dev.reminder.R;

/**
 * Attribute id arrays for the custom views, in the index order their constructors read.
 */
public final class AttrIdTable {

    // 0 border colour, 1 border overlay, 2 border width, 3 fill colour
    public static final int[] CIRCULAR_IMAGE_VIEW = R.styleable.CircularImageView;

    private AttrIdTable() {
    }
}
