/*
 * Restores the phone's contacts from a backup kept on the server. The work runs on one background
 * thread, and progress is shown through a single notification. The task asks the backup endpoint,
 * sending the stored cookies, for a JSON reply whose message path names an XML file, then
 * downloads and pull-parses that file. Each contact whose number is not already on the device
 * becomes a new raw contact with a name row and a home phone row.
 */
package com.fenmera.appmarket.domain;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Xml;

import com.fenmera.appmarket.R;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

public class RestoreContact {

	/**
	 * Shared by both notify methods, so the final status replaces the running notice instead of
	 * adding a second one.
	 */
	private int notifyID = 1000;// 通知的ID
	private final String notifyTitle = "通讯录还原";
	private Context context;
	private ExecutorService service = Executors.newSingleThreadExecutor();
	private NotificationManager contactNotify;
	private NotificationCompat.Builder contactBuilder;

	public RestoreContact(Context context, NotificationManager contactNotify,
			NotificationCompat.Builder contactBuilder) {
		this.context = context;
		this.contactNotify = contactNotify;
		this.contactBuilder = contactBuilder;
	}

	public void start() {
		service.submit(new DownloadTask());
		// Shutdown lets the queued task finish but rejects later submissions, so start() works
		// once per instance; a second call throws RejectedExecutionException.
		service.shutdown();
	}

	class DownloadTask implements Runnable {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			String message = "正在还原...";
			showNotifyStart(message);
			// 为请求指定cookie信息
			CookieManager cookieManager = new CookieManager(
					new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
			// 在OKTTPClient里，实现了Cookie管理，所以对OKTTPClient设置静态的验证信息
			APPMarketApplication.client.setCookieHandler(cookieManager);
			// 对于单次Http请求进行配置
			Request request = new Request.Builder()
					.url(URLPaths.LURL_BACKUP_FIND)
					.header("Cookie",
							new PersistentCookieStore(context).cookString)
					.build();
			// The cookie handler set above goes onto the application-wide client, so it stays in
			// force for every later call through that client.
			try {
				Response response = APPMarketApplication.client.newCall(request)
						.execute();
				// Base failure text. A non-2xx reply appends the HTTP status, so a 404 gives the
				// text ending in 404; a parsed reply whose code is not success shows it unchanged.
				String error = "还原失败~";
				if (response.isSuccessful()) {
					Gson gson = new Gson();
					ContactRestore contactRestore = gson.fromJson(response
							.body().string(), ContactRestore.class);
					// Only the literal code success goes on; the message path is fetched as a full
					// URL with no explicit Cookie header.
					if ("success".equals(contactRestore.getCode())) {
						String url = contactRestore.getMessagePath();
						LogUtils.i(url);
						Request xmlReq = new Request.Builder().url(url).build();
						Response resXml = APPMarketApplication.client
								.newCall(xmlReq).execute();
						// 开始读取文件
						InputStream is = resXml.body().byteStream();
						// From here parXml owns the stream: it closes it and posts the final
						// notification.
						parXml(is);
					} else {
						showNotifyEnd(error);
					}
				} else {
					// 还原失败
					response.body().close();
					error += response.code();
					showNotifyEnd(error);
				}
			} catch (IOException e) {
				// 还原失败
				e.printStackTrace();
				showNotifyEnd("访问网络失败~" + e.getMessage());
			}
		}

