/*
 * Lists locally stored quotations for the loaded company, lets the user filter them by stage and
 * by finished/pending status, and opens or deletes the one chosen. Every change (filter pick,
 * delete, sync) goes through updateListView, which reloads all rows from QuotationData, rebuilds
 * the filtered list and sets a fresh adapter. The filtered list is the one that list positions
 * index into, so the click handlers and the adapter must read it rather than the master list. A
 * background task downloads quotations and their items from the web service and inserts only those
 * not already stored, then refreshes the list on the UI thread.
 */
package com.solledex.MSA.fragment;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.Quotation;
import com.solledex.MSA.bean.TabInfo;
import com.solledex.MSA.data.DataStorage;
import com.solledex.MSA.data.QuotationData;
import com.solledex.MSA.data.QuotationItemsData;
import com.solledex.MSA.util.Const;
import com.solledex.MSA.util.ToolKit;
import com.solledex.MSA.util.WebServiceUtil;
import com.solledex.MSA_PCCW.AppConfig;
import com.solledex.MSA_PCCW.R;
import com.solledex.MSA_PCCW.TabsFragmentActivity;

import java.util.ArrayList;

/**
 * A fragment representing Transaction List Fragment.
 * <p/>
 * 
 */
public class TransactionListFragment extends MyFragment {

	/**
	 * Views are bound only when a company is loaded; otherwise these stay null.
	 */
	private View mView = null;
	private TextView mEmptyView = null;
	private TextView tvTitle = null;
	private TextView tvStage = null;
	private TextView tvStatus = null;
	private ListView quotationListView = null;
	/**
	 * Set by a tap or long press on a row and read by the context menu actions and openQuotation;
	 * cleared after a delete.
	 */
	private Quotation selectedQuotation;

	/**
	 * Every quotation read from the database on the last updateListView call, before filtering.
	 */
	private ArrayList<Quotation> quotationListMaster = null;
	/**
	 * Rows actually shown; list positions, the adapter and the click listeners all index into this
	 * list, not the master one.
	 */
	private ArrayList<Quotation> quotationListFiltered = null;

	private QuotationData qtDatabase;
	private QuotationItemsData qtItemsDatabase;

	/**
	 * -1 means no filter; otherwise a Quotation.STAGE_* value chosen from the stage popup.
	 */
	private int filterStage = -1;
	/**
	 * -1 means no filter; otherwise Quotation.STATUS_UNFINISHED or STATUS_FINISHED from the status
	 * popup.
	 */
	private int filterStatus = -1;

