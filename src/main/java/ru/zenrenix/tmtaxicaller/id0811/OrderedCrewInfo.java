/*
 * Order form section for choosing a crew group and optional crew services. setup fills both maps
 * from CrewCache and marks them loaded. setupControlsChangeListeners then, on the UI thread,
 * builds one tab per group and one Switch per service, each tagged with its id.
 * getCurrentCrewGroupId and getActiveRequirementIds read the choice back through those tags. The
 * section is visible only after setup, and only when at least one group or service exists.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;

public class OrderedCrewInfo implements OrderPart {

    private boolean mGroupsAdded = false;
    private boolean mServicesAdded = false;
    /**
     * Number of services loaded, used by isVisible.
     */
    private int mServicesCount = 0;

    private Context mContext;

    private TabHost mTabHost;

    private LinearLayout mRequirements;
    private Map<Integer, String> mCrewGroups;
    /**
     * Service id to label; stays null until setup runs.
     */
    private Map<Integer, String> mCrewData;

    @SuppressLint("UseSparseArrays")
    public OrderedCrewInfo(Context context) {
        mContext = context;
        mCrewGroups = new HashMap<Integer, String>();
    }

    @Override
    public boolean supportsStringInfo() {
        return false;
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.crewInfoTitle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_crew_info;
    }

    @Override
    public void setupControlsChangeListeners(final View parentView) {
        // Nothing is built unless the context is an Activity. Before setup, the constructor's
        // empty map yields no tabs.
        if (mCrewGroups != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTabHost = (TabHost) parentView.findViewById(android.R.id.tabhost);

                    // A TabHost found by id must be set up before tabs are added.
                    mTabHost.setup();

                    for (Map.Entry<Integer, String> crewGroup : mCrewGroups.entrySet()) {
                        View tabView = View.inflate(mContext, R.layout.tab, null);
                        TextView title = (TextView) tabView.findViewById(R.id.tabTitle);
                        title.setText(crewGroup.getValue());

                        // Each tab's tag is its group id as text, which getCurrentCrewGroupId
                        // matches later. The content is a blank view because only the selected tab
                        // matters.
                        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(crewGroup.getKey().toString()).setIndicator(tabView).setContent(new EmptyTabFactory(crewGroup.getKey().toString()));
                        mTabHost.addTab(tabSpec);
                    }
                }
            });

            // Posted after the tab runnable, so on the UI thread the services are added after the
            // tabs.
            if (mCrewData != null && mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addRequirements(parentView, mCrewData);

                        mServicesAdded = true;
                        // Keeps the count in line with the switches actually shown.
                        mServicesCount = mCrewData.size();
                    }
                });
            }
        }
    }

    private void addRequirements(View parentView, Map<Integer, String> data) {
        mRequirements = (LinearLayout) parentView.findViewById(R.id.crewProperties);
        for (Map.Entry<Integer, String> propertyInfo : data.entrySet()) {
            Switch property = new Switch(mContext);
            property.setText(propertyInfo.getValue());
            property.setPadding(0, 8, 0, 8);
            mRequirements.addView(property);

            // The tag holds the service id as an Integer, which getActiveRequirementIds casts
            // back.
            property.setTag(propertyInfo.getKey());
        }
    }

    /**
     * Needs mTabHost to exist, so setupControlsChangeListeners must have run. Returns null when no
     * group id matches the current tab, for example when there are no groups.
     */
    public Integer getCurrentCrewGroupId() {
        for (Integer crewGroupId : mCrewGroups.keySet()) {
            if (crewGroupId.toString().equals(mTabHost.getCurrentTabTag())) {
                return crewGroupId;
            }
        }
        return null;
    }

    public List<Integer> getActiveRequirementIds () {
        List<Integer> result = new ArrayList<Integer>();

        if (mRequirements != null) {
            // Children that are not Switches, or whose tag is not an Integer, are skipped by the
            // catch.
            for (int i = 0; i < mRequirements.getChildCount(); i++) {
                try {
                    Switch property = (Switch) mRequirements.getChildAt(i);
                    if (property.isChecked()) {
                        result.add((Integer) property.getTag());
                    }
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    @Override
    public boolean isVisible() {
        // For example, after setup with 0 groups and 2 services the section is visible; with 0 and
        // 0 it is hidden.
        return mGroupsAdded && mServicesAdded && (mCrewGroups.size() != 0 || mServicesCount != 0);
    }

    private class EmptyTabFactory implements TabHost.TabContentFactory {
        private String mTag;

        public EmptyTabFactory(String tag) {
            mTag = tag;
        }

        @Override
        public View createTabContent(String tag) {
            // The tag is set on the view to the group id passed in, not to the tag argument.
            View newView = new View(mContext);
            newView.setTag(this.mTag);
            return newView;
        }
    }

    /**
     * Must run before setupControlsChangeListeners; otherwise the empty groups map gives no tabs
     * and the null services map skips the switches.
     */
    public void setup() {
        mCrewGroups = CrewCache.instance(mContext).getCrewGroups();
        mGroupsAdded = true;
        mCrewData = CrewCache.instance(mContext).getCrewServices();
        mServicesAdded = true;
        mServicesCount = mCrewData.size();
    }
}
