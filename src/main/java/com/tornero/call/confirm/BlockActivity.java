/*
 * Keeps a list of phone numbers stored through BlockContactDao, plus a two-way mode choice saved
 * in PrefsStore. onCreate applies the saved theme, builds the views and calls refreshList.
 * refreshList reads the stored numbers, looks up each display name in the contacts provider, sorts
 * the resulting ContactItem objects by name and hands them to a ContactAdapter. Numbers are added
 * through the system contact picker and onActivityResult, and removed by tapping a row and
 * confirming a dialog; both paths end in refreshList, so the list is rebuilt from storage after
 * each change. The mode radio buttons write the "exclude" and "include" flags as a pair.
 */
package com.tornero.call.confirm;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.tornero.permission.PermissionActivity;
import com.tornero.util.AppUtils;
import com.tornero.util.BlockContactDao;
import com.tornero.util.PrefsStore;

import java.util.ArrayList;
import java.util.Collections;

public class BlockActivity extends PermissionActivity {
	Context context;
	BlockContactDao exceptionList;
	InterstitialAd interstitialAd;
	/**
	 * Request code passed to startActivityForResult so onActivityResult can recognise the picker's
	 * reply.
	 */
	final int REQUEST_PICK_CONTACT = 728;
	RadioGroup modeGroup;
	PrefsStore prefs;
	ArrayList<ContactItem> contactList;
	/**
	 * Rows shown in the list; populateList refills it in place and each new ContactAdapter
	 * receives this same list.
	 */
	ArrayList<ContactItem> items;
	ListView listView;

	/**
	 * Returns the display name of the first contact whose number matches through the PhoneLookup
	 * filter URI, or an empty string when the number is empty or nothing matches.
	 */
	private String queryContactName(String number) {
		String name = "";
		if (!TextUtils.isEmpty(number)) {
			Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

			Cursor cur = getContentResolver().query(personUri, null, null, null, null);
			int nameFieldColumnIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			if (cur != null) {
				if (cur.getCount() >= 1) {
					cur.moveToNext();
					name = cur.getString(nameFieldColumnIndex);
				}
			}

			if (cur != null) {
				cur.close();
			}
		}
		return name;
	}

