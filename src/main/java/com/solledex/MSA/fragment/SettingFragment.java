/*
 * Shows a list of settings rows and routes each tap to a language or font-size context menu, a
 * password or offline-sync dialog, or the help or contact activity. onCreate fills settingOption
 * from AppConfig before onCreateView hands that same list to SettingListAdapter, so row positions
 * match list order. optionClicked is shared state: the tap and long-press handlers write the row
 * position, and onCreateContextMenu reads it to choose which items to add. The choice made in that
 * menu then goes to the hosting TabsFragmentActivity through updateLang or updateTheme.
 */
package com.solledex.MSA.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.dialogfragment.ChangePasswordFragment;
import com.solledex.MSA.dialogfragment.OfflineSyncFragment;
import com.solledex.MSA.util.Const;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.ContactUsActivity;
import com.solledex.MSA_PCCW.ParentActivity;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;
import com.solledex.MSA_PCCW.TutorialActivity;

import java.util.ArrayList;

public class SettingFragment extends MyFragment {

    // View to containter layout
    private View mView = null;
    private TextView mEmptyView = null;

    // UI Components
    private ListView lvSetting = null;

    // Setting options
    private ArrayList<String> settingOption = new ArrayList<String>();

    // Setting option keys
    private static final String LanguageSetting = "LanguageSetting";
    private static final String FontSizeSetting = "FontSizeSetting";
    private static final String PasswordSetting = "PasswordSetting";
    private static final String OfflineSync = "OfflineSync";
    private static final String ContactUs = "ContactUs";
    private static final String Help = "Help";

    /**
     * Stays -1 until a row is tapped or long-pressed. Positions 0 and 1 are always the language
     * and font rows, because onCreate adds those two first, and onCreateContextMenu depends on
     * that.
     */
    private int optionClicked = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get fragment arguments
        data = getArguments();

        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // TabsFragmentActivity.
        mParent = (TabsFragmentActivity) getActivity();
        mContext = getActivity();

        // Init setting option list
        settingOption.add(LanguageSetting);
        settingOption.add(FontSizeSetting);
        settingOption.add(PasswordSetting);
        
        // The sync row is added only when the app is not in offline mode. For example, online with
        // freeTrialCount 0 gives five rows: Language, Font, Password, OfflineSync, Help.
        if (!AppConfig.getInstance().getAppOffLineMode())
            // Show option for sync mode 
            settingOption.add(OfflineSync);

        settingOption.add(Help);

