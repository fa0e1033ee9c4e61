/*
 * Defines a "Manage" tab that, unlike the Happy Hour tab, is not attached to the bar; it is also
 * not static, and it uses the large manage icon for both its view and its edit state. Its content
 * fragment inflates a placeholder layout and writes its own simple class name into that layout's
 * label view.
 */
package com.fenretra.android.flightspecials.oldclasses;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannetia.android.ui.tabs.EditableTab;
import com.lannetia.android.ui.tabs.TabContentFragment;
import com.telmebex.flightspecials.R;

public class VirginManageTab extends EditableTab {
    private static final String TAG = VirginManageTab.class.getSimpleName();


    @Override
    protected void onTabCreated(Context context) {
        super.onTabCreated(context);
        setAttachedToBar(false);
        setStaticTab(false);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getTabLabel() {
        return "Manage";
    }

    @Override
    protected int getTabIconResourceId() {
        // No small tab icon is supplied; the edit state reuses the large view icon.
        return 0;
    }

    @Override
    protected int getViewIconResourceId() {
        return R.drawable.manage_icon_large;
    }

    @Override
    public int getEditStateDrawableResId() {
        return getViewIconResourceId();
    }

    @Override
    protected TabContentFragment createTabContent(Context context, Bundle bundle) {
        // The fragment is created from its class name, which needs the nested class to be public
        // and static with a public no-argument constructor.
        return (TabContentFragment) Fragment.instantiate(context, ManageTabContent.class.getName(), bundle);
    }

    public static class ManageTabContent extends TabContentFragment {
        private static final String TAG = ManageTabContent.class.getSimpleName();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // With no parent given, inflate returns the layout's root view itself, and the label
            // is then looked up inside it.
            View view =  inflater.inflate(R.layout.dummy_layout, null);
            TextView label = (TextView) view.findViewById(R.id.label);
            label.setText(TAG);
            return view;
        }
    }
}
