/*
 * Backs up the phone's contacts to the server. init gives the singleton a context, the
 * notification objects and a fresh single-thread executor. start then queues ContactTask followed
 * by UploadTask, so the upload begins only after the file exists. ContactTask reads every contact
 * that has phone numbers. It writes each non-empty name and number, Base64-encoded, as an entry in
 * an XML document saved to the private file contacts.xml. UploadTask posts that file as multipart
 * with the stored cookie, shows the outcome in the notification and deletes the file. The two
 * tasks share state through isNull and isStart. Call init before every start, because start shuts
 * the executor down.
 */
package com.fenmera.appmarket.domain;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Xml;

import com.fenmera.appmarket.R;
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
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlSerializer;

public class ContactBackups {
	
	private Context context;
	private ExecutorService service;
	private NotificationManager contactNotify;
	private NotificationCompat.Builder contactBuilder;
	/**
	 * The single instance from createContactBackups; its fields carry over between backups.
	 */
	private static ContactBackups backups;
	
	/**
	 * Remains true unless ContactTask writes at least one entry; UploadTask reads it to skip
	 * uploading. Both tasks run on the same executor thread, so the value it reads is the one
	 * ContactTask left.
	 */
	private boolean isNull=true;
	/**
	 * Set true when ContactTask begins and cleared on an empty address book or a caught exception;
	 * ContactTask shows its failure notice only when it reaches the end with this false.
	 */
	private boolean isStart;
	/**
	 * A fixed id, so the start, progress and result notices replace one notification.
	 */
	private int notifyID=1000;
	
	private final String notifyTitle="通讯录备份";
	
	private ContactBackups() {
	}
	
	public static ContactBackups createContactBackups(){
		if(backups==null){
			backups=new ContactBackups();
		}
		return backups;
	}
	
	/**
	 * Required before each start: this is the only place an executor is created, and start shuts
	 * it down.
	 */
	public void init(Context context,NotificationManager contactNotify,NotificationCompat.Builder contactBuilder){
		this.context=context;
		this.contactBuilder=contactBuilder;
		this.contactNotify=contactNotify;
		service=Executors.newSingleThreadExecutor();
	}
	
	/**
	 * The single-thread executor runs the tasks in order, so UploadTask sees the finished file and
	 * the final isNull.
	 */
	public void start() {
		service.submit(new ContactTask());
		service.submit(new UploadTask());
		service.shutdown();
	}
	
	private void showNotifyStart(String text) {
		contactBuilder.setContentTitle(notifyTitle)
        	.setContentText(text)
        	.setSmallIcon(R.drawable.ic_launcher);
		// The indeterminate flag is true here for an animated bar; showNotifyEnd passes false for
		// a full, still bar.
		contactBuilder.setProgress(100, 100, true);
		contactNotify.notify(notifyID, contactBuilder.build());
	}
	
	private void showNotifyEnd(String text) {
		contactBuilder.setContentTitle(notifyTitle)
	        .setContentText(text)
	        .setSmallIcon(R.drawable.ic_launcher);
		contactBuilder.setProgress(100, 100, false);
		contactNotify.notify(notifyID, contactBuilder.build());
	}
	
