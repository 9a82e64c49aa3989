package today.hotsale.app.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh from the top only, the support library's layout, used in the app's layouts.
 */
public class SupportSwipeToRefreshLayout extends SwipeRefreshLayout {

    public SupportSwipeToRefreshLayout(Context context) {
        super(context);
    }

    public SupportSwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
