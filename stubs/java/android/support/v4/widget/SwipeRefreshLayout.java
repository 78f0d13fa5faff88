/*
 * Stand-in for SwipeRefreshLayout of the Android support library (android.support.v4), which no
 * registry here serves: a pull down while its child is scrolled to the top calls its OnRefreshListener.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY;
    private final int mTouchSlop;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Only the flag is stored here, whereas the library's SwipeRefreshLayout also shows or hides
     * its spinning progress indicator.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    private boolean isPulled(MotionEvent ev) {
        return isEnabled() && !mRefreshing && ev.getY() - mDownY > mTouchSlop && !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isPulled(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Fires once the finger has passed the touch slop; the library's view needs a longer pull
        // distance.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isPulled(ev)) {
            mRefreshing = true;
            if (mListener != null) {
                mListener.onRefresh();
            }
        }
        return true;
    }
}