	class ContactTask implements Runnable{
		@Override
		public void run() {
			showNotifyStart("正在备份...");
			isStart=true;
			isNull=true;
			XmlSerializer serializer=Xml.newSerializer();
			StringWriter writer=new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "contacts");
				ContentResolver resolver = context.getContentResolver();
				Cursor cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
				Cursor cursor=null;
				if(cur.moveToFirst()) {
					int idColumn = cur.getColumnIndex( ContactsContract.Contacts._ID );
					int displayNameColumn = cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME );
					do {
						String contactId = cur.getString( idColumn );
						String disPlayName = cur.getString( displayNameColumn );
						String hasPhone = ContactsContract.Contacts.HAS_PHONE_NUMBER;
						int phoneCount = cur.getInt( cur.getColumnIndex( hasPhone ) );
						if(phoneCount > 0){
							// One query per contact that has numbers, selecting that contact's
							// phone rows by its id.
							cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
									null, 
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+contactId, 
									null, 
									null);
	 						if(cursor.moveToFirst()){
	 							do{
	 								String phoneNumber = cursor.getString( cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) );
	 								// Rows lacking a name or number are skipped; continue inside a
	 								// do-while still evaluates moveToNext, so the loop advances.
	 								if((disPlayName==null||"".equals(disPlayName))
	 										||(phoneNumber==null||"".equals(phoneNumber))){
	 									continue;
	 								}
	 								// At least one entry was written, so UploadTask will send the
	 								// file.
	 								isNull=false;
		 							serializer.startTag("", "contact");
		 							
		 							serializer.startTag("", "name");
		 							// The name and number are Base64-encoded through Base64Utils
		 							// before going into the XML text.
		 							serializer.text(Base64Utils.getBase64(disPlayName));
		 							serializer.endTag("", "name");
		 							
		 							serializer.startTag("", "phoneNumber");
		 							serializer.text(Base64Utils.getBase64(phoneNumber));
		 							serializer.endTag("", "phoneNumber");
									
		 							serializer.endTag("", "contact");
	 							}while (cursor.moveToNext());
							}
							cursor.close();
						}
					}while (cur.moveToNext());
				}
				serializer.endTag("", "contacts");
				
				serializer.endDocument();
				cur.close();
				if(cursor!=null){
					cursor.close();
				}
				// An address book with no usable entry ends here with its own message and no file
				// write.
				if(isNull){
					isStart=false;
					showNotifyEnd("您的通讯录没有联系人!");
					return;
				}
				// Saved to app-private storage under the name UploadTask opens; if this write
				// fails, that open throws and the upload reports an error.
				write("contacts.xml",writer.toString());
			} catch (IllegalArgumentException e) {
				isStart=false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				isStart=false;
				e.printStackTrace();
			} catch (IOException e) {
				isStart=false;
				e.printStackTrace();
			}
			// Reached after the write or after a caught exception; only the exception paths have
			// cleared isStart.
			if(!isStart){
				showNotifyEnd("通讯录备份失败~");
			}
		}
		
		/**
		 * Returns true once the content is written and both streams are closed, and false on any
		 * exception.
		 */
		private boolean write(String name,String content) {
			OutputStream os = null;
			OutputStreamWriter osw = null;
			try {
				os = context.openFileOutput(name,Context.MODE_PRIVATE);
				osw = new OutputStreamWriter(os);
				osw.write(content);
				osw.close();
				os.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	
	class UploadTask implements Callable<Void>{
		
		private MediaType MEDIA_TYPE_MULTIPART = MediaType.parse("multipart/form-data");
    	private MediaType MEDIA_TYPE_XML = MediaType.parse("application/xml");

		@Override
		public Void call() throws Exception {
			// No entry was written, so there is nothing to send; ContactTask has already shown its
			// notice.
			if(isNull){
				isStart=false;
				return null;
			}
			SharedPreferences sp = context.getSharedPreferences("login",
					Context.MODE_PRIVATE);
			String name = sp.getString("name", "");
			
			SharedPreferences spTencent = context.getSharedPreferences("tencent",
					Context.MODE_PRIVATE);
			String openID = spTencent.getString("openid", "");
			
			// The part is named after the login name if it is set, else the openid, else nothing,
			// giving "name.xml" or ".xml".
			String fileName="";
			try {
				if(!TextUtils.isEmpty(name)){
					fileName=name;
				}else{
					if(!TextUtils.isEmpty(openID)){
						fileName=openID;
					}
				}
				
				// The whole file is read into memory to build the request body.
				FileInputStream inputStream=context.openFileInput("contacts.xml");
				ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
				int len=-1;
				byte[] tempByte=new byte[1024*12];
				while ((len=inputStream.read(tempByte))!=-1) {
					outputStream.write(tempByte, 0, len);
				}
				RequestBody body = new MultipartBuilder()
					.type(MEDIA_TYPE_MULTIPART)
					.addFormDataPart("type", "0")
					.addFormDataPart("messageFile", fileName+".xml", 
						RequestBody.create(MEDIA_TYPE_XML, outputStream.toByteArray()))
					.build();
				Request request = new Request.Builder()
					.url(URLPaths.LURL_BACKUP)
					.header("Cookie", new PersistentCookieStore(context).cookString)
					.post(body)
					.build();
				Response response = APPMarketApplication.client.newCall(request).execute();
				if (response.isSuccessful()) {
					Gson gson=new Gson();
					BaseDomain json = gson.fromJson(response.body().string(),BaseDomain.class);
					String str = json.getCode();
					// Only a code of "success" counts as done; any other code shows the retry
					// notice.
					if ("success".equals(str)) {
						showNotifyEnd("通讯录备份成功!");
						isStart=false;
					}else{
						showNotifyEnd("备份错误，请重新备份~");
						isStart=false;
					}
				}else{
					response.body().close();
					// The HTTP status is appended to the message, for example "…500".
					showNotifyEnd("备份错误，请重新备份~"+response.code());
					isStart=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				showNotifyEnd("备份错误，请重新备份~"+e.getMessage());
				isStart=false;
			}
			// Runs whenever an upload was attempted, whatever its outcome, so the backup file does
			// not stay in app storage.
			File file=new File(context.getFilesDir()+"/contacts.xml");
			if(file.exists()){
				file.delete();
			}
			return null;
		}
		
	}

}
