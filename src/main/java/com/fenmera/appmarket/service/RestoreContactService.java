/*
 * Restores the user's contacts from a server backup on the IntentService worker thread. download
 * asks the backup-record endpoint for the record, sending the saved login cookie. If the reply
 * code is "success", it fetches the XML file at the returned path and passes the stream to parXml.
 * parXml checks each entry's still-encoded number against getAllContacts' Base64 list of numbers
 * already on the device. It calls addContacts only for numbers not in that list. Each handled
 * outcome is written into msg, which onHandleIntent then broadcasts to ContactReceiver.
 */
package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Xml;

import com.fenmera.appmarket.domain.ContactRestore;
import com.fenmera.appmarket.receiver.ContactReceiver;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.Base64Utils;
import com.fenmera.appmarket.utils.PersistentCookieStore;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RestoreContactService extends IntentService {

	/**
	 * Result text for the current run, written by download or parXml and read only after download
	 * has returned.
	 */
	private String msg;
	private Context mContext;

	public RestoreContactService() {
		super("com.fenmera.appmarket.service.RestoreContactService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mContext = getApplicationContext();
		// download runs its network calls synchronously, so msg already holds this run's outcome
		// when the broadcast is built below.
		download();
		Intent restoreIntent = new Intent(mContext,ContactReceiver.class);
		restoreIntent.setAction("com.fenmera.appmarket.restore");
		// ContactReceiver gets the outcome text under the "msg" extra, and the action string marks
		// the broadcast as a restore result.
		restoreIntent.putExtra("msg", msg);
		sendBroadcast(restoreIntent);
	}
	/**
	 * Returns true whenever the request completes, even if the server reports failure, and false
	 * only when an IOException is thrown; the outcome for the user is carried in msg.
	 */
	private boolean download() {
		// Puts a cookie handler backed by PersistentCookieStore on the shared client so cookies
		// from these responses are kept; the request below also sends the stored cookie string
		// explicitly.
		CookieManager manager = new CookieManager(
				new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ALL);
		APPMarketApplication.client.setCookieHandler(manager);
		Request request = new Request.Builder()
				.url(URLPaths.LURL_BACKUP_FIND)
				.header("Cookie",
						new PersistentCookieStore(getApplicationContext()).cookString).build();
		try {
			Response response = APPMarketApplication.client.newCall(request).execute();
			// On a non-2xx reply the body is closed to release the connection, and msg gets the
			// failure text with the status code appended, for example a 500 reply yields the text
			// followed by 500.
			if (response.isSuccessful()) {
				Gson gson = new Gson();
				ContactRestore json = gson.fromJson(response.body().string(),
						ContactRestore.class);
				// Only the "success" code leads to the second download; any other code, including
				// a null one, produces the failure message.
				if ("success".equals(json.getCode())) {
					String url = json.getMessagePath();
					LogUtils.i(url);
					Request fileRequest = new Request.Builder().url(url).build();
					Response fileResponse = APPMarketApplication.client.newCall(fileRequest).execute();
					// The stream is not read here; parXml consumes it and closes it in its finally
					// block.
					InputStream is = fileResponse.body().byteStream();
					parXml(is);
				} else {
					msg = "还原失败";
				}
			} else {
				response.body().close();
				msg = "还原失败"+response.code();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			msg = "还原失败:"+e.getMessage();
			return false;
		}
	}
	private void parXml(InputStream is) {
		// The device snapshot is taken once before parsing, so contacts inserted during this run
		// are not added to it.
		List<String> list = getAllContacts();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			// name and phone keep the last values read until a later tag overwrites them, so at
			// each closing contact tag they hold the most recent values seen.
			String name = "";
			String phone = "";
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("name".equals(parser.getName())) {
						name = parser.nextText();
					} else if ("phoneNumber".equals(parser.getName())) {
						phone = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// The comparison is done in Base64 form, since backup values and list entries
					// are both encoded, so a number counts as present only when the two encodings
					// are identical; decoding happens only for the insert.
					if ("contact".equals(parser.getName()) && !list.contains(phone)) {
						addContacts(Base64Utils.getFromBase64(name), Base64Utils.getFromBase64(phone));
					}
					break;
				}
				eventType = parser.next();
			}
			// Set only when the parser reaches END_DOCUMENT without throwing; any exception
			// replaces it with the failure text plus the exception message.
			msg = "还原成功";
		} catch (Exception e) {
			e.printStackTrace();
			msg = "还原失败"+e.getMessage();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * An empty raw contact is inserted first because the data rows need its id; the name is then
	 * stored as the given name and the number as a home phone.
	 */
	private void addContacts(String name, String num) {
		ContentValues values = new ContentValues();
		Uri rawContactUri = this.getContentResolver().insert(RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);

		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, name);
		getContentResolver().insert(Data.CONTENT_URI, values);

		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, num);
		values.put(Phone.TYPE, Phone.TYPE_HOME);
		getContentResolver().insert(Data.CONTENT_URI, values);
	}
	/**
	 * Walks every contact, and for those flagged as having a phone, queries their phone rows by
	 * contact id; each cursor is closed after its loop, and repeated numbers are kept as separate
	 * entries.
	 */
	private List<String> getAllContacts() {
		
		ArrayList<String> list = new ArrayList<String>();
		Cursor cur = getContentResolver().query(Contacts.CONTENT_URI, null, null,
				null, null);
		if (cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex(Contacts._ID);
			int displayNameColumn = cur.getColumnIndex(Contacts.DISPLAY_NAME);

			do {
				String contactId = cur.getString(idColumn);
				String disPlayName = cur.getString(displayNameColumn);
				int phoneCount = cur.getInt(cur
						.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
				if (phoneCount > 0) {
					Cursor phones = getContentResolver()
							.query(Phone.CONTENT_URI, null,
									Phone.CONTACT_ID + " = " + contactId, null,
									null);
					if (phones.moveToFirst()) {
						do {
							String phoneNumber = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
							if (null != disPlayName
									&& !"".equals(disPlayName)
									&& null != phoneNumber
									&& !"".equals(phoneNumber)) {
								// Encoded so entries can be compared directly with the
								// still-encoded numbers read from the backup; rows with an empty
								// display name or number are skipped.
								list.add(Base64Utils.getBase64(phoneNumber));
							}
						} while (phones.moveToNext());

					}
					phones.close();
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return list;
	}
}