	private void refreshList() {
		// Without READ_CONTACTS on API 23+ the name lookups in populateList cannot run, so the
		// list is left as it is and permissions are requested instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
			requestContactsPermission();
		} else {
			if (exceptionList == null) {
				exceptionList = new BlockContactDao(this);
			}
			populateList(exceptionList.getAllNumbers());
			// Sorts with ContactItem.compareTo, which compares names only; a number with no
			// matching contact has the empty name "" and so sorts ahead of every named entry.
			Collections.sort(items);
			// A new adapter on each refresh makes the ListView redraw from the updated items.
			listView.setAdapter(new ContactAdapter(this, items));
		}
	}

	/**
	 * On YES the number is deleted through the DAO and the list is rebuilt; NO only closes the
	 * dialog.
	 */
	private void showDeleteDialog(final String number, String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete " + name);
		builder.setIcon(R.drawable.trash);
		// The number is wrapped in bold tags and rendered through Html.fromHtml.
		builder.setMessage(Html.fromHtml("Delete this number <b>" + number + "</b> from exception list?"));
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				exceptionList.deleteContact(number);
				refreshList();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Replaces the contents of items with one ContactItem per stored number, each with its own
	 * contact lookup; the order follows the DAO until refreshList sorts it.
	 */
	private void populateList(ArrayList<String> numbers) {
		items.clear();
		for (int i = 0; i < numbers.size(); i++) {
			String num = numbers.get(i);
			items.add(new ContactItem(num, queryContactName(num)));
		}
	}

	/**
	 * Requests the whole ALL_PERMISSIONS set through the PermissionActivity helper; both callbacks
	 * are empty, so nothing re-runs after the user answers.
	 */
	private void requestContactsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			checkPermissions(ALL_PERMISSIONS, new PermissionCallback() {


				@Override
				public void onDenied() {

				}

				@Override
				public void onGranted() {

				}
			});
	}

	private void showMessage(String msg) {
		AppUtils.showToast(this, msg);
	}

	private void pickContact() {
		// Checks the full ALL_PERMISSIONS set, where refreshList checks only READ_CONTACTS.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !areAllPermissionsGranted(this, ALL_PERMISSIONS)) {
			requestContactsPermission();
		} else {
			// The picker is limited to phone-number rows, so the returned URI points at a single
			// phone data row.
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_PICK_CONTACT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results for other request codes are ignored.
		if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK) {
			Uri result = data.getData();
			Cursor cur = getContentResolver().query(result, null, null, null, null);
			cur.moveToFirst();

			// Phone data rows carry the same display_name column that PhoneLookup.DISPLAY_NAME
			// names, so the contact name is read from the picked row.
			int nameFieldColumnIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			int phoneFieldColumnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			String phoneNumber = cur.getString(phoneFieldColumnIndex);
			// An existing number is refused with a toast, so this path stores each number at most
			// once.
			if (!exceptionList.containsNumber(phoneNumber)) {
				exceptionList.insertContact(cur.getString(phoneFieldColumnIndex), cur.getString(nameFieldColumnIndex));
				refreshList();
			} else {
				showMessage(getResources().getString(R.string.number_exist));
			}
			cur.close();
		}
	}

	@Override
	public void onBackPressed() {
		// An interstitial ad that has finished loading is shown as the screen closes.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
			finish();
		}
		super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new PrefsStore(this);
		// The theme must be set before setContentView so the inflated layout uses the chosen
		// style.
		if (prefs.getBooleanOrFalse("isdarktheme")) {
			setTheme(R.style.AppBaseDark);
		} else {

			setTheme(R.style.AppBaseLight);
		}
		setContentView(R.layout.block_contacts);
		context = this;
		prefs = new PrefsStore(this);
		contactList = new ArrayList<ContactItem>();
		listView = findViewById(R.id.list);


		modeGroup = findViewById(R.id.radio);


		exceptionList = new BlockContactDao(this);

		items = new ArrayList<ContactItem>();
		refreshList();

			// "exclude" defaults to true, so with nothing saved dont_ask is preselected; ask_only
			// is checked only when exclude is false and include is true.
			if (prefs.getBoolean("exclude", true)) {
				modeGroup.check(R.id.dont_ask);
			} else {
				if (prefs.getBooleanOrFalse("include")) {
					modeGroup.check(R.id.ask_only);
				}
			}


		// The listener is attached after the initial check above, so restoring the saved choice
		// does not write the preferences back.
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.dont_ask) {
					prefs.putBoolean("exclude", true);
					prefs.putBoolean("include", false);
				} else {
					if (checkedId == R.id.ask_only) {
						prefs.putBoolean("exclude", false);
						prefs.putBoolean("include", true);
					}
				}
			}
		});


		findViewById(R.id.addContact).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickContact();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read through the adapter, so the position maps into the sorted list.
				ContactItem item = (ContactItem) parent.getAdapter().getItem(position);
				showDeleteDialog(item.getNumber(), item.getName());
			}
		});

	}


	/**
	 * Number and display name of one entry; ordering uses the name only.
	 */
	class ContactItem implements Comparable<Object> {

		private String number;

		private String name;

		public ContactItem(String number, String name) {
			setNumber(number);
			setName(name);
		}

		public int compareByName(ContactItem obj) {
			return getName().compareTo(obj.getName());
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		@Override
		public int compareTo(Object another) {
			// Casts its argument, so comparing against anything other than a ContactItem throws
			// ClassCastException.
			return compareByName((ContactItem) another);
		}
	}


	/**
	 * Binds items to list_item rows and reuses row views through a ViewHolder kept in each view's
	 * tag.
	 */
	private class ContactAdapter extends BaseAdapter {

		private ArrayList<BlockActivity.ContactItem> items;

		Context context;

		public ContactAdapter(Context context, ArrayList<BlockActivity.ContactItem> items) {
			this.context = context;
			this.items = items;

		}


		public BlockActivity.ContactItem getItemAt(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return getItemAt(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0; rows are located by position instead, as the click handler
			// does.
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			final ViewHolder holder;
			// Only new views are inflated and have their two TextViews looked up; recycled views
			// reuse the tagged holder.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.list_item, null);
				holder.nameView = view.findViewById(R.id.name);
				holder.numberView = view.findViewById(R.id.number);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			BlockActivity.ContactItem item = getItemAt(pos);
			// Contacts without a name show their number in the name row
			if (!TextUtils.isEmpty(item.getName())) {
				holder.nameView.setText(item.getName());
				holder.numberView.setText(item.getNumber());
			} else {
				holder.nameView.setText(item.getNumber());
				holder.numberView.setText("");
			}

			return view;
		}

		private class ViewHolder {
			TextView nameView;
			TextView numberView;

		}
	}
}