		/**
		 * pull解析接口
		 * 
		 * @param is
		 */
		private void parXml(InputStream is) {
			// 获取手机中已有的所有联系人号码
			List<String> contactNumbers = getAllContacts();
			// Existing numbers are read once, before parsing. Numbers inserted during this restore
			// are not added to the list, so a number repeated in the file is inserted each time.
			try {
				int event;
				// The file is expected to hold contact elements with name and phoneNumber children
				// in Base64. These hold the latest values seen and are not reset between contacts.
				String name = "";
				String number = "";
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("name".equals(parser.getName())) {
							name = parser.nextText();
						} else if ("phoneNumber".equals(parser.getName())) {
							number = parser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						// A contact is handled at its closing tag, after both fields are read. The
						// check compares the still-encoded number with getAllContacts' Base64
						// list, so both sides are in the same form; decoding happens only for the
						// insert.
						if ("contact".equals(parser.getName())) {
							// 判断该联系人号码是否已经存在
							if (!contactNumbers.contains(number)) {
								// 不存在则添加相关数据
								addContacts(Base64Utils.getFromBase64(name),Base64Utils.getFromBase64(number));
							}
						}
						break;
					}
					event = parser.next();
				}
				// 成功提示
				showNotifyEnd("还原成功");
			} catch (Exception e) {
				// 失败提示
				e.printStackTrace();
				// Any parser or provider error ends the loop; contacts already inserted stay.
				showNotifyEnd("还原失败" + e.getMessage());
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 添加联系人操作
		 * 
		 * @param displayName
		 * @param phoneNumber
		 */
		private void addContacts(String displayName, String phoneNumber) {
			Uri uri;
			long rawContactId;
			// One ContentValues is reused. The empty insert creates the raw contact, and the ID
			// parsed from its URI links the name and phone rows, so that insert must come first.
			ContentValues values = new ContentValues();

			uri = context.getContentResolver().insert(
					ContactsContract.RawContacts.CONTENT_URI, values);
			rawContactId = ContentUris.parseId(uri);

			// 添加姓名
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, displayName);
			context.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);

			// 添加电话号码
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
					phoneNumber);
			// 家庭电话
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
			context.getContentResolver().insert(
					ContactsContract.Data.CONTENT_URI, values);
		}

		/**
		 * 获取当前手机所有联系人号码
		 * 
		 * @return
		 */
		private List<String> getAllContacts() {
			// Numbers are Base64-encoded so they match the encoded numbers in the backup file.
			List<String> phoneNumbers = new ArrayList<String>();
			Cursor cur = null;
			Cursor phones = null;
			cur = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					null);

			if (cur.moveToFirst()) {
				int idColumn = cur
						.getColumnIndex(ContactsContract.Contacts._ID);
				int displayNameColumn = cur
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

				do {
					// Get the field values
					String contactId = cur.getString(idColumn);
					String disPlayName = cur.getString(displayNameColumn);

					int phoneCount = cur
							.getInt(cur
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					if (phoneCount > 0) {
						phones = context
								.getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = " + contactId, null, null);

						if (phones.moveToFirst()) {
							do {
								String phoneNumber = phones
										.getString(phones
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// Numbers of contacts with an empty or null display name are
								// skipped, so a restore does not count them as existing.
								if (disPlayName != null
										&& !"".equals(disPlayName)
										&& phoneNumber != null
										&& !"".equals(phoneNumber)) {
									phoneNumbers
											.add(Base64Utils.getBase64(phoneNumber));
								}
							} while (phones.moveToNext());
						}
						phones.close();
					}
				} while (cur.moveToNext());
			}
			cur.close();
			if (phones != null) {
				phones.close();
			}
			return phoneNumbers;
		}
	}

	/**
	 * Indeterminate mode ignores max and progress and shows an animated bar.
	 */
	private void showNotifyStart(String message) {
		contactBuilder.setContentTitle(notifyTitle).setContentText(message)
				.setSmallIcon(R.drawable.ic_launcher);
		contactBuilder.setProgress(100, 100, true);
		contactNotify.notify(notifyID, contactBuilder.build());
	}

	private void showNotifyEnd(String message) {
		contactBuilder.setContentTitle(notifyTitle).setContentText(message)
				.setSmallIcon(R.drawable.ic_launcher);
		// Progress equals max with indeterminate off, so the end notice shows a full bar.
		contactBuilder.setProgress(100, 100, false);
		contactNotify.notify(notifyID, contactBuilder.build());
	}

}
