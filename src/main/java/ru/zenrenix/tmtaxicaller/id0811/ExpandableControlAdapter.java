/*
 * Builds an accordion of groups inside a LinearLayout. For each position it asks the SetupListener
 * for a collapsed header, an expanded header and a body, and appends all three to the container. A
 * GroupView then shows either the collapsed header alone or the expanded header with the body. A
 * click on the visible header first goes to onCustomGroupClick and toggles the group only when
 * that returns false. reverseCollapseState lets callers toggle a group by position, and the
 * listener's setup callbacks run again each time a state is shown.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.LinearLayout;

public class ExpandableControlAdapter {

    /**
     * Holds one GroupView per group, added in position order, so list index equals group position.
     */
    private final List<GroupView> mGroups = new ArrayList<GroupView>();

    public ExpandableControlAdapter(Context context, LinearLayout containerView, int groupCount, boolean isTopExpanded,
            SetupListener setupListener) {

        // A groupCount of zero or less adds no views and no groups.
        for (int position = 0; position < groupCount; position++) {
            View collapsedHeaderView = setupListener.onGetCollapsedHeader(position);
            View expandedHeaderView = setupListener.onGetExpandedHeader(position);
            View bodyView = setupListener.onGetBody(position);

            // Each group appends exactly three children, so groupCount 2 adds six views after any
            // children the container already had.
            containerView.addView(collapsedHeaderView);
            containerView.addView(expandedHeaderView);
            containerView.addView(bodyView);

            // With isTopExpanded only the first group starts expanded.
            mGroups.add(new GroupView(position, collapsedHeaderView, expandedHeaderView, bodyView, isTopExpanded && position == 0,
                    setupListener));

        }
    }

    /**
     * The position must be between 0 and groupCount - 1, or List.get throws
     * IndexOutOfBoundsException.
     */
    public void reverseCollapseState(int position) {
        GroupView view = mGroups.get(position);
        view.reverseCollapseState();
    }

    private class GroupView {

        private boolean mIsBodyExpanded;
        private final View mCollapsedHeaderView;
        private final View mExpandedHeaderView;
        private final View mBodyView;
        private final int mPosition;
        private final SetupListener mSetupListener;

        /**
         * Both programmatic toggles and header clicks go through here, so the flag and the visible
         * views always change together.
         */
        private void reverseCollapseState() {
            mIsBodyExpanded = !mIsBodyExpanded;
            setupCollapseState();
        }

        private void setupCollapseState() {
            // A fresh listener is attached to whichever header becomes visible, and the hidden
            // header keeps its old one.
            View.OnClickListener invertCollapseState = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!mSetupListener.onCustomGroupClick(mPosition))
                        reverseCollapseState();
                }
            };
            // The setup callbacks run before a view is made visible, so its content is filled in
            // before it appears.
            if (mIsBodyExpanded) {
                mSetupListener.onSetupExpandedHeader(mPosition, mExpandedHeaderView);
                ViewUtils.setViewVisible(mExpandedHeaderView, true);
                mExpandedHeaderView.setOnClickListener(invertCollapseState);

                ViewUtils.setViewVisible(mCollapsedHeaderView, false);

                mSetupListener.onSetupBody(mPosition, mBodyView);
                ViewUtils.setViewVisible(mBodyView, true);
            } else {
                // Collapsing never calls onSetupBody, so the hidden body keeps whatever the last
                // expand put into it.
                ViewUtils.setViewVisible(mBodyView, false);

                mSetupListener.onSetupCollapsedHeader(mPosition, mCollapsedHeaderView);
                ViewUtils.setViewVisible(mCollapsedHeaderView, true);
                mCollapsedHeaderView.setOnClickListener(invertCollapseState);

                ViewUtils.setViewVisible(mExpandedHeaderView, false);
            }
        }

        public GroupView(int position, View collapsedHeaderView, View expandedHeaderView, View bodyView,
                boolean isExpanded, SetupListener setupListener) {
            mPosition = position;

            mSetupListener = setupListener;

            mIsBodyExpanded = isExpanded;

            mCollapsedHeaderView = collapsedHeaderView;
            mExpandedHeaderView = expandedHeaderView;
            mBodyView = bodyView;

            // The initial state is applied inside the constructor, so the listener's setup
            // callbacks already fire while the adapter is being built. mSetupListener and the
            // views must be assigned before this call.
            setupCollapseState();
        }

    }

    public static interface SetupListener {
        View onGetCollapsedHeader(int position);

        View onGetExpandedHeader(int position);

        View onGetBody(int position);

        boolean onCustomGroupClick(int position);

        void onSetupCollapsedHeader(int position, View headerView);

        void onSetupExpandedHeader(int position, View headerView);

        void onSetupBody(int position, View bodyView);
    }

}