        // Contact Us appears only for a positive trial count and is always the last row.
        if(AppConfig.getInstance().freeTrialCount > 0)
            settingOption.add(ContactUs);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_setting, container, false);

        // With no company loaded, the list is never bound and gets no adapter, so the inflated
        // layout is returned with an empty list.
        if(DataStorage.getInstance().company != null) {
            bindLayoutObjects(mView);
            init();
        }
        return mView;
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The ids are the ones onContextItemSelected reads. Any other position adds no items.
        if(optionClicked == 0) {
            menu.add(0, Const.Menu_Language_Default, 0, this.getResources().getString(R.string.language_default)).setCheckable(true);
            menu.add(0, Const.Menu_Language_HK, 0, this.getResources().getString(R.string.language_chinese)).setCheckable(true);
            menu.add(0, Const.Menu_Language_EN, 0, this.getResources().getString(R.string.language_english)).setCheckable(true);

            // Check current language
            if(TabsFragmentActivity.lang == ParentActivity.Language.DEFAULT)
                menu.findItem(Const.Menu_Language_Default).setChecked(true);
            else if(TabsFragmentActivity.lang == ParentActivity.Language.HK)
                menu.findItem(Const.Menu_Language_HK).setChecked(true);
            else if(TabsFragmentActivity.lang == ParentActivity.Language.EN)
                menu.findItem(Const.Menu_Language_EN).setChecked(true);
        }
        else if(optionClicked == 1) {
            menu.add(0, Const.Menu_Font_Small, 0, this.getResources().getString(R.string.font_small)).setCheckable(true);
            menu.add(0, Const.Menu_Font_Medium, 0, this.getResources().getString(R.string.font_medium)).setCheckable(true);
            menu.add(0, Const.Menu_Font_Large, 0, this.getResources().getString(R.string.font_large)).setCheckable(true);

            // Check current Font Size
            if(TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Small)
                menu.findItem(Const.Menu_Font_Small).setChecked(true);
            else if(TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Medium)
                menu.findItem(Const.Menu_Font_Medium).setChecked(true);
            else if(TabsFragmentActivity.mFontSize == ParentActivity.FontSize.Large)
                menu.findItem(Const.Menu_Font_Large).setChecked(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every id, so the selection counts as handled even outside these ids.
        if(item.getItemId() == Const.Menu_Language_Default)
            mParent.updateLang(ParentActivity.Language.DEFAULT);
        else if (item.getItemId() == Const.Menu_Language_HK)
            mParent.updateLang(ParentActivity.Language.HK);
        else if (item.getItemId() == Const.Menu_Language_EN)
            mParent.updateLang(ParentActivity.Language.EN);
        else if (item.getItemId() == Const.Menu_Font_Small)
            mParent.updateTheme(ParentActivity.FontSize.Small);
        else if (item.getItemId() == Const.Menu_Font_Medium)
            mParent.updateTheme(ParentActivity.FontSize.Medium);
        else if (item.getItemId() == Const.Menu_Font_Large)
            mParent.updateTheme(ParentActivity.FontSize.Large);
        return true;
    }

    // UI Initialization
    private void bindLayoutObjects(View v) {
        mEmptyView      = (TextView) v.findViewById(android.R.id.empty);
        lvSetting       = (ListView)v.findViewById(R.id.lv_setting);
    }

    private void init() {

        // The adapter is backed by settingOption itself, so row positions and the keys checked in
        // the listeners stay in step.
        lvSetting.setAdapter(new SettingListAdapter(mContext));
        lvSetting.setOnItemClickListener(new SettingListItemClickListener());
        // Registering the list is what lets openContextMenu in the tap listener, and a long press,
        // reach onCreateContextMenu with the list as its view.
        registerForContextMenu(lvSetting);
        lvSetting.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The menu is built for the row pressed, as for a tap.
                optionClicked = position;
                // Returning false leaves the long press unconsumed, so the registered context menu
                // still opens after optionClicked is set.
                return false;
            }   
        });   
    }

    // CLASS: Setting List Adapter
    private class SettingListAdapter extends ArrayAdapter<String>{

        private Context mContext;

        public SettingListAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the parent's default text-view handling.
            super(context, 0, settingOption);
            mContext = context;
        }

        @Override
        public int getCount() {
            // Both the count and the items are read straight from settingOption, the same list the
            // click listener indexes.
            return settingOption.size();
        }

        @Override
        public String getItem(int position) {
            return settingOption.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String option = settingOption.get(position);
            LayoutInflater inflater = (LayoutInflater)mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for every position, and its caption is filled in below from
            // the option key.
            View viewCell = inflater.inflate(R.layout.listcell_setting, null);
            TextView tvCaption = (TextView) viewCell.findViewById(R.id.tv_option);

            tvCaption.setGravity(Gravity.CENTER_VERTICAL);

            // Each key maps to one string resource. A key that matches none of these leaves the
            // caption as the layout defines it.
            if(option.equals(LanguageSetting))
                tvCaption.setText(R.string.language);
            else if(option.equals(FontSizeSetting))
                tvCaption.setText(R.string.font);
            else if(option.equals(PasswordSetting))
                tvCaption.setText(R.string.change_password);
            else if(option.equals(OfflineSync))
                tvCaption.setText(R.string.offline_sync);
            else if(option.equals(Help))
                tvCaption.setText(R.string.help);
            else if(option.equals(ContactUs))
                tvCaption.setText(R.string.contact_us);
            
            return viewCell;
        }
    }

    private class SettingListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            String option = settingOption.get(position);
            // Stored before opening any menu, because onCreateContextMenu reads it to decide
            // between language items, font items or nothing.
            optionClicked = position;

            // Open the selected option
            if(option.equals(LanguageSetting)) {
                // The menu is opened on the list view that was registered in init. Here
                // optionClicked is 0, so the menu shows the language items.
                mParent.openContextMenu(adapter);
            }
            else if(option.equals(FontSizeSetting)) {
                // Same path as the language row, but optionClicked is 1, so the menu shows the
                // font-size items.
                mParent.openContextMenu(adapter);
            }
            else if(option.equals(PasswordSetting)) {
                // The dialog is created with the "Setting" argument and shown under the "dialog"
                // tag through the activity's fragment manager.
                ChangePasswordFragment newFragment = ChangePasswordFragment.newInstance("Setting");
                newFragment.show(mParent.getSupportFragmentManager(), "dialog");
            }
            
            else if(option.equals(OfflineSync)) { 
                // This needs a live connection and online mode both. The mode was already checked
                // when the row was added in onCreate, and it is read again here at tap time.
                if(ToolKit.isConnect(mContext) && !AppConfig.getInstance().getAppOffLineMode()) {                   	
                    OfflineSyncFragment newFragment = OfflineSyncFragment.newInstance("Setting");
                    newFragment.show(mParent.getSupportFragmentManager(), "dialog");
                }
                else{
                    // If either condition fails, only a friendly alert is shown and no sync dialog
                    // opens.
                    ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly, R.string.dialog_confirm, R.string.Alert_Offline);
                }
            }
            else if(option.equals(ContactUs)) {
                // The Contact Us row exists only when freeTrialCount was positive at creation.
                Intent newIntent = new Intent(mParent, ContactUsActivity.class);
                startActivity(newIntent);
            }
            else if(option.equals(Help)) {
                // Help opens the tutorial activity, using the hosting activity as the intent's
                // context.
                Intent newIntent = new Intent(mParent, TutorialActivity.class);
                startActivity(newIntent);
            }
        }
    }
}
