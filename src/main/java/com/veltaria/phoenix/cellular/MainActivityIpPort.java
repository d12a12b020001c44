/*
 * Runs a grid-menu screen that turns user input into HTTP GET requests for recharges, balance
 * queries, reports and distributor actions, sends them on worker threads and shows or stores the
 * replies. A tapped tile sets selectedMenuIndex. Input dialogs fill the shared editText fields,
 * getCommandString turns those plus the stored ip, port and credentials into a URL,
 * createConfirmDialog asks for confirmation, and doRequest performs the call. Accepted recharges
 * are stored through the shared GcmMessageDataSource as PENDING and rejected ones as FAIL. A
 * Handler loop every five seconds queries the first pending record and updates it once its status
 * no longer contains PEND. Report dialogs list stored records through TransAdapter, which colours
 * the status and transaction id parts of each reply.
 */
package com.veltaria.phoenix.cellular;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.google.android.gcm.demo.sqlite.GcmMessageDataSource;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MainActivityIpPort extends Activity {
	private GridView gv;
	private Dialog myDialog;
	private EditText editText1,editText2,editText3;
	private Spinner commonSpinner;
	private ImageView imgView;
	/**
	 * Menu labels in grid order. A tap sets selectedMenuIndex to the label's position, and
	 * getCommandString and doRequest branch on that number, so reordering entries changes which
	 * request each tile sends. The click handler also matches on the label text, so renaming an
	 * entry needs the matching equalsIgnoreCase branch changed too.
	 */
	private String[] title={"Mobile","DTH","Postpaid","Balance","Last3 Transaction","Recharge Status","Distributor","Recharge Report","Check Pending","Purchase Report","Change User","Change IP/Port"};
	/**
	 * Paired by index with title, so both arrays hold twelve entries.
	 */
	private Integer[] icon={
			R.drawable.mainrecharge,
			R.drawable.dth,
			R.drawable.postpaid,
			R.drawable.balanceinquiry,
			R.drawable.lasttrans,
			R.drawable.searchmobile,
			R.drawable.ds,
			R.drawable.report,
			R.drawable.maincomplaint,
			R.drawable.payrevert,
			R.drawable.mytrans,
			R.drawable.resetpin,
	};

	/**
	 * Operator names for the Mobile tile. Each position lines up with the short-code and image
	 * arrays below, and the grid position the user picks becomes the pos used to index all three.
	 */
	private final String[] mobileProviderArray={"VODAFONE","AIRTEL","IDEA","BSNL Normal","BSNL Special","DOCOMO","TATAINDICOM","JIO"};
	/**
	 * Codes put in front of the reqcommand value by getCommandString: the code at pos, then the
	 * number, 'A' and the amount.
	 */
	private final String[] mobileProviderArrayShortCode={"RV","RA","RI","TB","RB","TD","RD","RJ"};
	private final Integer[] mobileProviderArrayImages={R.drawable.vodafone,R.drawable.airtel,R.drawable.idea,R.drawable.bsnl,R.drawable.bsnlstv,R.drawable.docomo,R.drawable.tataindicom,R.drawable.jiosim};
	
	/**
	 * Postpaid operators: five names, five codes and five images, aligned by index the same way.
	 */
	private final String[] ppProviderArray={"VODAFONE","AIRTEL","BSNL","DOCOMO","IDEA"};
	private final String[] ppProviderArrayShortCode={"PV","PA","PB","PD","PI"};
	private final Integer[] ppProviderArrayImages={R.drawable.vodafone,R.drawable.airtel,R.drawable.bsnlpp,R.drawable.docomo,R.drawable.idea};

	/**
	 * DTH operator names, codes and images, eight of each, aligned by index; the DTH branch of
	 * getCommandString reads them with the grid position as pos.
	 */
	private final String[] dthProviderArray={"AirtelDth","RelianceBigTv","DishTv","TataSky","VideoconD2h","SunDirect","GEB","GSPC GAS"};
	private final String[] dthProviderArrayShortCode={"RH","DB","DD","DT","DV","DS","DJ","TJ"};
	private final Integer[] dthProviderArrayImages={R.drawable.airteldth,R.drawable.bigdth,R.drawable.dishdth,R.drawable.tataskydth,R.drawable.videocondth,R.drawable.sundth,R.drawable.geb,R.drawable.gspc};
	/**
	 * Position of the last chosen tile, or a fixed code set by a branch (6, 7, 8, 11 or 20); it is
	 * -1 until the first tap. getMyDialog indexes title with it, getCommandString picks the URL
	 * form from it, and doRequest picks how to treat the reply.
	 */
	private int selectedMenuIndex=-1;
	/**
	 * Static, so one opened data source is shared by every instance of this activity. Each user of
	 * it opens it lazily while it is still null.
	 */
	static GcmMessageDataSource gcmMessageDataSource =null;
	/**
	 * List of the open report dialog. It stays null until getReportDialog runs, which is why
	 * status refreshes check it before setting an adapter.
	 */
	private ListView reportListView; 
	/**
	 * Adapter over reportList; replaced when a status reply refreshes the report.
	 */
	private TransAdapter adapterip;
	/**
	 * Adapter over nameList in the contact picker; the search box filters through it.
	 */
	ArrayAdapter<String> adapter;
	private List<String> nameList=new ArrayList<String>();
	/**
	 * Scratch values for the contact picker. cnumber holds the text cut from the tapped row, and
	 * fetchednumber holds its cleaned digits, reset to empty after they are copied into editText1.
	 */
	String fetchednumber="";
	String cnumber="";
	/**
	 * Records the data source reports as pending; refilled on each status poll.
	 */
	public LinkedList<IpPortMessage> pendingList = new LinkedList<IpPortMessage>();
	/**
	 * Backing list for TransAdapter. It is cleared and refilled in place, so an adapter built on
	 * it shows new contents after notifyDataSetChanged.
	 */
	public LinkedList<IpPortMessage> reportList = new LinkedList<IpPortMessage>();

	/**
	 * Builds the main grid, opens the data source if needed, wires every tile and starts the
	 * five-second pending-status loop.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homegrid);

		try {
			// On API levels above 9 the thread policy is relaxed, so disk or network work on the
			// main thread does not raise StrictMode penalties. Any failure here is ignored and
			// setup continues.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e1) {
		};

		
		gv=(GridView)findViewById(R.id.gridView1);
		// Uses the same title and icon arrays that the click handler indexes, so grid positions
		// and title entries line up.
		MenuArrayAdapter maa=new MenuArrayAdapter(MainActivityIpPort.this, title, icon);
		gv.setAdapter(maa);
		maa.notifyDataSetChanged();
		
		// Opened once per process; later activity instances reuse the static source.
		if (gcmMessageDataSource == null) {
			gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
			gcmMessageDataSource.open();
		}
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view,int position,
					long id)
			{
				// Recorded before branching. Positions 0, 1 and 2 select the Mobile, DTH and
				// Postpaid URL forms in getCommandString, and some branches below overwrite the
				// value with their own code.
				selectedMenuIndex=position;
				final String selectedMenu=title[position];
				// Opens a full-screen operator picker. Choosing an operator opens the entry dialog
				// with a number field, a contact button and an amount field.
				if(selectedMenu.equalsIgnoreCase("Mobile"))
				{
					final Dialog dialog2=new Dialog(MainActivityIpPort.this);
					dialog2.getWindow();
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog2.setContentView(R.layout.homegridrecharge);
					dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);					
					TextView texttitleoperator=(TextView)dialog2.findViewById(R.id.texttitleoperator);
					texttitleoperator.setText("Select Mobile Operator");
					dialog2.setCancelable(true);
					GridView gridoperator=(GridView)dialog2.findViewById(R.id.gridoperator);
					MenuArrayAdapterRecharge maarech=new MenuArrayAdapterRecharge(
							MainActivityIpPort.this, mobileProviderArray, mobileProviderArrayImages);
					gridoperator.setAdapter(maarech);
					maarech.notifyDataSetChanged();
					
					// The inner position is the operator index. It is passed to getMyDialog as pos
					// and later indexes the short-code and name arrays.
					gridoperator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view,int position,
								long id)
						{
							String opp=mobileProviderArray[position];
							// The picker is closed before the entry dialog is built.
							dialog2.dismiss();
							// myDialog must be assigned here, because the Submit and Cancel
							// buttons from getMyDialog dismiss the field, not a local dialog.
							myDialog=getMyDialog(position);
							TableRow tableRow2 = (TableRow)myDialog.findViewById(R.id.tableRow1);
							// Shows the chosen operator name in the first row.
							tableRow2.addView(getTextView(opp));
							// getEditText1 also stores the new view in editText1, which
							// getCommandString reads at Submit time and the contact picker writes
							// into.
							editText1=getEditText1();
							editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
							editText1.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 20)}); 
							imgView=getImgView();
							TableRow tableRow1 = (TableRow)myDialog.findViewById(R.id.tableRow2);
							editText1.setHint("Mobile No");
							tableRow1.addView(editText1);
							tableRow1.addView(imgView);		
							// The phonebook icon opens the contact list, and the chosen number
							// lands in editText1.
							imgView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
							fetchFromContact();
							}
							});	
							// Amount field; its text becomes value2 in getCommandString, after the
							// 'A' separator.
							editText2=getEditText2();
							editText2.setInputType(InputType.TYPE_CLASS_NUMBER);
							editText2.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 8)}); 
							TableRow tableRow3 = (TableRow)myDialog.findViewById(R.id.tableRow3);
							editText2.setHint("Amount");
							tableRow3.addView(editText2);								
							myDialog.show();					
						}
					});
					
					// Only the picker is shown here; the entry dialog appears after an operator is
					// tapped.
					dialog2.show();
				}
				else if(selectedMenu.equalsIgnoreCase("DTH"))
				{
					// Same flow as Mobile but with the DTH arrays, so pos indexes
					// dthProviderArrayShortCode at Submit.
					final Dialog dialog2=new Dialog(MainActivityIpPort.this);
					dialog2.getWindow();
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog2.setContentView(R.layout.homegridrecharge);
					dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);					
					TextView texttitleoperator=(TextView)dialog2.findViewById(R.id.texttitleoperator);
					texttitleoperator.setText("Select DTH Operator");
					dialog2.setCancelable(true);
					GridView gridoperator=(GridView)dialog2.findViewById(R.id.gridoperator);
					MenuArrayAdapterRecharge maarech=new MenuArrayAdapterRecharge(
							MainActivityIpPort.this, dthProviderArray, dthProviderArrayImages);
					gridoperator.setAdapter(maarech);
					maarech.notifyDataSetChanged();
					
					gridoperator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view,int position,
								long id)
						{
							String opp=dthProviderArray[position];
							dialog2.dismiss();
							myDialog=getMyDialog(position);
							TableRow tableRow2 = (TableRow)myDialog.findViewById(R.id.tableRow1);
							tableRow2.addView(getTextView(opp));
							editText1=getEditText1();
							editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
							editText1.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 20)}); 
							imgView=getImgView();
							TableRow tableRow1 = (TableRow)myDialog.findViewById(R.id.tableRow2);
							// DTH entries take an account or serial number instead of a mobile
							// number, still numeric and with the same 0 and 20 filter bounds.
							editText1.setHint("Acc/Sr No");
							tableRow1.addView(editText1);
							tableRow1.addView(imgView);	
							imgView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
								fetchFromContact();
								}
								});	
							editText2=getEditText2();
							editText2.setInputType(InputType.TYPE_CLASS_NUMBER);
							editText2.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 8)}); 
							TableRow tableRow3 = (TableRow)myDialog.findViewById(R.id.tableRow3);
							editText2.setHint("Amount");
							tableRow3.addView(editText2);								
							myDialog.show();					
						}
					});
					
					dialog2.show();
				}
				else if(selectedMenu.equalsIgnoreCase("Postpaid"))
				{
					// Postpaid variant of the same flow, indexing the five-entry postpaid arrays.
					final Dialog dialog2=new Dialog(MainActivityIpPort.this);
					dialog2.getWindow();
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog2.setContentView(R.layout.homegridrecharge);
					dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);					
					TextView texttitleoperator=(TextView)dialog2.findViewById(R.id.texttitleoperator);
					texttitleoperator.setText("Select Postpaid Operator");
					dialog2.setCancelable(true);
					GridView gridoperator=(GridView)dialog2.findViewById(R.id.gridoperator);
					MenuArrayAdapterRecharge maarech=new MenuArrayAdapterRecharge(
							MainActivityIpPort.this, ppProviderArray, ppProviderArrayImages);
					gridoperator.setAdapter(maarech);
					maarech.notifyDataSetChanged();
					
					gridoperator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view,int position,
								long id)
						{
							String opp=ppProviderArray[position];
							dialog2.dismiss();
							myDialog=getMyDialog(position);
							TableRow tableRow2 = (TableRow)myDialog.findViewById(R.id.tableRow1);
							tableRow2.addView(getTextView(opp));
							editText1=getEditText1();
							editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
							editText1.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 20)}); 
							imgView=getImgView();
							TableRow tableRow1 = (TableRow)myDialog.findViewById(R.id.tableRow2);
							editText1.setHint("Mobile No");
							tableRow1.addView(editText1);
							tableRow1.addView(imgView);	
							imgView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
								fetchFromContact();
								}
								});	
							editText2=getEditText2();
							editText2.setInputType(InputType.TYPE_CLASS_NUMBER);
							editText2.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 8)}); 
							TableRow tableRow3 = (TableRow)myDialog.findViewById(R.id.tableRow3);
							editText2.setHint("Amount");
							tableRow3.addView(editText2);								
							myDialog.show();					
						}
					});
					
					dialog2.show();
				}
				else if(selectedMenu.equalsIgnoreCase("Balance"))
				{
					// Needs no input. With selectedMenuIndex 3, getCommandString builds the
					// balance request, and pos 0 is not used by that branch.
					createConfirmDialog(getCommandString(0), selectedMenu);
				}

				else if(selectedMenu.equalsIgnoreCase("Recharge Report"))
				{
					// Lists stored recharge records; nothing is sent to the server until a row is
					// tapped.
					getReportDialog("Recharge");
				}
				
				else if(selectedMenu.equalsIgnoreCase("Last3 Transaction"))
				{
					// Position 4 makes getCommandString send its fixed command with no user
					// values.
					createConfirmDialog(getCommandString(0), selectedMenu);
				}
				else if(selectedMenu.equalsIgnoreCase("Recharge Status"))
				{
					// Single-field dialog; with selectedMenuIndex 5 the entered number is appended
					// to the command.
					myDialog=getMyDialog(0);
					TableRow tableRow1 = (TableRow)myDialog.findViewById(R.id.tableRow1);
					editText1=getEditText1();
					editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
					editText1.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 20)}); 
					imgView=getImgView();
					editText1.setHint("Mobile/Sr No");
					tableRow1.addView(editText1);
					tableRow1.addView(imgView);		
					imgView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
					fetchFromContact();
					}
					});	
					myDialog.show();
				}
				else if(selectedMenu.equalsIgnoreCase("Check Pending"))
				{
					// Overridden because the pending query has its own URL form keyed by 11 in
					// getCommandString, not this tile's position (8).
					selectedMenuIndex=11;
					createConfirmDialog(getCommandString(0), selectedMenu);
				}

				else if(selectedMenu.equalsIgnoreCase("Purchase Report"))
				{
					// Overridden to 20 for the purchase query, which doRequest also uses to split
					// the reply into lines; the tile's own position is 9.
					selectedMenuIndex=20;
					createConfirmDialog(getCommandString(0), selectedMenu);
				}

				else if(selectedMenu.equalsIgnoreCase("Distributor"))
				{
					// Local sub-menu; its positions are mapped to codes 6, 7 and 8 below rather
					// than used directly.
					final String[] distributorTitle={"Payment Transfer","Child Balance","Create User","Transfer Report"};
					final Integer[] distributorIcon={
							R.drawable.paytransfer,
							R.drawable.maininquiry,
							R.drawable.usercrt,
							R.drawable.mainreport,
					};
					
					final Dialog dialog2=new Dialog(MainActivityIpPort.this);
					dialog2.getWindow();
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// Reuses the main grid layout for the sub-menu, relabelling it and hiding its
					// image.
					dialog2.setContentView(R.layout.homegrid);
					dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					ImageView imagesrs=(ImageView)dialog2.findViewById(R.id.imagesrs);
					TextView textappname=(TextView)dialog2.findViewById(R.id.textappname);
					GridView gridView1=(GridView)dialog2.findViewById(R.id.gridView1);
					dialog2.setCancelable(true);
					textappname.setText("Distributor");
					imagesrs.setVisibility(View.GONE);
					MenuArrayAdapter distributorAdapter=new MenuArrayAdapter(MainActivityIpPort.this, distributorTitle, distributorIcon);
					gridView1.setAdapter(distributorAdapter);
					distributorAdapter.notifyDataSetChanged();
					
					gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view,int position,
								long id)
						{
							// The sub-menu is closed before any follow-up dialog opens.
							dialog2.dismiss();
							String selectedMenu=distributorTitle[position];
							// Transfer Report only lists stored transfers and leaves
							// selectedMenuIndex at the Distributor position.
							if(selectedMenu.equalsIgnoreCase("Transfer Report"))
							{
								getReportDialog("Transfer");
							}
							if(selectedMenu.equalsIgnoreCase("Payment Transfer"))
							{
								selectedMenuIndex=6;
								// With index 6, getMyDialog first titles the dialog with title[6],
								// and the next line replaces that with the sub-menu label.
								myDialog=getMyDialog(0);
								((TextView) myDialog.findViewById(R.id.textViewtitle)).setText(selectedMenu);
								editText1=getEditText1();
								editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
								// The recipient number field gets the bounds 0 and 10 instead of
								// the 0 and 20 used for recharges.
								editText1.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 10)}); 
								imgView=getImgView();
								TableRow tableRow1 = (TableRow)myDialog.findViewById(R.id.tableRow1);
								editText1.setHint("Mobile No");
								tableRow1.addView(editText1);
								tableRow1.addView(imgView);	
								imgView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
									fetchFromContact();
									}
									});	
								editText2=getEditText2();
								editText2.setInputType(InputType.TYPE_CLASS_NUMBER);
								editText2.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 8)}); 
								TableRow tableRow2 = (TableRow)myDialog.findViewById(R.id.tableRow2);
								editText2.setHint("Amount");
								tableRow2.addView(editText2);	
								// Third field; getCommandString appends it after 'P', and only for
								// index 6.
								editText3=getEditText3();
								editText3.setInputType(InputType.TYPE_CLASS_NUMBER);
								editText3.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 8)}); 
								TableRow tableRow3 = (TableRow)myDialog.findViewById(R.id.tableRow3);
								editText3.setHint("PIN");
								tableRow3.addView(editText3);
								myDialog.show();
							}
							else if(selectedMenu.equalsIgnoreCase("Child Balance"))
							{
								// Index 7 sends the entered account number after the child-balance
								// code.
								selectedMenuIndex=7;
								myDialog=getMyDialog(0);
								((TextView) myDialog.findViewById(R.id.textViewtitle)).setText(selectedMenu);
								TableRow tableRow1 = (TableRow)myDialog.findViewById(R.id.tableRow1);
								editText1=getEditText1();
								editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
								editText1.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 20)}); 
								imgView=getImgView();
								editText1.setHint("Acc No");
								tableRow1.addView(editText1);
								tableRow1.addView(imgView);	
								imgView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
									fetchFromContact();
									}
									});	
								myDialog.show();
							}
							else if(selectedMenu.equalsIgnoreCase("Create User"))
							{
								// Index 8. The user name goes in the first row and the mobile
								// number in the second, yet value1 is still the number and value2
								// the name.
								selectedMenuIndex=8;
								myDialog=getMyDialog(0);
								((TextView) myDialog.findViewById(R.id.textViewtitle)).setText(selectedMenu);
								editText1=getEditText1();
								editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
								editText1.setFilters(new InputFilter[] {new InputFilterMinMaxLength(0, 10)}); 
								imgView=getImgView();
								TableRow tableRow1 = (TableRow)myDialog.findViewById(R.id.tableRow2);
								editText1.setHint("Mobile No");
								tableRow1.addView(editText1);
								tableRow1.addView(imgView);	
								imgView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
									fetchFromContact();
									}
									});	
								editText2=getEditText2();
								// Plain text, so spaces are possible; getCommandString URL-encodes
								// this value before building the command.
								editText2.setInputType(InputType.TYPE_CLASS_TEXT);
								TableRow tableRow2 = (TableRow)myDialog.findViewById(R.id.tableRow1);
								editText2.setHint("User Name");
								tableRow2.addView(editText2);	
								myDialog.show();
							}
						}
					});
					
					dialog2.show();
				}
				
				else if(selectedMenu.equalsIgnoreCase("Change User"))
				{
					final Dialog dialog2=new Dialog(MainActivityIpPort.this);
					dialog2.getWindow();
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog2.setContentView(R.layout.fragmentsetting);
					dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);	
					final EditText edtusrid=(EditText)dialog2.findViewById(R.id.setuserid);
					final EditText edtpassword=(EditText)dialog2.findViewById(R.id.setpassword);
					final EditText edtauthno=(EditText)dialog2.findViewById(R.id.setauthno);
					final Button btnsetup=(Button)dialog2.findViewById(R.id.setsave);
					final Button btncancel=(Button)dialog2.findViewById(R.id.setcancel);
					dialog2.setCancelable(false);
					// Current values prefill the form; the password falls back to a fixed default
					// when none is stored.
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
					final String usrid = sharedPrefs.getString("userid", "");
					String pass=sharedPrefs.getString("password", "RECHARGE");
					final String authno = sharedPrefs.getString("authno", "");

					edtusrid.setText(usrid);
					edtpassword.setText(pass);
					edtauthno.setText(authno);
					btnsetup.setOnClickListener(new OnClickListener() {
		                public void onClick(View v) {
		                	String ui=edtusrid.getText().toString().trim();
		                	String pw=edtpassword.getText().toString().trim();
		                	String an=edtauthno.getText().toString().trim();
		                	// User id and password need at least two characters, and the
		                	// authorised number exactly ten. The first failing check shows a
		                	// message and the dialog stays open.
		                	if(ui.length()<=1)
		                	{
		
		                		getInfoDialog("Invalid User Id.");
		                	}
		                	else if(pw.length()<=1)
		                	{
		                		getInfoDialog("Invalid Password");
		                	}
		                	else if(an.length()!=10)
		                	{
		                		getInfoDialog("Invalid Authorised Number.");
		                	}
		                	else
		                	{
		                		// commit writes synchronously, so the next request built by
		                		// getCommandString already sees the new values.
		                		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
		    					SharedPreferences.Editor editor = sharedPrefs.edit();
		    					editor.putString("userid", ui);
		    					editor.putString("password", pw);
		    					editor.putString("authno", an);
		    					editor.commit();
		    					Toast.makeText(MainActivityIpPort.this, "Details save successfully.", Toast.LENGTH_LONG).show();
		    					dialog2.dismiss();
		                	}
		                }
		            });
					btncancel.setOnClickListener(new OnClickListener() {
		                public void onClick(View v) {
		                	dialog2.dismiss();
			    		}
		                });
					dialog2.show();
				}
				
				else if(selectedMenu.equalsIgnoreCase("Change IP/Port"))
				{
					// Saves the server address and port, then checks the connection with a status
					// request.
					final Dialog dialog2=new Dialog(MainActivityIpPort.this);
					dialog2.getWindow();
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog2.setContentView(R.layout.ipportsetting);
					dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);	
					dialog2.setCancelable(false);
					// The port field is found through the setuserid view id of the ipportsetting
					// layout.
					final EditText edtport=(EditText)dialog2.findViewById(R.id.setuserid);
					final EditText edtip=(EditText)dialog2.findViewById(R.id.setserverno);
					final Button btnsetup=(Button)dialog2.findViewById(R.id.setsave);
					final Button btncancel=(Button)dialog2.findViewById(R.id.setcancel);
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
					final String ip = sharedPrefs.getString("ip", "");
					final String port=sharedPrefs.getString("port", "");
					edtport.setText(port);
					edtip.setText(ip);
					btnsetup.setOnClickListener(new OnClickListener() {
		                public void onClick(View v) {
		                	String ip=edtip.getText().toString().trim();
		                	String port=edtport.getText().toString().trim();
		                	// The address needs more than three characters and the port more than
		                	// one; no format check is made.
		                	if(ip.length()<=3)
		                	{
		
		                		getInfoDialog("Invalid IP.");
		                	}
		                	else if(port.length()<=1)
		                	{
		                		getInfoDialog("Invalid PORT.");
		                	}
		                	else
		                	{
		                		// Values are stored before the connection test, so they stay saved
		                		// even if the test fails.
		                		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
		    					SharedPreferences.Editor editor = sharedPrefs.edit();
		    					editor.putString("ip", ip);
		    					editor.putString("port", port);
		    					editor.commit();
		    					dialog2.dismiss();
		    					final ProgressDialog progressDialog = new ProgressDialog(MainActivityIpPort.this, R.style.MyTheme);
		    			    	progressDialog.setMessage("Please Wait...");
		    			    	progressDialog.show();
		    			    	// Worker thread for the request; the reply is handed back through
		    			    	// the Handler below.
		    			    	Thread th= new Thread() {

		    			            // Created when the Thread object is constructed on the main
		    			            // thread, so it binds to the main Looper and handleMessage may
		    			            // touch dialogs and toasts.
		    			            private Handler grpmessageHandler2 = new Handler() {

		    			                @Override
		    			                public void handleMessage(Message grpmsg2) {
		    			                    // process incoming messages here
		    			                    super.handleMessage(grpmsg2);
		    			                    switch (grpmsg2.what) {
		    			                    	case 2:
		    			                    	{				
		    			                    		

		    			                        	// Reply text is stripped of HTML markup before the
		    			                        	// check.
		    			                        	String res=grpmsg2.getData().getString("text");
		    			                        	String fnlresp=Html.fromHtml(res).toString();
		    			                        	// Success only if the reply contains this exact
		    			                        	// marker. A connection-error text or any other reply
		    			                        	// leads to the error dialog.
		    			                        	if(fnlresp.contains("MARSExin OK"))
		    			                        	{
		    			    							Toast.makeText(MainActivityIpPort.this, "IP/Port save successfully.", Toast.LENGTH_LONG).show();
		    			                        	}
		    			                        	else
		    			                        	{
		    			                        		getInfoDialog("Error to connect your IP/PORT.");
		    			                        	}
		    			                    		progressDialog.dismiss();
		    			    						
		    			                    	}
		    			                    	break;
		    		                        default:break;
		    			                    }
		    			                }
		    			            };
		    			            // Waits 300 ms in three 100 ms sleeps before the request. An
		    			            // interrupt ends the wait early, and the request still goes
		    			            // out.
		    			            public void run() {
		    			                int waited = 0;
		    			                while (waited < 300 ) {
		    			                    try {
		    			                        sleep(100);
		    			                        waited += 100;
		    			                    } catch (InterruptedException e) {
		    			                        e.printStackTrace();
		    			                        break;
		    			                    }
		    			                }
		    			                Message grpresp = Message.obtain();
		    			                grpresp.what = 2;
		    			                // Re-reads the saved values, which were committed just
		    			                // before the thread started.
		    			                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
		    			                String ip = sharedPrefs.getString("ip", "");
		    			                String port=sharedPrefs.getString("port", "");
		    			                String parameter = new String("http://<ip>:<port>/MarsExinConnectionStatus");
		    			                parameter = parameter.replaceAll("<ip>", ip);
		    			                parameter = parameter.replaceAll("<port>", port);	  
		    			                System.out.println("url=="+parameter);
		    			                String res="";
		    			                try{
		    			                	res = CustomHttpClient.executeHttpGet(parameter);
		    			                	System.out.println("res=="+res);
		    			                }
		    			                catch(Exception e)
		    			                {
		    			                	// Any failure, including an unreachable host, is
		    			                	// reported as this text, which the handler treats as a
		    			                	// failed test.
		    			                	res="Server Connection Error.";
		    			                	e.printStackTrace();
		    			                }
		    			                Bundle b = new Bundle();
		    			                b.putString("text", res);
		    			                grpresp.setData(b);
		    			                // Delivered to the main thread, where what 2 selects the
		    			                // reply branch.
		    			                grpmessageHandler2.sendMessage(grpresp);
		    			            }
		    			        };
		    			        th.start();
		                	}
		                }
		            });
					
					btncancel.setOnClickListener(new OnClickListener() {
		                public void onClick(View v) {
		                	dialog2.dismiss();
			    		}
		                });
					dialog2.show();
				}
				
			}
		});
		// Removing before posting leaves at most one queued run on this handler. The first run
		// happens right away, then one every five seconds.
		try
		{
			System.out.println("statusHandler statusRunner remove oncreate=======");
			statusHandler.removeCallbacks(statusRunner);
		}catch(Exception e){};
			try
			{
				System.out.println("statusHandler statusRunner start oncreate========");
				statusHandler.post(statusRunner);
			}
			catch(Exception e){};
		
	}
	
	/**
	 * Shows stored records of one type, Recharge or Transfer, in a full-screen list with a
	 * delete-all button. Tapping a recharge row asks the server for its current status.
	 */
	private void getReportDialog(final String reportType)
	{
		final Dialog dialog2=new Dialog(MainActivityIpPort.this);
		dialog2.getWindow();
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.frgmntreports);
		dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);					
		// Kept in a field so later status replies can re-attach an adapter to this list.
		reportListView = (ListView) dialog2.findViewById(R.id.ListView01);
		dialog2.setCancelable(true);	
		
		final Button btndelete=(Button)dialog2.findViewById(R.id.btndelete);

		
		if (gcmMessageDataSource == null) {
			gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
			gcmMessageDataSource.open();
		}
		
		// Cleared before refilling so records from an earlier report type do not remain; any other
		// type string leaves the list empty.
		reportList.clear();
		
		if(reportType.equalsIgnoreCase("Recharge"))
		{
			List<IpPortMessage> gMessagesList = gcmMessageDataSource.getRecharges();
			reportList.addAll(gMessagesList);
		}
		else if(reportType.equalsIgnoreCase("Transfer"))
		{
			List<IpPortMessage> gMessagesList = gcmMessageDataSource.getTransfers();
			reportList.addAll(gMessagesList);
		}
		// A new adapter each time, wrapping the shared reportList.
		adapterip = new TransAdapter(MainActivityIpPort.this,
				reportList);
		reportListView.setAdapter(adapterip);
		adapterip.notifyDataSetChanged();
		btndelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getInfoDialogDelete(reportType);
			}
		});
				
		// arg2 is the row position in reportList; transfer rows do nothing on tap.
		reportListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				IpPortMessage ipm=reportList.get(arg2);
				// sourceref links the row to its server request; doReqStatusForReport updates the
				// record by it.
				String srcref = ipm.getSourceref().trim();
				if(reportType.equalsIgnoreCase("Recharge"))
				{
					doReqStatusForReport(srcref);
				}

			}
		});
		
		dialog2.show();		
	}

	/**
	 * Asks for confirmation, then deletes, one id at a time, the records the data source returns
	 * as deletable for that type, and reloads the report.
	 */
	private void getInfoDialogDelete(final String reportType)
	{
		final Dialog dialog2 = new Dialog(MainActivityIpPort.this);
		dialog2.getWindow();
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.customdialog);
		dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		TextView text1 = (TextView) dialog2.findViewById(R.id.textViewtitle1);
		text1.setText("Delete?");
		TextView textmsg=(TextView) dialog2.findViewById(R.id.textViewmsg1);
		textmsg.setText("Are you sure want to Delete Records?.");
		textmsg.setMovementMethod(new ScrollingMovementMethod());
		dialog2.setCancelable(false);
		Button buttonOK = (Button) dialog2.findViewById(R.id.BTN_OK1);
		buttonOK.setText("Delete");
		buttonOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismissed first, so the deletion runs after the prompt is gone.
				dialog2.dismiss();
				if(reportType.equalsIgnoreCase("Recharge"))
				{
					try
					{
						List<IpPortMessage> gMessagesList = gcmMessageDataSource.getRechargesToDelete();
						reportList.clear();
						reportList.addAll(gMessagesList);
						// A failure on one id is printed, and the loop moves on to the next
						// record.
						for(int i=0;i<reportList.size();i++)
						{
							IpPortMessage record=reportList.get(i);
							int id=record.getId();
							try
							{
								gcmMessageDataSource.deleteMessage(id);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						// Refills reportList in place, and notifyDataSetChanged makes adapterip,
						// which wraps that list, show the remaining records.
						List<IpPortMessage> gMessagesList2 = gcmMessageDataSource.getRecharges();
						reportList.clear();
						reportList.addAll(gMessagesList2);
						adapterip.notifyDataSetChanged();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						System.out.println("error to delete all records");
					}
				}
				else if(reportType.equalsIgnoreCase("Transfer"))
				{
					try
					{
						// The transfer branch repeats the same delete and reload steps with the
						// transfer queries.
						List<IpPortMessage> gMessagesList = gcmMessageDataSource.getTransfersToDelete();
						reportList.clear();
						reportList.addAll(gMessagesList);
						for(int i=0;i<reportList.size();i++)
						{
							IpPortMessage record=reportList.get(i);
							int id=record.getId();
							try
							{
								gcmMessageDataSource.deleteMessage(id);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						List<IpPortMessage> gMessagesList2 = gcmMessageDataSource.getTransfers();
						reportList.clear();
						reportList.addAll(gMessagesList2);
						adapterip.notifyDataSetChanged();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						System.out.println("error to delete all records");
					}
				}
			}
		});
		Button buttonCancel = (Button) dialog2.findViewById(R.id.BTN_CANCEL1);
		buttonCancel.setText("Cancel");
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
		dialog2.show();
	}
	

	/**
	 * List adapter that shows each stored record as mode, date, number with amount, and a reply
	 * whose status and transaction id parts are coloured when they can be found.
	 */
	public class TransAdapter extends BaseAdapter {
		private Context context;
		private List<IpPortMessage> transactions;
		private LayoutInflater inflater;

		public TransAdapter(Context homeScreenActivity, List<IpPortMessage> translst) {
			context = homeScreenActivity;
			// Keeps the caller's list itself, so changes to reportList show after
			// notifyDataSetChanged.
			transactions = translst;
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public int getCount() {
			return transactions.size();
		}

		/**
		 * Returns the position, not the record; getReportDialog reads reportList directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern (Avoiding findViewById() on resource every time)
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// Rows are inflated with the parent but not attached, as ListView requires.
				convertView = inflater.inflate(R.layout.inboxrow, parent, false);
				// Creates a ViewHolder and store references to the four children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.rowDate = (TextView) convertView.findViewById(R.id.txtrowdate);
				holder.rowMenu = (TextView) convertView.findViewById(R.id.txtrowmenu);
				holder.rowRequest = (TextView) convertView.findViewById(R.id.txtrowrequest);
				holder.rowResponse = (TextView) convertView.findViewById(R.id.txtrowresponse);
				convertView.setTag(holder);
			} else {
				//Get the ViewHolder back for fast access to the TextView.
				holder = (ViewHolder) convertView.getTag();
			}

			IpPortMessage rm=transactions.get(position);

			// rowDate carries the mode and rowMenu the date-time.
			holder.rowDate.setText("Request : "+rm.getMode());
			holder.rowMenu.setText(rm.getDateTime());
			holder.rowRequest.setText(rm.getMobile()+" - "+rm.getAmount());
			// Replies of five characters or fewer are shown as they are; longer ones are searched
			// for status and transid fields.
			String fnlresp=rm.getResponse();
			if(fnlresp.length()>5)
			{
				try
				{
					// Each part runs from its key to the next key. For 'status=SUCCESS transid=123
					// yourref=9', stt is 'status=SUCCESS' and trid is 'transid=123'. A missing key
					// makes indexOf return -1 and substring throw, which falls to the plain-text
					// catch.
					String stt=fnlresp.substring(fnlresp.indexOf("status="), fnlresp.indexOf("transid")).trim();
					String trid=fnlresp.substring(fnlresp.indexOf("transid="), fnlresp.indexOf("yourref")).trim();
					String tridyellow="<font color=#cccc00> "+trid+" </font>";
					String tridblack="<font color=#000000>"+trid+"</font>";
					// A transaction id containing NIL is shown yellow; any other id is shown
					// black.
					if(trid.toUpperCase().contains("NIL"))
					{
						fnlresp=fnlresp.replace(trid, tridyellow);
					}
					else
					{
						fnlresp=fnlresp.replace(trid, tridblack);
					}
					// Status text is red when it contains FAIL, green for CONF or SUCC, and black
					// otherwise; toUpperCase makes the check case-insensitive.
					if(stt.toUpperCase().contains("FAIL"))
					{
						String stred="<font color=#e50000> "+stt+" </font>";
						// replace swaps every occurrence of stt in the reply, not only the first.
						fnlresp=fnlresp.replace(stt, stred);
					}
					else if(stt.toUpperCase().contains("CONF")||stt.toUpperCase().contains("SUCC"))
					{
						String stgreen="<font color=#00b200> "+stt+" </font>";
						fnlresp=fnlresp.replace(stt, stgreen);
					}
					else
					{
						String stblack="<font color=#000000>"+stt+"</font>";
						fnlresp=fnlresp.replace(stt, stblack);
					}
						
					// Html.fromHtml applies the font tags, so other '<' sequences in the reply are
					// also read as markup.
					holder.rowResponse.setText(Html.fromHtml("Response:<br>"+fnlresp));
					
				}
				catch(Exception e)
				{
					// Fallback when the expected fields cannot be cut out.
					holder.rowResponse.setText(fnlresp);
				}
			}
			else
			{
				holder.rowResponse.setText(fnlresp);
			}
			
			return convertView;
		}

		/**
		 * Holds the four row views, so getView skips findViewById on recycled rows.
		 */
		public class ViewHolder {
			public TextView rowDate;
			public TextView rowMenu;
			public TextView rowRequest;
			public TextView rowResponse;
			
		}
	}
	/**
	 * Polls one pending record per call. It reads the pending list, builds a status URL for the
	 * first record's sourceref from the stored settings, and runs GetStatusTask, which updates the
	 * record when the reply is final. Any exception is swallowed, so the polling loop keeps going.
	 */
	protected void checkPendingStatus() {
		try
		{
			// Runs on the main thread from statusRunner, so the database read happens there; only
			// the HTTP call is moved off it.
			if (gcmMessageDataSource == null) {
				gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
				gcmMessageDataSource.open();
			}
			// Refilled from the data source on each poll. With several pending records, only the
			// first is queried each time.
			pendingList.clear();
			List<IpPortMessage> gMessagesList = gcmMessageDataSource.getPending();
			pendingList.addAll(gMessagesList);
			if(pendingList.size()>0)
			{
				IpPortMessage ipm=pendingList.get(0);
				String srcref = ipm.getSourceref().trim();
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
				String ip = sharedPrefs.getString("ip", "");
				String port=sharedPrefs.getString("port", "");
	
				String uid = sharedPrefs.getString("userid", "");
				// Only the password is URL-encoded; the other values go into the URL as stored.
				String pwd=URLEncoder.encode(sharedPrefs.getString("password", ""));
				String authno = sharedPrefs.getString("authno", "");
				
				// GIVESTATUS query, the same form doReqStatus uses; the placeholders are filled in
				// order below.
				String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=GIVESTATUS&sourceref=<rdm>");
				parameter = parameter.replaceAll("<ip>", ip);
				parameter = parameter.replaceAll("<port>", port);
				parameter = parameter.replaceAll("<uid>", uid);
				parameter = parameter.replaceAll("<pwd>", pwd);
				parameter = parameter.replaceAll("<ano>",authno);
				parameter = parameter.replaceAll("<rdm>",srcref);
				GetStatusTask statusTask=new GetStatusTask();
				// The sourceref travels as the second argument, so onPostExecute knows which
				// record to update.
				statusTask.execute(new String[] { parameter,srcref});
			}

		}
		catch(Exception e)
		{
			
		}

	}

	
	
	/**
	 * Created with the activity on the main thread, so statusRunner and checkPendingStatus run
	 * there.
	 */
	private Handler statusHandler = new Handler();
    /**
     * Self-rescheduling poll: each run queues the next one five seconds later, then checks pending
     * records.
     */
    private Runnable statusRunner = new  Runnable() { 
        public void run(){
        	try{
                // Scheduling comes before the check, so an exception inside checkPendingStatus
                // still leaves the next run queued. removeCallbacks in onDestroy or on exit stops
                // the chain.
                statusHandler.postDelayed(statusRunner, 5000);
                System.out.println("statusHandler statusRunner call after 5 sec===========");
    			checkPendingStatus();
                }catch (Exception e) {
                	e.printStackTrace();
                }
        }
    };
	/**
	 * Opens a searchable list of phone contacts. Tapping one copies its number, cut to at most ten
	 * digits, into editText1 and closes the list.
	 */
	public String fetchFromContact(){
		final Dialog contactDialog = new Dialog(MainActivityIpPort.this);
		contactDialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) MainActivityIpPort.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View contactView = inflater.inflate(R.layout.contactsearch, null);
		contactDialog.setContentView(contactView);
		contactDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		contactDialog.show();
		final ListView listView = (ListView)contactView.findViewById(R.id.ListView01);
		nameList.clear();
		// Reads every phone entry; a contact with several numbers gives several rows.
		Cursor localCursor=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while(localCursor.moveToNext())
		{
			String name=localCursor.getString(localCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String number=localCursor.getString(localCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			
			// Each row is the name, a newline, then the number; the click handler relies on that
			// newline to find the number.
			nameList.add(name+"\n"+number);
		}
		localCursor.close();
		// Sorting the combined strings orders rows by name first, then by number.
		if(nameList!=null && nameList.size()!=0)
			Collections.sort(nameList);

		adapter=new ArrayAdapter<String>(MainActivityIpPort.this, R.layout.contactrow,nameList);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				cnumber = ((TextView) view).getText().toString();
				// Keeps everything from the newline on; trimming and removeNonDigits then drop the
				// newline, spaces and symbols.
				cnumber=cnumber.substring(cnumber.indexOf("\n"));
				fetchednumber=cnumber;						
				fetchednumber=fetchednumber.trim();
				fetchednumber = removeNonDigits(fetchednumber);

				contactDialog.dismiss();
				// Longer digit strings keep their last ten digits: '+1 234-567-8901' gives
				// 12345678901, eleven digits, which becomes 2345678901.
				if (fetchednumber.length() > 10) {
					fetchednumber = fetchednumber.substring(fetchednumber.length() - 10);
				}
				// Writes into whichever editText1 was built last, which is the field of the dialog
				// that opened the picker.
				editText1.setText(fetchednumber, BufferType.EDITABLE);						
				fetchednumber="";

			}
		});
		EditText inputSearch=(EditText)contactView.findViewById(R.id.EditText01);
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// The ArrayAdapter filter matches rows against the text as the user types.
				adapter.getFilter().filter(arg0);
			}
		});		
		// Returns cnumber as it stands when the list opens, before any row is tapped. The chosen
		// number reaches the form only through the click listener.
		return cnumber;		
	}
	
	
	   /**
	    * Strips every non-digit, so '(234) 567-8901' becomes '2345678901'.
	    */
	   public String removeNonDigits(final String text){
	          return text.replaceAll("[^\\d]", "");
	   }

	
	/**
	 * Builds the shared Submit and Cancel input dialog with empty table rows that callers fill.
	 * pos is the operator index for the recharge menus and 0 elsewhere.
	 */
	private Dialog getMyDialog(final int pos)
	{
		Dialog dialog = new Dialog(MainActivityIpPort.this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mydialog);
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		TextView text = (TextView) dialog.findViewById(R.id.textViewtitle);
		// The title comes from selectedMenuIndex, so it must already hold a title position from 0
		// to 11 when this is called; the distributor branches overwrite the text afterwards.
		text.setText(title[selectedMenuIndex]);
		dialog.setCancelable(false);
		Button buttonOK = (Button) dialog.findViewById(R.id.BTN_OK);
		buttonOK.setText("Submit");
		// The command is built at tap time, from the field values at that moment, and the confirm
		// dialog uses the current dialog title.
		buttonOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String command=getCommandString(pos);
				createConfirmDialog(command, text.getText().toString());						
				// Dismisses the myDialog field, which callers set to this dialog right after
				// building it.
				myDialog.dismiss();
		}
		});
		Button buttonCancel = (Button) dialog.findViewById(R.id.BTN_CANCEL);
		// Cancel discards the form without building or sending anything.
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		return dialog;	
	}
	/**
	 * Builds the request URL for the current selectedMenuIndex from the shared input fields, the
	 * stored connection settings and credentials, a random sourceref, and the current date and
	 * time. Recharge URLs (0, 1 and 2) get '*' plus operator,number,amount appended for doRequest
	 * to split off. Indexes without a branch return an empty string.
	 */
	private String getCommandString(final int pos)
	{
		String command="",value1="",value2="",value3="";
		// Fields still null give empty values; fields from an earlier dialog keep their old text.
		if(editText1!=null)
		{
			value1=editText1.getText().toString();
		}
		if(editText2!=null)
		{
			value2=editText2.getText().toString();
		}
		if(editText3!=null)
		{
			value3=editText3.getText().toString();
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
		String ip = sharedPrefs.getString("ip", "");
		String port=sharedPrefs.getString("port", "");

		String uid = sharedPrefs.getString("userid", "");
		String pwd=URLEncoder.encode(sharedPrefs.getString("password", ""));
		String authno = sharedPrefs.getString("authno", "");
		
		
		// Random sourceref from 0 to 999999, sent with the request and kept for status checks.
		int rmd = (int) (Math.random() * 1000000);	
		Calendar cc = Calendar.getInstance();
		// Date as dd/MM/yy, URL-encoded below so the slashes become %2F; the HH:mm:ss time goes in
		// unencoded.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
		String formattedDateloc=dateFormat.format(cc.getTime());							
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		String formattedtime=timeFormat.format(cc.getTime());
		// Cleared on every call, so a sourceref stays stored only after the branches that set it
		// (0, 1, 2 and 6).
		Editor editor1 = sharedPrefs.edit();
		editor1.putString("intransom", "");
		editor1.commit();
		// Example: pos 1, number 1234567890 and amount 50 give a reqcommand of the code at index 1
		// followed by 1234567890A50. Then comes '*' and that operator's name, 1234567890 and 50,
		// joined with commas.
		if (selectedMenuIndex == 0) {
			
			String strcommand=mobileProviderArrayShortCode[pos]+value1+ "A" + value2;
			// replaceAll reads each placeholder as a regex and treats '$' or '\' in the
			// replacement as special; the URL-encoded values contain neither.
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);		
			
			// Stored so the reply handler in doRequest can save the record under the same
			// sourceref.
			Editor editor = sharedPrefs.edit();
			editor.putString("intransom", ""+rmd);
			editor.commit();
			
			// The suffix after '*' is not part of the HTTP request; doRequest cuts it off and uses
			// it to fill the stored record.
			String commandreq=mobileProviderArray[pos]+","+value1+","+value2;
			parameter=parameter +"*"+commandreq;
			command = parameter;
		} else if (selectedMenuIndex == 1) {
			

			// DTH form, the same as Mobile but indexing the DTH arrays with pos.
			String strcommand=dthProviderArrayShortCode[pos]+value1+ "A" + value2;
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);		


			Editor editor = sharedPrefs.edit();
			editor.putString("intransom", ""+rmd);
			editor.commit();
			
			String commandreq=dthProviderArray[pos]+","+value1+","+value2;
			parameter=parameter +"*"+commandreq;
			command = parameter;
		} else if (selectedMenuIndex == 2) {
			// Postpaid form, using the postpaid arrays.
			String strcommand=ppProviderArrayShortCode[pos]+value1+ "A" + value2;
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);		

			
			Editor editor = sharedPrefs.edit();
			editor.putString("intransom", ""+rmd);
			editor.commit();
			
			String commandreq=ppProviderArray[pos]+","+value1+","+value2;
			parameter=parameter +"*"+commandreq;
			command = parameter;
		} 
		else if (selectedMenuIndex == 3) {
			// Fixed command with no user values, for the Balance tile.
			String strcommand="CB";
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);		

			command = parameter;
		} 
		else if (selectedMenuIndex == 4) {
			// Fixed command for the Last3 Transaction tile.
			String strcommand="CR";	
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);		
	
			command = parameter;
		} 
		else if (selectedMenuIndex == 20) {
			// Fixed command for the Purchase Report code 20; doRequest later reflows its reply.
			String strcommand="CM";	
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);		
	
			command = parameter;
		} 
		else if (selectedMenuIndex == 5) {
			// Recharge Status: the Last3 Transaction prefix plus the entered number, so 1234567890
			// gives CR1234567890.
			String strcommand="CR"+value1;	
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));	
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);	
			command = parameter;
		} 
		else if (selectedMenuIndex == 6) 
		{
			// Payment Transfer: number, 'A', amount, 'P', PIN, for example ST1234567890A500P1111.
			// Its sourceref is stored so the transfer reply can be saved.
			String strcommand="ST"+value1+ "A" + value2+ "P" + value3;
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);		

			command = parameter;
			Editor editor = sharedPrefs.edit();
			editor.putString("intransom", ""+rmd);
			editor.commit();
			
		} 
		else if (selectedMenuIndex == 7) {
			// Child Balance with the entered account number.
			String strcommand="SB"+value1;
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));	
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);	
			command = parameter;
		} 
		else if (selectedMenuIndex == 8) {
			// The user name is encoded here and again with the whole command, so 'Ann Lee' with
			// 1234567890 goes out as SC+Ann%2BLee%2C1234567890.
			String strcommand="SC "+URLEncoder.encode(value2)+","+value1;
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);
			parameter = parameter.replaceAll("<cmd>",URLEncoder.encode(strcommand));	
			parameter = parameter.replaceAll("<rdm>",""+rmd);	
			parameter = parameter.replaceAll("<dt>",URLEncoder.encode(formattedDateloc));	
			parameter = parameter.replaceAll("<tm>",formattedtime);	
			command = parameter;
		} 
		else if (selectedMenuIndex == 11) {
			// Pending query: no sourceref, date or time, and reqcommand is fixed.
			String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=SENDPENDING");
			parameter = parameter.replaceAll("<ip>", ip);
			parameter = parameter.replaceAll("<port>", port);
			parameter = parameter.replaceAll("<uid>", uid);
			parameter = parameter.replaceAll("<pwd>", pwd);
			parameter = parameter.replaceAll("<ano>",authno);	
			command = parameter;
		} 

		// Empty for an index with no branch, such as -1 or 10.
		return command;
		
	}
	
	
	/**
	 * Asks the user to confirm a prepared request URL and, on OK, hands it to doRequest. Errors
	 * thrown while starting the request show a toast.
	 */
	private void createConfirmDialog(final String url,final String menuTitle)
	{
		final Dialog dialog2 = new Dialog(MainActivityIpPort.this);
		dialog2.getWindow();
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.customdialog);
		TextView text1 = (TextView) dialog2.findViewById(R.id.textViewtitle1);
		text1.setText("Confirm Details");
		TextView textmsg=(TextView) dialog2.findViewById(R.id.textViewmsg1);
		textmsg.setText("Are you sure want to proceed for "+menuTitle+" ?");
		dialog2.setCancelable(false);
		final Button buttonOK = (Button) dialog2.findViewById(R.id.BTN_OK1);
		buttonOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try
				{
					// Hidden at once, so a second tap cannot start the same request twice before
					// the dialog closes.
					buttonOK.setVisibility(View.INVISIBLE);
					doRequest(url);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Toast.makeText(MainActivityIpPort.this, "Error in sending request.", Toast.LENGTH_LONG).show();
				}
				// Closed whether or not the request started.
				dialog2.dismiss();
			}
		});
		Button buttonCancel = (Button) dialog2.findViewById(R.id.BTN_CANCEL1);
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
		dialog2.show();
	}
	/**
	 * Shows a progress dialog, waits briefly on a worker thread, sends the URL and passes the
	 * reply to the main thread. There it is shown and, for recharges and transfers, stored. For
	 * recharge URLs the part after the last '*' is cut off and sent along as reqmob.
	 */
	private void doRequest(final String url) throws Exception
	{
		final ProgressDialog progressDialog = new ProgressDialog(MainActivityIpPort.this, R.style.MyTheme);
    	progressDialog.setMessage("Please Wait...");
    	progressDialog.show();
    	Thread th= new Thread() {

            // Built with the Thread object on the calling main thread, so replies are handled on
            // the main Looper.
            private Handler grpmessageHandler2 = new Handler() {

                @Override
                public void handleMessage(Message grpmsg2) {
                    // process incoming messages here
                    super.handleMessage(grpmsg2);
                    switch (grpmsg2.what) {
                    	case 2:
                    	{
                    		progressDialog.dismiss();
                    		 
                        	String res=grpmsg2.getData().getString("text");
                        	String reqmob=grpmsg2.getData().getString("reqmob");
                        	// Markup is removed before any text matching.
                        	res=Html.fromHtml(res).toString();
                        	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
                			// Sourceref stored by getCommandString for this request; empty when
                			// the last command built did not set one.
                			String sorcref=sharedPrefs.getString("intransom", "");
                			// selectedMenuIndex is read again here, when the reply arrives, so the
                			// branch follows the menu selected at that moment.
                			if(selectedMenuIndex == 0 ||  selectedMenuIndex == 1 || selectedMenuIndex == 2)
                        	{
                        		// A reply containing ACCEPTED is stored as PENDING with an empty
                        		// response, and its status is then queried.
                        		if(res.contains("ACCEPTED"))
                        		{
                        			// Needs more than two characters, so an empty sourceref and
                        			// the values 0 to 99 skip storing; for example 57 is '57',
                        			// length 2.
                        			if(sorcref.length()>2)
                        			{
        								Calendar cc = Calendar.getInstance();
        								DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
        								String formattedDateloc=dateFormat.format(cc.getTime());							
        								DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        								String formattedtime=timeFormat.format(cc.getTime());

        								if (gcmMessageDataSource == null) {
        									gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
        									gcmMessageDataSource.open();
        								}
        								// reqmob is 'operator,number,amount'. The -1 limit keeps
        								// empty trailing fields, so 'X,1234567890,' still gives
        								// three parts.
        								String[] savarr=reqmob.split(",", -1);
        								String op="";
        								String num="";
        								String amt="";
        								for(int i=0;i<savarr.length;i++)
        								{
        									 op=savarr[0];
        									 num=savarr[1];
        									 amt=savarr[2];
        								}

        								// One-letter type: R for Mobile, D for DTH, P for
        								// Postpaid. It is stored inside the mode text as operator
        								// - letter - number.
        								String rech="R";
        						    	if(selectedMenuIndex == 0)
        						    	{
        			        				rech="R";
        						    	}
        								else if(selectedMenuIndex == 1)
        						    	{
        			        				rech="D";
        						    	}
        								else if(selectedMenuIndex == 2)
        						    	{
        			        				rech="P";
        						    	}
        								// Saved with date-time, sourceref, empty response, mode,
        								// amount, type Recharge and status PENDING; the polling
        								// loop later updates it.
        								gcmMessageDataSource.saveMessage(formattedDateloc + " " + formattedtime,
        										sorcref,"",op+" - "+rech+" - "+num, amt,"Recharge","PENDING");	
	                					// Shows the current status right away. This call only
	                					// displays the reply and does not update the record.
	                					doReqStatus(sorcref);
                        			}
                        		}
                        		else
                        		{
                        			if(sorcref.length()>2)
                        			{
        								Calendar cc = Calendar.getInstance();
        								DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
        								String formattedDateloc=dateFormat.format(cc.getTime());							
        								DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        								String formattedtime=timeFormat.format(cc.getTime());

        								if (gcmMessageDataSource == null) {
        									gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
        									gcmMessageDataSource.open();
        								}
        								String[] savarr=reqmob.split(",", -1);
        								String op="";
        								String num="";
        								String amt="";
        								for(int i=0;i<savarr.length;i++)
        								{
        									 op=savarr[0];
        									 num=savarr[1];
        									 amt=savarr[2];
        								}
        								
        								String rech="R";
        						    	if(selectedMenuIndex == 0)
        						    	{
        			        				rech="R";
        						    	}
        								else if(selectedMenuIndex == 1)
        						    	{
        			        				rech="D";
        						    	}
        								else if(selectedMenuIndex == 2)
        						    	{
        			        				rech="P";
        						    	}
        								
        								// A rejected recharge keeps the reply as its response and
        								// FAIL as its status, then the reply is shown.
        								gcmMessageDataSource.saveMessage(formattedDateloc + " " + formattedtime,
        										sorcref,res,op+" - "+rech+" - "+num, amt,"Recharge","FAIL");	
	                					getInfoDialog(res);
                        			}

                        		}

                        		
                        	}
                        	else if(selectedMenuIndex == 6)
                        	{
                        		// Only replies mentioning 'transferred' with a stored sourceref
                        		// are saved; every reply is shown afterwards.
                        		if(res.toLowerCase().contains("transferred")&&sorcref.length()>2)
                        		{
                        			try{
                        			String stt="SUCCESS";
                        			// Amount and number are cut from the lowercased reply, between
                        			// 'transferred' and the first 'to', then between that 'to' and
                        			// 'your'. For 'Amount transferred 500 to 1234567890 your
                        			// balance', amt is 500 and num is 1234567890.
                        			String amt=res.toLowerCase().substring(res.toLowerCase().indexOf("transferred")+11, res.toLowerCase().indexOf("to")).trim();
    								String num=res.substring(res.toLowerCase().indexOf("to")+2, res.toLowerCase().indexOf("your")).trim();
                					Calendar cc = Calendar.getInstance();
    								DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    								String formattedDateloc=dateFormat.format(cc.getTime());							
    								DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    								String formattedtime=timeFormat.format(cc.getTime());

    								
    								if (gcmMessageDataSource == null) {
    									gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
    									gcmMessageDataSource.open();
    								}
    								// Stored as a Transfer with status SUCCESS and the amount
    								// prefixed with Rs.
    								gcmMessageDataSource.saveMessage(formattedDateloc + " " + formattedtime,
    										sorcref,res,num, "Rs."+amt,"Transfer",stt);	
                        			}
                        			catch(Exception e)
                        			{
                        				// a reply in another form is shown below, but not stored
                        				e.printStackTrace();
                        			}
    								
    								
                        		}
                				
                				// Semicolons become separator lines, one block per record in the
                				// reply.
                				res=res.replace(";", "\n-----------------------\n");
    							getInfoDialog(res);					
                        				
                        	}
                			else if(selectedMenuIndex == 20)
                        	{
                				// break the purchase report into lines at every third whitespace
                				StringBuilder report=new StringBuilder(res);
                				// count numbers whitespace from 0. A break goes in at count 2,
                				// then at count6, which moves to 5, 8, 11. So 'a b c d e f g'
                				// becomes 'a b c', 'd e f' and 'g' on three lines.
                				int count=0,count6=2;
								for(int i=0;i<res.length();i++)
								{
									if(Character.isWhitespace(res.charAt(i)))
									{
										if(count==2)
										{
											report.setCharAt(i, '\n');
											count6=count6+3;
										}
										else if(count==count6)
										{
											report.setCharAt(i, '\n');
											count6=count6+3;
										}
										count++;							
									}
								}
								getInfoDialog(report.toString());
                        	}
                        	else
                        	{
                				res=res.replace(";", "\n-----------------------\n");
    							getInfoDialog(res);		
                        	}
                    	}
                    	break;
                        default:break;
                    }
                }
            };
            // Runs off the main thread: waits up to 300 ms, sends the request and always posts
            // exactly one message back.
            public void run() {
                int waited = 0;
                while (waited < 300 ) {
                    try {
                        sleep(100);
                        waited += 100;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                Message grpresp = Message.obtain();
                grpresp.what = 2;
                // Default reply, kept if a recharge URL has no '*' or the request throws.
                String res="Server Connection Error.";
                String reqmob="";
                try{
                	if(selectedMenuIndex == 0 ||  selectedMenuIndex == 1 || selectedMenuIndex == 2)
                	{
                		// the request url carries the recharge details after the last '*'
                		if(url.contains("*"))
                		{
                			// Everything before the last '*' is the HTTP URL; everything after it
                			// is the operator,number,amount suffix.
                			String requestUrl=url.substring(0,url.lastIndexOf("*"));
                			reqmob=url.substring(url.lastIndexOf("*")+1,url.length());
                			res = CustomHttpClient.executeHttpGet(requestUrl);
                		}
                	}
                	else
                	{
                		res = CustomHttpClient.executeHttpGet(url);
                	}

                	System.out.println("res=="+selectedMenuIndex+"=="+res);
                }
                catch(Exception e)
                {
                	res="Server Connection Error.";
                	e.printStackTrace();
                }
                Bundle b = new Bundle();
                b.putString("text", res);
                b.putString("reqmob", reqmob);
                grpresp.setData(b);
                // Both the reply and reqmob travel in the bundle; reqmob is empty for non-recharge
                // requests.
                grpmessageHandler2.sendMessage(grpresp);
            }
        };
        th.start();
	}
	
	

	/**
	 * Queries the status of one sourceref on a worker thread and shows the reply with semicolons
	 * turned into separator lines; nothing is stored.
	 */
	private void doReqStatus(final String sorcref)
	{
		final ProgressDialog progressDialog = new ProgressDialog(MainActivityIpPort.this, R.style.MyTheme);
    	progressDialog.setMessage("Please Wait...");
    	progressDialog.show();
    	Thread th= new Thread() {

            private Handler grpmessageHandler2 = new Handler() {

                @Override
                public void handleMessage(Message grpmsg2) {
                    // process incoming messages here
                    super.handleMessage(grpmsg2);
                    switch (grpmsg2.what) {
                    	case 2:
                    	{
                    		progressDialog.dismiss();
                    		

                        	String res=grpmsg2.getData().getString("text");
                        	String fnlresp=Html.fromHtml(res).toString();
                			
        					fnlresp=fnlresp.replace(";", "\n-----------------------\n");
        					getInfoDialog(fnlresp);
                    	}
                    	break;
                        default:break;
                    }
                }
            };
            public void run() {
                int waited = 0;
                while (waited < 300 ) {
                    try {
                        sleep(100);
                        waited += 100;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                Message grpresp = Message.obtain();
                grpresp.what = 2;
                // Connection settings and credentials are read when the thread runs, so changes
                // saved in the meantime are used.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
                String ip = sharedPrefs.getString("ip", "");
                String port=sharedPrefs.getString("port", "");
                String uid = sharedPrefs.getString("userid", "");
                String pwd=URLEncoder.encode(sharedPrefs.getString("password", ""));
                String authno = sharedPrefs.getString("authno", "");

                String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=GIVESTATUS&sourceref=<rdm>");
                parameter = parameter.replaceAll("<ip>", ip);
                parameter = parameter.replaceAll("<port>", port);
                parameter = parameter.replaceAll("<uid>", uid);
                parameter = parameter.replaceAll("<pwd>", pwd);
                parameter = parameter.replaceAll("<ano>",authno);
                // Fills the same GIVESTATUS form that checkPendingStatus uses.
                parameter = parameter.replaceAll("<rdm>",sorcref);

                String res="";
                try{
                	res = CustomHttpClient.executeHttpGet(parameter);
                	System.out.println("res=="+res);
                }
                catch(Exception e)
                {
                	res="Server Connection Error.";
                	e.printStackTrace();
                }
                Bundle b = new Bundle();
                b.putString("text", res);
                grpresp.setData(b);
                grpmessageHandler2.sendMessage(grpresp);
            }
        };
        th.start();
	}
	

	/**
	 * Like doReqStatus but silent: a final status is written to the stored record, and the open
	 * report list is reloaded.
	 */
	private void doReqStatusForReport(final String sorcref)
	{
		final ProgressDialog progressDialog = new ProgressDialog(MainActivityIpPort.this, R.style.MyTheme);
    	progressDialog.setMessage("Please Wait...");
    	progressDialog.show();
    	Thread th= new Thread() {

            private Handler grpmessageHandler2 = new Handler() {

                @Override
                public void handleMessage(Message grpmsg2) {
                    // process incoming messages here
                    super.handleMessage(grpmsg2);
                    switch (grpmsg2.what) {
                    	case 2:
                    	{
                    		progressDialog.dismiss();
                    		

                        	String res=grpmsg2.getData().getString("text");
                        	String fnlresp=Html.fromHtml(res).toString();
            				// Replies without both keys are ignored.
            				if(fnlresp.contains("status")&&fnlresp.contains("transid"))
            				{
            					// Takes the text after 'status=' up to 'transid', so
            					// 'status=SUCCESS transid=7' gives SUCCESS. Anything containing
            					// PEND leaves the record untouched.
            					String stt=fnlresp.substring(fnlresp.indexOf("status=")+7, fnlresp.indexOf("transid")).trim();
            					if (!stt.toUpperCase().contains("PEND"))
								{
									if (gcmMessageDataSource == null) {
										gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
										gcmMessageDataSource.open();
									}
									// Stores the full reply and the parsed status under this
									// sourceref.
									gcmMessageDataSource.updateMessage(sorcref,fnlresp, stt);

									// Reloads recharges into the shared list and sets a new
									// adapter so the report shows the new status. reportListView
									// is null until a report has been opened.
									List<IpPortMessage> gMessagesList = gcmMessageDataSource.getRecharges();
									reportList.clear();
									reportList.addAll(gMessagesList);
									adapterip = new TransAdapter(MainActivityIpPort.this,reportList);
									if(reportListView!=null)
									{
										reportListView.setAdapter(adapterip);
									}
									adapterip.notifyDataSetChanged();
									
								}
            				}
                    	}
                    	break;
                        default:break;
                    }
                }
            };
            public void run() {
                int waited = 0;
                while (waited < 300 ) {
                    try {
                        sleep(100);
                        waited += 100;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                Message grpresp = Message.obtain();
                grpresp.what = 2;
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivityIpPort.this);
                String ip = sharedPrefs.getString("ip", "");
                String port=sharedPrefs.getString("port", "");
                String uid = sharedPrefs.getString("userid", "");
                String pwd=URLEncoder.encode(sharedPrefs.getString("password", ""));
                String authno = sharedPrefs.getString("authno", "");

                String parameter = new String("http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=GIVESTATUS&sourceref=<rdm>");
                parameter = parameter.replaceAll("<ip>", ip);
                parameter = parameter.replaceAll("<port>", port);
                parameter = parameter.replaceAll("<uid>", uid);
                parameter = parameter.replaceAll("<pwd>", pwd);
                parameter = parameter.replaceAll("<ano>",authno);
                parameter = parameter.replaceAll("<rdm>",sorcref);

                String res="";
                try{
                	res = CustomHttpClient.executeHttpGet(parameter);
                	System.out.println("res=="+res);
                }
                catch(Exception e)
                {
                	res="Server Connection Error.";
                	e.printStackTrace();
                }
                Bundle b = new Bundle();
                b.putString("text", res);
                grpresp.setData(b);
                grpmessageHandler2.sendMessage(grpresp);
            }
        };
        th.start();
	}
	
	/**
	 * Generic message dialog. It is not cancelable, so it closes only through its two buttons, and
	 * both just dismiss it.
	 */
	private void getInfoDialog(String message)
	{
		final Dialog dialog2 = new Dialog(MainActivityIpPort.this);
		dialog2.getWindow();
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.customdialog);
		dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		TextView text1 = (TextView) dialog2.findViewById(R.id.textViewtitle1);
		text1.setText("Info!!!");
		TextView textmsg=(TextView) dialog2.findViewById(R.id.textViewmsg1);
		textmsg.setText(message);
        // Long replies scroll inside the text view.
        textmsg.setMovementMethod(new ScrollingMovementMethod());
		dialog2.setCancelable(false);
		Button buttonOK = (Button) dialog2.findViewById(R.id.BTN_OK1);
		buttonOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
		Button buttonCancel = (Button) dialog2.findViewById(R.id.BTN_CANCEL1);
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
		dialog2.show();
	}

	/**
	 * Stops the status loop, so no further polls run for this activity once it is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try
		{
			System.out.println("statusHandler statusRunner remove ondestroy=========");
			statusHandler.removeCallbacks(statusRunner);
		}catch(Exception e){};
	}
	

	/**
	 * Back opens an exit prompt instead of leaving directly.
	 */
	@Override
	public void onBackPressed() {		
		final Dialog dialog2 = new Dialog(MainActivityIpPort.this);
		dialog2.getWindow();
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.customdialog);
		dialog2.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		TextView text1 = (TextView) dialog2.findViewById(R.id.textViewtitle1);
		text1.setText("Exit!!");
		TextView textmsg=(TextView) dialog2.findViewById(R.id.textViewmsg1);
		textmsg.setText("Are you sure want to Exit?");
		textmsg.setMovementMethod(new ScrollingMovementMethod());
		dialog2.setCancelable(true);
		Button buttonOK = (Button) dialog2.findViewById(R.id.BTN_OK1);
		buttonOK.setText("Exit");
		buttonOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog2.dismiss();
				try
				{
					System.out.println("statusHandler statusRunner remove onback===========");
					// The loop is stopped before finishing, so no poll is queued while the
					// activity closes.
					statusHandler.removeCallbacks(statusRunner);
				}catch(Exception e){};
				// finish ends the activity, and moveTaskToBack sends its task to the background.
				finish();	
				moveTaskToBack(true);
			}
		});
		Button buttonCancel = (Button) dialog2.findViewById(R.id.BTN_CANCEL1);
		buttonCancel.setText("Cancel");
		buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
		dialog2.show();
	}
	/**
	 * Each call creates a new field and stores it in editText1, replacing any earlier one that
	 * getCommandString and the contact picker would use.
	 */
	private EditText getEditText1()
	{
		editText1=new EditText(this);
		editText1.setMaxLines(1);
        editText1.setTextColor(Color.BLACK);
        editText1.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		return editText1;
	}
	/**
	 * Plain label with the same size and colour as the input fields.
	 */
	private TextView getTextView(final String label)
	{
		TextView textView=new TextView(this);
		textView.setText(label);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        textView.setTextColor(Color.BLACK);
		return textView;
	}
	/**
	 * Same as getEditText1, for the second value.
	 */
	private EditText getEditText2()
	{
		editText2=new EditText(this);
		editText2.setMaxLines(1);
        editText2.setTextColor(Color.BLACK);
        editText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		return editText2;
	}
	/**
	 * Same again for the third value, used only by Payment Transfer.
	 */
	private EditText getEditText3()
	{
		editText3=new EditText(this);
		editText3.setMaxLines(1);
        editText3.setTextColor(Color.BLACK);
        editText3.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		return editText3;
	}
	/**
	 * Phonebook icon; callers attach the listener that opens fetchFromContact.
	 */
	private ImageView getImgView()
	{
		
		imgView=new ImageView(this);
		imgView.setImageResource(R.drawable.phbook);
		
		return imgView;
	}
	/**
	 * Builds a provider spinner backed by CustomAdapter with the given names and images, and keeps
	 * it in commonSpinner.
	 */
	private Spinner getSpinner(final String[] values,final Integer[] arrayimages)
	{
		commonSpinner = new Spinner(MainActivityIpPort.this);
		commonSpinner.setPrompt("Select Provider");
		final CustomAdapter adapter= new CustomAdapter(this,R.layout.spinner,values,arrayimages);
		commonSpinner.setAdapter(adapter);
		return commonSpinner;

	}
	/**
	 * Background status query for the polling loop. Its parameters are the URL and the sourceref;
	 * when the status is final it updates the stored record and refreshes the report list.
	 */
	private class GetStatusTask extends AsyncTask<String, Void, String>
	{
		String sourceref="";
		protected String doInBackground(String... urls)
		{
			String response;
			try{
				// Read before the request, so onPostExecute has it even if the request fails.
				sourceref=urls[1];
				response=CustomHttpClient.executeHttpGet(urls[0]);
				System.out.println("balance="+response);
			}
			catch(Exception e)
			{
				// Failures become an empty string, which onPostExecute ignores.
				response="";
				e.printStackTrace();
			}
			return response;
		}
		protected void onPostExecute(String result)
		{
			try
			{
	            // Runs on the main thread; a null or empty result changes nothing.
	            if(result!=null && !result.equals("") )
	            {
	            	if(result.contains("status")&&result.contains("transid"))
    				{
    					// Same parsing as doReqStatusForReport: 'status=FAILED transid=9' gives
    					// FAILED, which does not contain PEND, so the record is updated.
    					String stt=result.substring(result.indexOf("status=")+7, result.indexOf("transid")).trim();
    					if (!stt.toUpperCase().contains("PEND"))
						{
							if (gcmMessageDataSource == null) {
								gcmMessageDataSource = new GcmMessageDataSource(MainActivityIpPort.this);
								gcmMessageDataSource.open();
							}
							gcmMessageDataSource.updateMessage(sourceref,result, stt);

							List<IpPortMessage> gMessagesList = gcmMessageDataSource.getRecharges();
							reportList.clear();
							reportList.addAll(gMessagesList);
							// A new adapter over the refilled reportList; the list view is set
							// only if a report dialog has been opened.
							adapterip = new TransAdapter(MainActivityIpPort.this,reportList);
							if(reportListView!=null)
							{
								reportListView.setAdapter(adapterip);
							}
							adapterip.notifyDataSetChanged();
							
						}
    				}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

		
}