	/**
	 * Filled with the QtNO of each quotation whose items failed to download during a sync;
	 * onPostExecute reports a non-empty list and then empties it.
	 */
	private ArrayList<String> importQuotationError = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = getArguments();
		// The cast requires the host activity to be a TabsFragmentActivity; mParent is later used
		// for tab switching, the fragment manager and the loading dialog.
		mParent = (TabsFragmentActivity) getActivity();
		mContext = getActivity();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_transaction_list, container,
				false);

		// With no company loaded, the views are never bound and init() never runs, and the options
		// menu offers no action that would call updateListView on null fields.
		if (DataStorage.getInstance().company != null) {
			bindLayoutObjects(mView);
			init();
		}
		return mView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, Const.Menu_Transaction_Open, 0,
				this.getResources().getString(R.string.Menu_Transaction_Open));

		menu.add(0, Const.Menu_Transaction_Delete, 0,
				this.getResources().getString(R.string.Menu_Transaction_Delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Without a row chosen first by a long press, both actions are ignored, though the event
		// is still reported as handled.
		if (selectedQuotation != null) {
			if (item.getItemId() == Const.Menu_Transaction_Open) {
				openQuotation();
			} else if (item.getItemId() == Const.Menu_Transaction_Delete) {
				// Deletion happens only after the user confirms; cancelling passes a null
				// listener, so nothing is done.
				ToolKit.showConfirmDialog(mContext,
						R.string.Alert_Friendly, R.string.Alert_Confirm_Delete,
						true, R.string.Menu_OK, R.string.Menu_Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteQuotation();
							}
						}, null);
			}
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// A page that was never set up (no company was loaded) offers no action.
		if (qtDatabase == null)
			return;
		// The sync action is offered only when freeTrialCount is zero; its id 28 is the value
		// onOptionsItemSelected matches.
		if (AppConfig.getInstance().freeTrialCount == 0) {
			menu.add(
					0,
					28,
					0,
					this.getResources().getString(
							R.string.Menu_Transaction_Sync)).setIcon(
					R.drawable.btn_sync);
		}
		menu.add(0, Const.Menu_Delete_Pending_Quotation, 0, R.string.Menu_Delete_Pending_Quotation);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 28) {
			if (ToolKit.isConnect(mContext)) {
				// The String parameter is not read by doInBackground; a one-element array holding
				// null is passed only to satisfy execute.
				new GetQuotationTask().execute(new String[] { null });
			} else {
				ToolKit.showAlertDialog(mContext,
						R.string.Alert_Friendly, R.string.dialog_confirm,
						R.string.Alert_Offline);
			}
		} else if (item.getItemId() == Const.Menu_Delete_Pending_Quotation) {
			/* Get pending to delete quotation */
			qtDatabase.openDatabase();
			// The pending quotations are read before they are deleted, because their QtIds are
			// needed afterwards to remove their item rows.
			ArrayList<Quotation> quotationList = qtDatabase
					.getPendingQuotations();
			qtDatabase.deletePendingQuotation();
			qtDatabase.closeDatabase();

			qtItemsDatabase.openDatabase();
			for (Quotation quotation : quotationList) {
				qtItemsDatabase.deleteByReferenceID(quotation.getQtId());
			}
			qtItemsDatabase.closeDatabase();
			updateListView();
			ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly,
					R.string.Menu_OK, R.string.Alert_Delete_Successful);
		}
		return true;
	}

	private void openQuotation() {
		MyFragment f = null;
		Bundle bundle = new Bundle();
		// Tells the details page which tab opened it.
		bundle.putString("Key_Parent_Tag", "TransactionList");
		
		// The chosen quotation is handed over through the shared DataStorage singleton, not
		// through the bundle.
		DataStorage.getInstance().setQuotation(selectedQuotation);
		FragmentManager fragmentManager = mParent.getFragmentManager();
		f = (MyFragment) fragmentManager.findFragmentByTag(
				"TransactionDetails");
		// An existing details fragment gets the bundle directly; otherwise the bundle is stored as
		// the tab's args, and the TabInfo is removed and put back under info.tag so the map key
		// matches its tag.
		if (f != null) {
			f.setData(bundle);
		} else {
			TabInfo info = mParent.mapTabInfo
					.get("TransactionDetails");
			info.args = bundle;

			mParent.mapTabInfo.remove("TransactionDetails");
			mParent.mapTabInfo.put(info.tag, info);
		}
		mParent.switchTabByTag("TransactionDetails");
	}

	private void deleteQuotation() {
		// A quotation with a QtNO counts as submitted, and submitted records are refused; only
		// ones with an empty QtNO are deleted.
		if (selectedQuotation.getQtNO().length() > 0) {
			ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly,
					R.string.Menu_OK, R.string.Alert_Cannot_Delete_Submited_Record);
		} else {
			// Item rows are removed by the quotation's QtId before the quotation row itself, while
			// selectedQuotation is still set.
			qtItemsDatabase.openDatabase();
			qtItemsDatabase.deleteByReferenceID(selectedQuotation.getQtId());
			qtItemsDatabase.closeDatabase();
			qtDatabase.openDatabase();
			qtDatabase.deleteOneRow(selectedQuotation);
			qtDatabase.closeDatabase();

			selectedQuotation = null;
			updateListView();
			ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly,
					R.string.Menu_OK, R.string.Alert_Delete_Successful);
		}
	}

	/**
	 * Rebuilds quotationListFiltered from the master list; -1 in stage or status means that
	 * criterion matches anything. For example stage -1 and status STATUS_FINISHED keeps only
	 * quotations whose QtNO is non-empty, whatever their stage.
	 */
	private void filterByStage(int stage, int status) {
		quotationListFiltered.clear();
		for (Quotation quotation : quotationListMaster) {

			int quotationStatus;
			// Status is not stored but derived: a non-empty QtNO means finished, an empty one
			// means unfinished.
			if (quotation.getQtNO().length() > 0) {
				quotationStatus = Quotation.STATUS_FINISHED;
			} else {
				quotationStatus = Quotation.STATUS_UNFINISHED;
			}

			if (stage == -1 && status == -1) {
				quotationListFiltered.add(quotation);
			} else if (stage == -1 && quotationStatus == status) {
				quotationListFiltered.add(quotation);
			} else if (quotation.getStage() == stage && status == -1) {
				quotationListFiltered.add(quotation);
			} else if (quotation.getStage() == stage
					&& quotationStatus == status) {
				quotationListFiltered.add(quotation);
			}
		}
	}

	private void updateListView() {
		qtDatabase.openDatabase();
		quotationListMaster = qtDatabase.getAllData();
		qtDatabase.closeDatabase();

		// The clone only gives the filtered list its own object; filterByStage clears it at once
		// and refills it with the matching rows.
		quotationListFiltered = (ArrayList<Quotation>) quotationListMaster
				.clone();
		filterByStage(filterStage, filterStatus);

		// A new adapter is set on every refresh, so getView always reads the current filtered
		// list.
		QuotationListAdapter adapter = new QuotationListAdapter(mContext);
		quotationListView.setAdapter(adapter);
		quotationListView.setOnItemClickListener(new TransactionItemClick());
		quotationListView
				.setOnItemLongClickListener(new TransactionItemLongClick());
		// Registering this fragment as the context menu listener lets a long press open
		// onCreateContextMenu.
		quotationListView.setOnCreateContextMenuListener(this);
	}

	private void bindLayoutObjects(View v) {
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		tvStage = (TextView) v.findViewById(R.id.tv_transaction_stage);
		tvStatus = (TextView) v.findViewById(R.id.tv_transaction_status);
		quotationListView = (ListView) v.findViewById(R.id.lv_transaction_list);
	}

	private void init() {
		// init assumes DataStorage already holds a company; onCreateView checks this before
		// calling it.
		tvTitle.setTextColor(DataStorage.getInstance().company.applicationCaptionColor);
		qtItemsDatabase = new QuotationItemsData(mContext,
				TabsFragmentActivity.appComId);
		// Both data helpers are created for the company id held by TabsFragmentActivity and are
		// opened and closed around each use.
		qtDatabase = new QuotationData(mContext, TabsFragmentActivity.appComId);

		updateListView();

		tvStage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(mContext, v);
				Menu menu = popup.getMenu();
				menu.add(0, Const.Menu_TransactionStageAll, 0, getResources().getString(
						R.string.transaction_stage_all));
				menu.add(0, Const.Menu_TransactionStageQuotation, 0, getResources()
						.getString(R.string.transaction_quotation));
				menu.add(0, Const.Menu_TransactionStageOrder, 0, getResources()
						.getString(R.string.transaction_order));
				menu.add(0, Const.Menu_TransactionStageStatement, 0, getResources()
						.getString(R.string.transaction_statement));
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Each popup item sets one filter value; the other filter is kept, and
						// updateListView re-reads the database and applies both.
						if (item.getItemId() == Const.Menu_TransactionStageAll) {
							filterStage = -1;
						} else if (item.getItemId() == Const.Menu_TransactionStageQuotation) {
							filterStage = Quotation.STAGE_QUOTATION;
						} else if (item.getItemId() == Const.Menu_TransactionStageOrder) {
							filterStage = Quotation.STAGE_ORDER;
						} else if (item.getItemId() == Const.Menu_TransactionStageStatement) {
							filterStage = Quotation.STAGE_STATEMENT;
						}
						updateListView();
						return true;
					}
				});
				popup.show();
			}
		});

		tvStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(mContext, v);
				Menu menu = popup.getMenu();
				menu.add(0, Const.Menu_TransactionStatusAll, 0, getResources().getString(
						R.string.transaction_status_all));
				menu.add(0, Const.Menu_TransactionStatusPending, 0, getResources()
						.getString(R.string.transaction_status_pending));
				menu.add(0, Const.Menu_TransactionStatusDone, 0, getResources()
						.getString(R.string.transaction_status_done));
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == Const.Menu_TransactionStatusAll) {
							filterStatus = -1;
						} else if (item.getItemId() == Const.Menu_TransactionStatusPending) {
							filterStatus = Quotation.STATUS_UNFINISHED;
						} else if (item.getItemId() == Const.Menu_TransactionStatusDone) {
							filterStatus = Quotation.STATUS_FINISHED;
						}
						updateListView();
						return true;
					}
				});
				popup.show();
			}
		});

	}

	/**
	 *********************************************************************************** The
	 * listener interface handler for function ItemClick
	 * 
	 */
	private class TransactionItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			// Position indexes the filtered list, the same list the adapter draws from.
			selectedQuotation = quotationListFiltered.get(position);
			openQuotation();
		}

	}

	/**
	 *********************************************************************************** The
	 * listener interface handler for function ItemLongClick
	 * 
	 */
	private class TransactionItemLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view,
				int position, long arg3) {
			// Returning false leaves the long press unconsumed, so the ListView goes on to show
			// the context menu, which then acts on the quotation stored here.
			selectedQuotation = quotationListFiltered.get(position);
			return false;
		}

	}

	/**
	 *********************************************************************************** The
	 * Class QuotationListAdapter
	 * 
	 */
	private class QuotationListAdapter extends ArrayAdapter<Quotation> {

		/**
		 * Instancate a new QuotationListAdapter object.
		 * 
		 * @param context
		 */
		public QuotationListAdapter(Context context) {
			// Resource id 0 and no backing array: the overrides below serve the count, items and
			// views from quotationListFiltered.
			super(context, 0);
		}

		@Override
		public int getCount() {
			return quotationListFiltered.size();
		}

		@Override
		public Quotation getItem(int position) {
			return quotationListFiltered.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Quotation quotation = quotationListFiltered.get(position);

			LayoutInflater inflater = (LayoutInflater) mParent
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new cell; convertView is not reused.
			View viewCell = inflater.inflate(R.layout.listcell_quotation_list,
					null);

			TextView tvName = (TextView) viewCell.findViewById(R.id.tv_name);
			TextView tvQuotationNo = (TextView) viewCell
					.findViewById(R.id.tv_no);
			TextView tvType = (TextView) viewCell.findViewById(R.id.tv_type);
			TextView tvCompany = (TextView) viewCell
					.findViewById(R.id.tv_company);
			TextView tvPrice = (TextView) viewCell
					.findViewById(R.id.tv_total_price);
			TextView tvDate = (TextView) viewCell.findViewById(R.id.tv_date);
			ImageView ivStatus = (ImageView) viewCell
					.findViewById(R.id.iv_status);

			// Name and company are set only when non-empty, so empty values leave the layout's
			// default text.
			if (quotation.getCustomerName() != null
					&& quotation.getCustomerName().length() > 0) {
				tvName.setText(quotation.getCustomerName());
			}

			// The same rule as filterByStage: a non-empty QtNO shows the done icon and the number,
			// otherwise the pending icon.
			if (quotation.getQtNO() != null && quotation.getQtNO().length() > 0) {
				tvQuotationNo.setText(quotation.getQtNO());
				ivStatus.setImageResource(R.drawable.transaction_done);
			} else {
				ivStatus.setImageResource(R.drawable.transaction_pending);
			}

			tvType.setText(getResources().getString(
					quotation.getStageStringId()));

			if (quotation.getCompany() != null
					&& quotation.getCompany().length() > 0) {
				tvCompany.setText(quotation.getCompany());
			}

			// The total is recomputed for every drawn row from that quotation's items and trade
			// discount, and is stored on the Quotation object itself.
			qtItemsDatabase.openDatabase();
			quotation.setQtTotal(ToolKit.calculateQuotationTotalWithDiscount(
					qtItemsDatabase.getAllDataByQtId(quotation.getQtId()), quotation
							.getTradeDiscount()));
			qtItemsDatabase.closeDatabase();

			if (quotation.getQtTotal() != null) {
				// The price text is the company currency string followed directly by totalMoney,
				// with no separator.
				tvPrice.setText(new StringBuilder().append(
						DataStorage.getInstance().company.currency).append(
						quotation.getQtTotal().totalMoney).toString());
			}
			tvDate.setText(ToolKit.generateDateTimeString(quotation.getMillis()));
			return viewCell;
		}
	}

	/**
	 *********************************************************************************** 
	 * The Class GetQuotationTask is an AsyncTask that downloads the quotations
	 * and their items from the web service and stores the ones not yet saved locally
	 * 
	 */
	private class GetQuotationTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Runs on the UI thread before {@link #doInBackground}.
		 * 
		 * @see #onPostExecute
		 * @see #doInBackground
		 */
		@Override
		protected void onPreExecute() {
			mParent.showLoadingDialog(
					mContext, false,
					getResources().getString(R.string.Alert_DataLoading));
		}

		/**
		 * Override this method to perform a computation on a background thread.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			// The result becomes false only when downloading the quotation list throws. A quotation
			// whose items fail to download is recorded in importQuotationError.
			boolean result = true;

			// The login GUID identifies the user for both the list and the items requests.
			String loginId = AppConfig.getInstance().getGuid();
			ArrayList<Quotation> quotationList;
			try {
				quotationList = WebServiceUtil.getInstance()
						.getQuotationList(loginId);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// A null or empty download leaves the database untouched and still returns true.
			if (quotationList != null && quotationList.size() > 0) {
				qtDatabase.openDatabase();
				for (Quotation quotation : quotationList) {
					// A quotation whose QtNO is already stored locally is skipped, items included,
					// so repeated syncs do not duplicate rows.
					if (qtDatabase.getQuotationByNo(quotation.getQtNO()) == null) {
						// Downloaded quotations get a freshly generated local QtId, which then
						// links their items through referenceId.
						quotation.setQtId(ToolKit.generateUniqueIdentifier());
						qtDatabase.insertOneRow(quotation);

						ArrayList<Item> itemList = null;
						try {
							itemList = WebServiceUtil.getInstance()
									.getQuotationItemsByNo(loginId,
											quotation.getQtNO());
						} catch (Exception e) {
							e.printStackTrace();
							// The quotation row, already inserted, is removed again so that the
							// next sync fetches it with its items. Its QtNO is recorded in
							// importQuotationError.
							qtDatabase.deleteOneRow(quotation);
							importQuotationError.add(quotation.getQtNO());
						}

						// itemList stays null after a failed download, so no items are inserted
						// for a quotation that was removed.
						if (itemList != null && itemList.size() > 0) {
							qtItemsDatabase.openDatabase();
							for (Item item : itemList) {
								item.referenceId=quotation.getQtId();
								qtItemsDatabase.insertOneRow(item);
							}
							qtItemsDatabase.closeDatabase();
						}
					}
				}
				qtDatabase.closeDatabase();
			}
			return result;
		}

		/**
		 * <p>
		 * Runs on the UI thread after {@link #doInBackground}. The specified result is the
		 * value returned by {@link #doInBackground}.
		 * </p>
		 * 
		 * <p>
		 * This method won't be invoked if the task was cancelled.
		 * </p>
		 * 
		 * @param result
		 *            The result of the operation computed by {@link #doInBackground}.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// A successful run refreshes the list even if some quotations failed; the alert
				// below is shown when the whole download failed or any quotation failed.
				if (result) {
					updateListView();
				}
				if (!result || !importQuotationError.isEmpty()) {
					importQuotationError.clear();
					ToolKit.showAlertDialog(mContext, R.string.Alert_Friendly,
							R.string.Menu_OK, R.string.Alert_ServerBusy);
				}
			} finally {
				// Kept in finally so the loading dialog shown in onPreExecute is dismissed even if
				// refreshing or the alert throws.
				mParent.dismissLoadingDialog();
			}
		}
	}
}
