/*
 * Shows a customer form whose five text fields suggest matching phone contacts as the user types,
 * and fills the whole form from the contact the user picks. onCreate loads the contacts into
 * DataStorage and adds each one's email, company and address. onCreateView binds the layout, and
 * only when DataStorage has a company does init give each field its own CustomerAdapter over the
 * same contact list. Each adapter filters on the one field named by its FilterType, and every
 * field reports picks to this fragment's onItemClick. The cancel button clears the form back to a
 * blank state.
 */
package com.solledex.MSA.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solledex.MSA.bean.CustomerDetail;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.util.ContactReader;
import com.solledex.MSA_PCCW.ParentActivity.FilterType;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.util.ArrayList;

/**
 * The fragment is the item-click listener for all five autocomplete fields, so one handler serves
 * whichever field the user picked from.
 */
public class CustomerDetailFragment extends MyFragment implements AdapterView.OnItemClickListener {
	private View mView = null;
	private ImageView ivCustomerPhoto = null;	
	private TextView tvTitle = null;
	private TextView mEmptyView = null;
	private TextView tvCustomerName = null;
	private TextView tvCustomerCompany = null;
	private TextView tvCustomerEmail = null;
	private TextView tvCustomerTel = null;
	private TextView tvCustomerAddress = null;
	private AutoCompleteTextView etCustomerName = null;
	private AutoCompleteTextView etCustomerCompany = null;
	private AutoCompleteTextView etCustomerEmail = null;
	private AutoCompleteTextView etCustomerTel = null;
	private AutoCompleteTextView etCustomerAddress = null;
	private Button btnUpdate = null;
	private Button btnCancel = null;
	/**
	 * Starts empty and is replaced in onCreate by the DataStorage list when contacts may be read;
	 * this one list object is handed to every adapter.
	 */
	private ArrayList<CustomerDetail> mCustomerDetailList = new ArrayList<CustomerDetail>();
	
	public static final String CustomerName = "CustomerName";
	public static final String CustomerCompany = "CustomerCompany";
	public static final String CustomerEmail = "CustomerEmail";
	public static final String CustomerTel = "CustomerTel";
	public static final String CustomerAddress = "CustomerAddress";
	
	/**
	 * Suggestion adapter for one form field; its FilterType decides which CustomerDetail field is
	 * matched, shown and written back into the text box.
	 */
	public class CustomerAdapter extends ArrayAdapter<CustomerDetail> {
        private ArrayList<CustomerDetail> items;
        /**
         * ArrayList.clone is shallow, so this holds the same CustomerDetail objects as the
         * construction-time list, and every filter run scans that full set.
         */
        private ArrayList<CustomerDetail> itemsAll;
        /**
         * Reused across filter runs, and getView reads its rows from here rather than from the
         * adapter's own list.
         */
        private ArrayList<CustomerDetail> suggestions;
        private int viewResourceId;
        private FilterType filterType;
        
        public CustomerAdapter(Context context, int viewResourceId, ArrayList<CustomerDetail> items, FilterType filterType) {
                super(context, viewResourceId, items);
                this.items = items;
                this.itemsAll = (ArrayList<CustomerDetail>) items.clone();
                this.suggestions = new ArrayList<CustomerDetail>();
                this.viewResourceId = viewResourceId;
                this.filterType = filterType;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when given one and inflates the row layout only when
                // there is none.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(viewResourceId, null);
                }
                CustomerDetail cd = suggestions.get(position);
                if (cd != null) {
                    TextView tv1 = (TextView) v.findViewById(R.id.text1);
                    TextView tv2 = (TextView) v.findViewById(R.id.text2);
                    // tv1 shows the searched field and tv2 a second value to tell equal matches
                    // apart: the phone number for Name, the contact's name for every other type.
                    if (filterType == FilterType.Name) {
                        if (tv1 !=null) { tv1.setText(String.valueOf(cd.name)); }
                        if (tv2 !=null) { tv2.setText(String.valueOf(cd.tel)); }
                    } else if (filterType == FilterType.Company) {
                    	if (tv1 !=null) { tv1.setText(String.valueOf(cd.company)); }
                    	if (tv2 !=null) { tv2.setText(String.valueOf(cd.name)); }
                    } else if (filterType == FilterType.Email) {
                    	if (tv1 !=null) { tv1.setText(String.valueOf(cd.email)); }
                    	if (tv2 !=null) { tv2.setText(String.valueOf(cd.name)); }
                    } else if (filterType == FilterType.Tel) {
                    	if (tv1 !=null) { tv1.setText(String.valueOf(cd.tel)); }
                    	if (tv2 !=null) { tv2.setText(String.valueOf(cd.name)); }
                    } else if (filterType == FilterType.Address) {
                    	if (tv1 !=null) { tv1.setText(String.valueOf(cd.address)); }
                    	if (tv2 !=null) { tv2.setText(String.valueOf(cd.name)); }
                    }
                } 
                
