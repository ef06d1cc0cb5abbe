/*
 * Hosts a swipeable speed-dial screen. Its pages are SpeedDialFragment instances supplied by an
 * inner FragmentStatePagerAdapter, and a circle indicator is bound to the pager. One edit-mode
 * flag lives in the activity: it is restored from saved state or from the launching intent's
 * extras, and it is shown through the right button's background. toggleEditMode pushes the flag to
 * every page cached in the adapter, while pages whose views are built later read it back through
 * getEditMode.
 */
package com.telreno.phone.other.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.telreno.phone.R;

public class SpeedDialActivity extends FragmentActivity implements View.OnClickListener {

    private final static String TAG = SpeedDialActivity.class.getSimpleName();
    private final static int ROW_MAX = 5;
    private final static int COLUMN_MAX = 3;
    private final static int ITEM_TOTAL = ROW_MAX * COLUMN_MAX;
    private final static String KEY_EDIT_MODE = "KEY_EDIT_MODE";
    /**
     * Gives three pages: ITEM_TOTAL is 5 × 3 = 15, divided by 5. Each page itself lays out ROW_MAX
     * × COLUMN_MAX = 15 cells, so cell ids run from 1 to 45.
     */
    private final static int VIEWPAGE_TOTAL = ITEM_TOTAL / 5;
    /**
     * Whether the speed-dial cells show their edit controls; it stays false unless a bundle
     * supplies KEY_EDIT_MODE.
     */
    private boolean editMode;
    private ViewPager pager;
    private PageIndicator pageIndicator;
    private Button rightButton;

    private SpeedDialFragmentAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_speed_dial);
        rightButton = (Button) findViewById(R.id.btn_right);
        pagerAdapter = new SpeedDialFragmentAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        // Saved state wins over the intent extras, so a recreation keeps the mode the user toggled
        // rather than the one the activity was launched with.
        if (savedInstanceState != null) {
            initFromBundle(savedInstanceState);
        } else {
            initFromBundle(getIntent().getExtras());
        }
        // Only the button is updated here; pages pick up the restored mode themselves when their
        // views are built.
        if (editMode) {
            rightButton.setBackgroundResource(R.drawable.selector_btn_ok);
        } else {
            rightButton.setBackgroundResource(R.drawable.selector_btn_edit);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key the intent extras use, so initFromBundle reads both sources
        // alike.
        outState.putBoolean(KEY_EDIT_MODE, editMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // In edit mode the left button only leaves edit mode instead of closing the
                // screen.
                if (editMode) {
                    toggleEditMode(false);
                } else {
                    onBackPressed();
                }
                break;
            case R.id.btn_right:
                toggleEditMode(!editMode);
                break;
        }
    }

    private void initFromBundle(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(KEY_EDIT_MODE)) {
                editMode = bundle.getBoolean(KEY_EDIT_MODE);
            }
        }
    }

    private void toggleEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            rightButton.setBackgroundResource(R.drawable.selector_btn_ok);
        } else {
            rightButton.setBackgroundResource(R.drawable.selector_btn_edit);
        }
        // The button is updated first, then every page cached in the adapter switches its widgets.
        pagerAdapter.toggleEditMode(editMode);
    }

    /**
     * Read by each SpeedDialFragment when it builds its cells.
     */
    public boolean getEditMode() {
        return editMode;
    }

    private class SpeedDialFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds pages by position so toggleEditMode can reach them; a slot stays null until its
         * page is created or restored.
         */
        private SpeedDialFragment[] fragments = new SpeedDialFragment[VIEWPAGE_TOTAL];

        public SpeedDialFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses a cached page; a new one is given its page index so it can compute its cell
            // ids. On a fresh page the toggle has no visible effect, because its widget list is
            // still empty until its view is built.
            SpeedDialFragment f = fragments[position];
            if (f == null) {
                f = SpeedDialFragment.newInstance(COLUMN_MAX, ROW_MAX, position);
                fragments[position] = f;
            }
            f.toggleEditMode(editMode);
            return f;
        }

        /**
         * Pages restored after a recreation come back through here without getItem, so they are
         * cached here too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SpeedDialFragment f = (SpeedDialFragment) super.instantiateItem(container, position);
            fragments[position] = f;
            return f;
        }

        @Override
        public int getCount() {
            return VIEWPAGE_TOTAL;
        }

        public void toggleEditMode(boolean editMode) {
            // Null slots are pages never created, so they are skipped.
            for (SpeedDialFragment f : fragments) {
                if (f != null) {
                    f.toggleEditMode(editMode);
                }
            }
        }

    }

}
