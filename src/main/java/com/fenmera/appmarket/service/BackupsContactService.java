package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Xml;

import com.fenmera.appmarket.domain.BaseDomain;
import com.fenmera.appmarket.receiver.ContactReceiver;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.Base64Utils;
import com.fenmera.appmarket.utils.PersistentCookieStore;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class BackupsContactService extends IntentService {
	private Context mContext;
	private boolean isNull = true;
	private String msg;
	private MediaType MEDIA_TYPE_MULTIPART = MediaType
			.parse("multipart/form-data");// mediaType
	private MediaType MEDIA_TYPE_XML = MediaType.parse("application/xml");

	public BackupsContactService() {
		super(BackupsContactService.class.getName());
	}

	private void getContact() throws Exception {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "contacts");

		Cursor cur = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		Cursor phones = null;

		if (cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
			int displayNameColumn = cur
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			do {
				String contactId = cur.getString(idColumn);
				String disPlayName = cur.getString(displayNameColumn);
				int phoneCount = cur
						.getInt(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (phoneCount > 0) {
					phones = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = " + contactId, null, null);

					if (phones.moveToFirst()) {
						do {
							String phoneNumber = phones
									.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							if (disPlayName != null
									&& !"".equals(disPlayName)
									&& phoneNumber != null
									&& !"".equals(phoneNumber)) {
								isNull = false;
								serializer.startTag("", "contact");
								serializer.startTag("", "name");
								serializer.text(Base64Utils
										.getBase64(disPlayName));
								serializer.endTag("", "name");
								serializer.startTag("", "phoneNumber");
								serializer.text(Base64Utils
										.getBase64(phoneNumber));
								serializer.endTag("", "phoneNumber");
								serializer.endTag("", "contact");
							}
						} while (phones.moveToNext());
					}
					phones.close();
				}
			} while (cur.moveToNext());
		}
		serializer.endTag("", "contacts");
		serializer.endDocument();
		cur.close();
		if (phones != null) {
			phones.close();
		}

		if (isNull) {
			msg = "您的手机没有通讯录,无需备份";
		} else {
			write("contacts.xml", writer.toString());
			upload();
		}

	}

	private void upload() {
		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		String name = sp.getString("name", "");
		SharedPreferences spTencent = getApplicationContext()
				.getSharedPreferences("tencent", Context.MODE_PRIVATE);
		String openID = spTencent.getString("openid", "");
		String fileName = "";
		try {
			if (!TextUtils.isEmpty(name)) {
				fileName = name;
			} else if (!TextUtils.isEmpty(openID)) {
				fileName = openID;
			}

			FileInputStream inputStream = openFileInput("contacts.xml");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] tempByte = new byte[12288];
			while (true) {
				int len = inputStream.read(tempByte);
				if (len == -1) {
					break;
				}
				outputStream.write(tempByte, 0, len);
			}

			RequestBody body = new MultipartBuilder()
					.type(MEDIA_TYPE_MULTIPART)
					.addFormDataPart("type", "0")
					.addFormDataPart("messageFile", fileName + ".xml",
							RequestBody.create(MEDIA_TYPE_XML,
									outputStream.toByteArray())).build();
			Request request = new Request.Builder().url(URLPaths.LURL_BACKUP)
					.header("Cookie", new PersistentCookieStore(getApplicationContext()).cookString)
					.post(body).build();
			Response response = APPMarketApplication.client.newCall(request)
					.execute();
			if (response.isSuccessful()) {
				Gson gson = new Gson();
				BaseDomain json = gson.fromJson(response.body().string(),
						BaseDomain.class);
				String str = json.getCode();
				if ("success".equals(str)) {
					msg = "通讯录备份成功";
				} else {
					msg = "备份错误，请重新备份";
				}
			} else {
				response.body().close();
				msg = "备份错误，请重新备份" + response.code();
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = "备份错误:" + e.getMessage();
		}

		File file = new File(getFilesDir() + "/contacts.xml");
		if (file.exists()) {
			file.delete();
		}
	}

	private boolean write(String filepath, String str) {
		boolean bool = false;
		OutputStream outputStream = null;
		OutputStreamWriter ow = null;

		try {
			outputStream = openFileOutput(filepath, Context.MODE_PRIVATE);
			ow = new OutputStreamWriter(outputStream);
			ow.write(str);
			bool = true;
			ow.close();
			outputStream.close();
		} catch (Exception e) {
			bool = false;
		}
		return bool;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			mContext = getApplicationContext();
			getContact();
			Intent contactIntent = new Intent(mContext, ContactReceiver.class);
			contactIntent.setAction("com.fenmera.appmarket.backup");
			contactIntent.putExtra("msg", msg);
			contactIntent.putExtra("isNull", isNull);
			mContext.sendBroadcast(contactIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
