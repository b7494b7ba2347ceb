/*
 * A fragment skeleton: onCreate stores the arguments, the TabsFragmentActivity host and its
 * context in the inherited fields. onCreateView calls an empty init and returns mView, which
 * nothing in this class assigns.
 */
package com.solledex.MSA.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solledex.MSA_PCCW.TabsFragmentActivity;

public class TemplateFragment extends MyFragment {
    
    // View to containter layout
    private View mView = null;    
    private TextView mEmptyView = null;
            
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get fragment arguments
        data = getArguments();
                
        // This cast throws ClassCastException unless the host activity is a TabsFragmentActivity.
        mParent = (TabsFragmentActivity) getActivity();
        mContext = getActivity();
    }
            
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        init();
        return mView;
    }

    // UI Initialization
    private void bindLayoutObjects(View v) {
        // Only the android.R.id.empty text view is looked up, and nothing in this class calls this
        // method.
        mEmptyView      = (TextView) v.findViewById(android.R.id.empty);
    }

    private void init() {}
}
