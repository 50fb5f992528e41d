/*
 * Composes one SMS for up to six recipients and can send it several times in a row. Each recipient
 * slot pairs a TextView label with a strPhone string that holds the number plus one trailing
 * space, or "" when the slot is empty. Numbers arrive either typed into the recipient field or
 * picked from contact autocompletion, and both routes go through addRecipient. sendSMS joins the
 * six strings and splits them on spaces to get the numbers, sends the requested number of rounds,
 * then reset empties the form. onResume fills the suggestion adapter and two static parallel name
 * and number lists, and onItemClick uses those lists to turn a picked name back into a number.
 */
package luffy2712.limitcalltime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MessageActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{
	
	TextView txtRecipient1,txtRecipient2,txtRecipient3,txtRecipient4,txtRecipient5,txtRecipient6;
	/**
	 * The trailing space stored with each number is the separator sendSMS splits on; for example
	 * "123 " + "456 " gives "123 456 ", which split(" ") turns into ["123", "456"] because
	 * trailing empty strings are dropped.
	 */
	String strPhone1 = "", strPhone2 = "", strPhone3 = "", strPhone4 = "", strPhone5 = "", strPhone6 = "";
	EditText edtRecipient,edtTime,edtContentSMS;
	Button btnAddRecipient,btnSendSMS;	
	/**
	 * Parallel lists where index i of nameValueArr names the contact whose number is at index i of
	 * phoneValueArr; being static, they are shared by every instance of this activity.
	 */
	public static ArrayList<String> phoneValueArr = new ArrayList<String>();
	public static ArrayList<String> nameValueArr = new ArrayList<String>();
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.message);
	  
	  txtRecipient1 = (TextView)findViewById(R.id.txtRecipient1);
	  txtRecipient2 = (TextView)findViewById(R.id.txtRecipient2);
	  txtRecipient3 = (TextView)findViewById(R.id.txtRecipient3);
	  txtRecipient4 = (TextView)findViewById(R.id.txtRecipient4);
	  txtRecipient5 = (TextView)findViewById(R.id.txtRecipient5);
	  txtRecipient6 = (TextView)findViewById(R.id.txtRecipient6);
	  edtContentSMS = (EditText)findViewById(R.id.edtContentSMS);
	  edtRecipient = (EditText)findViewById(R.id.edtRecipient);
	  edtTime = (EditText)findViewById(R.id.edtTime);
	  btnAddRecipient = (Button)findViewById(R.id.btnAddRecipient);
	  btnSendSMS = (Button)findViewById(R.id.btnSendSMS);
	  
	  txtRecipient1.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				deleteRecipient("txtRecipient1");
			}
		});
	  
	  txtRecipient2.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				deleteRecipient("txtRecipient2");
			}
		});
	  txtRecipient3.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				deleteRecipient("txtRecipient3");
			}
		});
	  
	  txtRecipient4.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				deleteRecipient("txtRecipient4");
			}
		});
	  txtRecipient5.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				deleteRecipient("txtRecipient5");
			}
		});	  
	  txtRecipient6.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				deleteRecipient("txtRecipient6");
			}
		});
	  
	  // Same view id as edtRecipient, so typed input and chosen suggestions land in one field.
	  autoCompleteRecipient = (AutoCompleteTextView) findViewById(R.id.edtRecipient);
	  // Starts empty and is filled by readContactData; a threshold of 1 shows suggestions after
	  // the first typed character.
	  adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,new ArrayList<String>());
	  autoCompleteRecipient.setThreshold(1);
	  autoCompleteRecipient.setAdapter(adapter);
	  autoCompleteRecipient.setOnItemSelectedListener(this);
	  autoCompleteRecipient.setOnItemClickListener(this);
	  
	  btnAddRecipient.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (edtRecipient.getText().toString().equals("")) {
					Toast.makeText(getBaseContext(), "Please fill phone number", Toast.LENGTH_SHORT).show();
				}else {
					// isNumeric relies on Integer.parseInt, so input containing spaces or dashes,
					// or whose value exceeds int range (for example 9123456789), is refused here.
					if (!isNumeric(edtRecipient.getText().toString())) {
						Toast.makeText(getBaseContext(), "Please fill correct phone number", Toast.LENGTH_SHORT).show();
					}else{
						// A typed number has no contact name, so it serves as both label and
						// phone.
						addRecipient(edtRecipient.getText().toString(), edtRecipient.getText().toString());
					}
				}
			}
		});
	  
	  edtContentSMS.addTextChangedListener(new	TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The send button shows a different drawable depending on whether any message text has
			// been entered.
			if(edtContentSMS.getText().toString().equals("")){
				btnSendSMS.setBackgroundResource(R.drawable.message2);
			}else{
				btnSendSMS.setBackgroundResource(R.drawable.message);
			};		
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
	
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	});
	  btnSendSMS.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				sendSMS();
			}
		});
	}
	

	   @Override
	   protected void onStart() {
	     super.onStart();	    
	   }
	
	
   @Override
   protected void onResume() {
     super.onResume();
     // Contacts are read on every resume, adding their entries to the adapter and the static
     // lists.
     readContactData();
   }

  public void sendSMS(){
	 // Empty slots add nothing, so the joined string is "" only when every slot is empty.
	 String allRecipient = strPhone1+strPhone2+strPhone3+strPhone4+strPhone5+strPhone6;
  	 if (allRecipient.equals("")) {
		Toast.makeText(getBaseContext(), "Please fill at least one recipient", Toast.LENGTH_SHORT).show();
	}else if (edtContentSMS.getText().toString().equals("")) {
		Toast.makeText(getBaseContext(), "Please fill content", Toast.LENGTH_SHORT).show();
	}else{
		int number;
		// A blank repeat field means one round; a value of 0 or less skips the loop entirely while
		// reset still clears the form.
		if (edtTime.getText().toString().equals("")) {
			number = 1;
		}else {
			number = Integer.parseInt(edtTime.getText().toString());
		}
		String contentSMS = edtContentSMS.getText().toString();
		Toast.makeText(getBaseContext(), "Send SMS", Toast.LENGTH_SHORT).show();
		// Each round sends to every recipient, so two recipients with a repeat count of 3 produce
		// six messages; the null intents mean no sent or delivery callbacks are received.
		for (int i = 0; i < number; i++) {
			String[] items = allRecipient.split(" ");
			for (String phoneNumber : items) {
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage(phoneNumber, null, contentSMS, null, null);		
			}
		}
		reset();
	}
  }
  
  /**
   * Clears both the label and the number of every slot, so the next addRecipient starts from slot
   * 1.
   */
  public void reset(){
	  edtContentSMS.setText("");
	  edtRecipient.setText("");
	  edtTime.setText("");
	  txtRecipient1.setText("");strPhone1="";
	  txtRecipient2.setText("");strPhone2 = "";
	  txtRecipient3.setText("");strPhone3 = "";
	  txtRecipient4.setText("");strPhone4 = "";
	  txtRecipient5.setText("");strPhone5 = "";
	  txtRecipient6.setText("");strPhone6 = "";
	 
  }
  
  public static boolean isNumeric(String str){  
	   boolean retorno = false;
	   try{  
	    Integer.parseInt(str);  
	    retorno = true;
	   }catch(NumberFormatException nfe){  
	   
	  }  
	  return retorno;  
	}  

  /**
   * textView is a slot name string, not a view; the YES handler compares it against the six
   * literal names to choose which slot to clear.
   */
  public  void deleteRecipient(final String textView){  
	  	AlertDialog.Builder builder = new AlertDialog.Builder(this);	
	  	builder.setMessage("Are you want to delete?");
	  	builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Label and number are cleared together because addRecipient finds free slots by
				// their labels while sendSMS reads only the numbers.
				if (textView.equals("txtRecipient1")) {
					txtRecipient1.setText("");strPhone1="";
				}else if (textView.equals("txtRecipient2")){
					txtRecipient2.setText("");strPhone2 = "";
				}else if (textView.equals("txtRecipient3")){
					txtRecipient3.setText("");strPhone3 = "";
				}else if (textView.equals("txtRecipient4")){
					txtRecipient4.setText("");strPhone4 = "";
				}else if (textView.equals("txtRecipient5")){
					txtRecipient5.setText("");strPhone5 = "";
				}else if (textView.equals("txtRecipient6")){
					txtRecipient6.setText("");strPhone6 = "";
				}
			}
		});
	  	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	  }  

  public void addRecipient(String name,String phone){
  	edtRecipient.setText("");
  	// Duplicates are detected by exact string match on the stored form, so the same number written
  	// with different formatting is accepted twice.
  	if (strPhone1.equals(phone+" ") || strPhone2.equals(phone+" ") || strPhone3.equals(phone+" ") || strPhone4.equals(phone+" ") || strPhone5.equals(phone+" ") || strPhone6.equals(phone+" ")) {
  		Toast.makeText(getBaseContext(), "Duplicate Phone Number", Toast.LENGTH_LONG).show();
		}else {
			// The first slot with an empty label is taken; the two spaces of padding on each side
			// keep a filled label non-empty even if the name were "".
			if (txtRecipient1.getText().toString().equals("")) {
				txtRecipient1.setText("  "+name+"  ");
				strPhone1 = phone + " ";
			}else if(txtRecipient2.getText().toString().equals("")) {
				txtRecipient2.setText("  "+name+"  ");
				strPhone2 = phone + " ";
			}else if(txtRecipient3.getText().toString().equals("")){
				txtRecipient3.setText("  "+name+"  ");
				strPhone3 = phone + " ";
			}else if(txtRecipient4.getText().toString().equals("")){
				txtRecipient4.setText("  "+name+"  ");
				strPhone4 = phone + " ";;
			}else if(txtRecipient5.getText().toString().equals("")){
				txtRecipient5.setText("  "+name+"  ");
				strPhone5 = phone + " ";;
			}else if(txtRecipient6.getText().toString().equals("")){
				txtRecipient6.setText("  "+name+"  ");
				strPhone6 = phone + " ";;
			}else {
				// Reached only when all six labels are occupied.
				Toast.makeText(getBaseContext(), "Maximum Recipient", Toast.LENGTH_LONG).show();
			}
        }
  }

 // ####################AUTO COMPLETE ####################
  
  private ArrayAdapter<String> adapter;
  AutoCompleteTextView autoCompleteRecipient = null;
  /**
   * Holds the number of the most recently picked suggestion.
   */
  String toNumberValue = "";
  public void readContactData() {  
	  try {
		  ContentResolver cr = getBaseContext().getContentResolver();
		  Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,  null, null, null);
		  if (cur.getCount() > 0) {  
			  Log.i("AutocompleteContacts", "Reading   contacts........");
			  int k = 0;
			  while (cur.moveToNext()) { 
				  String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				  String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				  // HAS_PHONE_NUMBER comes back as a string and is parsed; only contacts with a
				  // value above 0 are queried for phone rows.
				  if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)))> 0) { 
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
					int j   = 0;
					while (pCur.moveToNext()) {
						// Only a contact's first phone row is kept, so each contact contributes
						// one name and one number in matching list positions.
						if (j == 0) {
							String phoneNo = "" + pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							adapter.add(name);
							phoneValueArr.add(phoneNo.toString());
							nameValueArr.add(name.toString());
							j++;
							k++;
							
						}
					}
					pCur.close();
				}
			}		
	   }
	  cur.close();
	} catch (Exception e) {
		Log.i("AutocompleteContacts", "Exception : "+e);
	}
  }

@Override
public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
}

@Override
public void onNothingSelected(AdapterView<?> parent) {
	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	// Hides the soft keyboard for the window of the currently focused view.
	imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
 }

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// indexOf returns the first matching name, so contacts sharing a display name all resolve to
	// the number of the first one read.
	int i=nameValueArr.indexOf(""+parent.getItemAtPosition(position));
	if(i >= 0){
		toNumberValue = phoneValueArr.get(i);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		Log.d("AutocompleteContacts", "Position:"+position+" Name:"+parent.getItemAtPosition(position)+" Number:"+toNumberValue);
		// Unlike the typed path, the label here is the contact name and the phone is the looked-up
		// number.
		addRecipient(parent.getItemAtPosition(position).toString(), toNumberValue);
	}
}
	 
}