                return v;
        }
        
        @Override
        public Filter getFilter() {
        	return filter;
        }
        
        Filter filter = new Filter() {
			@Override
			public String convertResultToString(Object resultValue) {
        		String str = null;
        		if (filterType == FilterType.Name) { str = ((CustomerDetail)resultValue).name; }
        		else if (filterType == FilterType.Company) { str = ((CustomerDetail)resultValue).company; }
        		else if (filterType == FilterType.Email) { str = ((CustomerDetail)resultValue).email; }
        		else if (filterType == FilterType.Tel) { str = ((CustomerDetail)resultValue).tel; }
        		else if (filterType == FilterType.Address) { str = ((CustomerDetail)resultValue).address; }
        		return str; 
        	}
        	@Override
            protected FilterResults performFiltering(CharSequence constraint) {
        		FilterResults results;
        		
                // A null constraint yields empty results with count 0, so publishResults leaves
                // the adapter unchanged.
                if (constraint != null) {
                	// Cleared first because the same list is reused, so matches from the previous
                	// keystroke do not carry over.
                	suggestions.clear();

                	// Case-insensitive prefix match on the field selected by filterType
                	for (CustomerDetail customer : itemsAll) {
                		// For example, the constraint "Jo" matches the names "John" and "joanna"
                		// but not "Major Jo", because only the start of the field is compared.
                		if (filterType == FilterType.Name && customer.name.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                			suggestions.add(customer);
                		} else if (filterType == FilterType.Company && customer.company.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                			suggestions.add(customer);
                		} else if (filterType == FilterType.Email && customer.email.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                			suggestions.add(customer);
                		} else if (filterType == FilterType.Tel && customer.tel.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                			suggestions.add(customer);
                		} else if (filterType == FilterType.Address && customer.address.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                			suggestions.add(customer);
                		}
                	}
                    results = new FilterResults();
                    // The results carry the suggestions list itself, not a copy, so publishResults
                    // iterates the same object that getView reads.
                    results.values = suggestions;
                    results.count = suggestions.size();
                    
                    return results;
                } else {
                    results = new FilterResults();
                }
                return results;
            }
        	@SuppressWarnings("unchecked")
            @Override
        	protected void publishResults(CharSequence constraint, FilterResults results) {
        		ArrayList<CustomerDetail> filteredList = (ArrayList<CustomerDetail>) results.values;
                // The adapter's contents are replaced only when at least one customer matched;
                // with zero matches the previous rows stay in place.
                if(results != null && results.count > 0) {
                	// Clears the rows, adds each match, then notifies the list once so the
                	// dropdown redraws with the new rows.
                	clear();
                    for (CustomerDetail c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
        	}
        };
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // data, mParent and mContext are fields inherited from MyFragment and are set here before
        // any view is created.
        data = getArguments();
        mParent = (TabsFragmentActivity)getActivity();
        mContext = getActivity();
        // The customers are the phone's contacts with a number, kept in DataStorage as contactData.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            DataStorage.getInstance().setContactData(ContactReader.getContactByTel(getActivity(), ""));
            mCustomerDetailList = DataStorage.getInstance().getContactData();
            // Three more lookups per contact, keyed by refId, fill the fields that the Company,
            // Email and Address adapters match on.
            for (CustomerDetail cd : mCustomerDetailList) {
                cd.email = ContactReader.getEmailById(getActivity(), cd.refId);
                cd.company = ContactReader.getCompanyById(getActivity(), cd.refId);
                cd.address = ContactReader.getAddressById(getActivity(), cd.refId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.fragment_customer_detail, container, false);
    	// When DataStorage has no company, the views are never bound, so no adapters, listeners or
    	// title colour are set.
    	if (DataStorage.getInstance().company != null) {
	    	bindLayoutObjects(mView);
	    	init();
    	}
        return mView;
    }
    
    @Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    	// The item comes from the adapter of whichever field was clicked; every adapter holds the
    	// same CustomerDetail objects, so a pick in any field fills the whole form.
    	CustomerDetail cd = (CustomerDetail)adapter.getItemAtPosition(position);
    	// Shows the contact's photo URI when it has one, otherwise the blank customer placeholder.
    	if (cd.photo != null) { ivCustomerPhoto.setImageURI(cd.photo); } else { ivCustomerPhoto.setImageResource(R.drawable.empty_customer); }
    	etCustomerName.setText(cd.name);
    	etCustomerTel.setText(cd.tel);
    	etCustomerEmail.setText(cd.email);
    	etCustomerCompany.setText(cd.company);
    	etCustomerAddress.setText(cd.address);
    }
    
    /**
     * Must run before init, which dereferences these fields.
     */
    private void bindLayoutObjects(View v) {
    	mEmptyView = (TextView)v.findViewById(android.R.id.empty);
    	tvTitle = (TextView)v.findViewById(R.id.tv_title);
    	ivCustomerPhoto = (ImageView)v.findViewById(R.id.iv_customer_photo);
    	tvCustomerName = (TextView)v.findViewById(R.id.label_customer_name);
    	tvCustomerCompany = (TextView)v.findViewById(R.id.label_customer_company);
    	tvCustomerEmail = (TextView)v.findViewById(R.id.label_customer_email);
    	tvCustomerTel = (TextView)v.findViewById(R.id.label_customer_tel);
    	tvCustomerAddress = (TextView)v.findViewById(R.id.label_customer_address);
    	etCustomerName = (AutoCompleteTextView)v.findViewById(R.id.et_customer_name);
    	etCustomerCompany = (AutoCompleteTextView)v.findViewById(R.id.et_customer_company);
    	etCustomerEmail = (AutoCompleteTextView)v.findViewById(R.id.et_customer_email);
    	etCustomerTel = (AutoCompleteTextView)v.findViewById(R.id.et_customer_tel);
    	etCustomerAddress = (AutoCompleteTextView)v.findViewById(R.id.et_customer_address);
    	btnUpdate = (Button)v.findViewById(R.id.btn_customer_update);
    	btnCancel = (Button)v.findViewById(R.id.btn_customer_cancel);
    }
    
    private void init() {
    	// The title takes the caption colour of the company in DataStorage, which onCreateView has
    	// already checked is not null.
    	tvTitle.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
    	
		// A threshold of 1 makes suggestions appear after the first typed character.
		etCustomerName.setAdapter(new CustomerAdapter(mContext, R.layout.auto_complete, mCustomerDetailList, FilterType.Name));
		etCustomerName.setThreshold(1);
		etCustomerName.setOnItemClickListener(this);
		
		etCustomerCompany.setAdapter(new CustomerAdapter(mContext, R.layout.auto_complete, mCustomerDetailList, FilterType.Company));
		etCustomerCompany.setThreshold(1);
		etCustomerCompany.setOnItemClickListener(this);
		
		etCustomerEmail.setAdapter(new CustomerAdapter(mContext, R.layout.auto_complete, mCustomerDetailList, FilterType.Email));
		etCustomerEmail.setThreshold(1);
		etCustomerEmail.setOnItemClickListener(this);
		
		etCustomerTel.setAdapter(new CustomerAdapter(mContext, R.layout.auto_complete, mCustomerDetailList, FilterType.Tel));
		etCustomerTel.setThreshold(1);
		etCustomerTel.setOnItemClickListener(this);
		
		etCustomerAddress.setAdapter(new CustomerAdapter(mContext, R.layout.auto_complete, mCustomerDetailList, FilterType.Address));
		etCustomerAddress.setThreshold(1);
		etCustomerAddress.setOnItemClickListener(this);
		
		// Resets the photo to the placeholder and empties all five fields, returning the form to
		// its blank state.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivCustomerPhoto.setImageResource(R.drawable.empty_customer);
				etCustomerName.setText("");
				etCustomerTel.setText("");
				etCustomerEmail.setText("");
				etCustomerCompany.setText("");
				etCustomerAddress.setText("");
			}
		});
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
    }
}
