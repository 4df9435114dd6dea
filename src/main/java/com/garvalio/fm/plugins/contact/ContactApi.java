package com.garvalio.fm.plugins.contact;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactApi extends PluginBase {

    @Override
    public String name() {
        return "fm.contact";
    }

    /**
     * 获取联系人
     */
    private void get(final PluginResponse response) {

        requestPermissions(Permission.merge(Permission.CONTACTS, Permission.PHONE), 19, new Permission.PermissionReceiver() {

            private void fromPhone(JSONArray result) {
                ContentResolver cr = context.getContentResolver();
                // 1. 获得姓名
                Cursor cursor = cr.query(
                        ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        // 2 .获得联系人的ID号
                        int contactId = cursor.getInt(cursor
                                .getColumnIndex(ContactsContract.Contacts._ID));
                        // 3.获得联系人电话的cursor
                        Cursor phone = cr
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ?",
                                        new String[]{contactId + ""}, null);
                        //可能有多个电话，按需求获取其中一个
                        String phoneNum = "";
                        if (phone != null) {
                            if (phone.moveToNext()) {
                                // 4.获得电话号码
                                phoneNum = phone
                                        .getString(phone
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }
                            phone.close();
                        }
                        result.put(getJSONObject(new String[]{"name", "phoneNum"},
                                new Object[]{name, phoneNum}));
                    }
                    cursor.close();
                }
            }

            private void fromSIM(JSONArray result) {
                try {

                    TelephonyManager tm = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (!tm.hasIccCard() || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                        FmLog.e("没有SIM卡");
                        return;
                    }
                    ContentResolver cr = context.getContentResolver();

                    // 添加权限判断，如无权限，直接返回，防止多次跳出系统权限询问
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_CONTACTS, Binder.getCallingUid(), context.getPackageName());
                            if (mode != AppOpsManager.MODE_ALLOWED) {
                                FmLog.e("permission denied: " + AppOpsManager.OPSTR_READ_CONTACTS);
                                return;
                            }
                            mode = appOpsManager.checkOp(AppOpsManager.OPSTR_READ_PHONE_STATE, Binder.getCallingUid(), context.getPackageName());
                            if (mode != AppOpsManager.MODE_ALLOWED) {
                                FmLog.e("permission denied: " + AppOpsManager.OPSTR_READ_PHONE_STATE);
                                return;
                            }
                        }
                    }
                    Cursor cursor = cr.query(Uri.parse("content://icc/adn"), null, null, null, null);
                    if (cursor != null) {


                        while (cursor.moveToNext()) {
                            String name = cursor.getString(0);
                            String phone = cursor.getString(1);
                            result.put(getJSONObject(new String[]{"name", "phoneNum"},
                                    new Object[]{name, phone}));
                        }
                        cursor.close();
                    }
                } catch (Throwable throwable) {

                }
            }

            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                } else {
                    async(new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            JSONArray jsonArray = new JSONArray();
                            fromPhone(jsonArray);
                            fromSIM(jsonArray);
                            response.onSuccess(jsonArray);
                        }
                    }, response);
                }
            }
        });
    }

    /**
     * 添加联系人
     */
    private void add(final PluginRequest request, final PluginResponse response) {

        requestPermissions(Permission.CONTACTS, 19, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                } else {

                    async(new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            ContentResolver resolver = context.getContentResolver();

                            ContentValues values = new ContentValues();
                            //插入空行,获取id
                            Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
                            long rawContactId = ContentUris.parseId(rawContactUri);

                            values.clear();
                            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                            //设置内容类型
                            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                            //设置联系人名字
                            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, request.getString("name", ""));
                            //向联系人URI添加联系人名字
                            resolver.insert(ContactsContract.Data.CONTENT_URI, values);

                            values.clear();
                            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                            //设置内容类型
                            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                            //设置联系人电话号码
                            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, request.getString("phoneNum", ""));
                            //向联系人电话号码URI添加电话号码
                            resolver.insert(ContactsContract.Data.CONTENT_URI, values);

                            if (request.has("email")) {
                                values.clear();
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                //设置内容类型
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, request.getString("email", ""));
                                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                            }

                            response.onSuccess(true);
                        }
                    }, response);
                }
            }
        });

    }

    /**
     * 追加联系人信息
     */
    private void append(final PluginRequest request, final PluginResponse response) {

        requestPermissions(Permission.CONTACTS, 19, new Permission.PermissionReceiver() {

            private ContentResolver resolver = context.getContentResolver();

            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                } else if (!request.has("name")) {
                    response.onError("args not contains name field");
                } else {

                    async(new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            if (append())
                                response.onSuccess(true);
                        }
                    }, response);
                }
            }

            private void apply(ContentValues values, int rawContactId, String mimetype, String type, int typeValue) {
                Cursor existing = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Contacts.Data.RAW_CONTACT_ID
                        + " = ? and mimetype = ? and " + type + "= ?", new String[]{rawContactId + "", mimetype, typeValue + ""}, null);
                if (existing != null && existing.getCount() > 0) {
                    resolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Contacts.Data.RAW_CONTACT_ID
                                    + "= ? and mimetype= ? and " + type + " = ?",
                            new String[]{rawContactId + "", mimetype, typeValue + ""});
                    existing.close();
                } else {
                    if (existing != null) {
                        existing.close();
                    }
                    resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            private boolean append() throws IOException, JSONException, RemoteException, OperationApplicationException {
                String name = request.getString("name", "");
                Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " = ?", new String[]{name}, null);
                boolean canInsert = (cursor == null || cursor.getCount() < 1);
                int rawContactId;
                ContentValues values = new ContentValues();
                if (canInsert) {
                    Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
                    rawContactId = (int) ContentUris.parseId(rawContactUri);
                    // 新联系人写入名字
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
                    resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    cursor.moveToNext();
                    // 2 .获得联系人的ID号
                    int contactId = cursor.getInt(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));

                    Cursor rawCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId + ""}, null);
                    rawContactId = contactId;
                    if (rawCursor != null && rawCursor.getCount() > 0) {
                        rawCursor.moveToNext();
                        rawContactId = rawCursor.getInt(rawCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    }
                    if (rawCursor != null) {
                        rawCursor.close();
                    }

                    cursor.close();
                }

                if (request.has("head")) {
                    String headPath = request.getString("head", "");
                    Bitmap bitmap = BitmapFactory.decodeFile(headPath);
                    if (bitmap == null) {
                        response.onError("head image decode error");
                        return false;
                    } else {


                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

                        values.clear();
                        values.put(ContactsContract.Contacts.Photo.RAW_CONTACT_ID, rawContactId);
                        values.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, outputStream.toByteArray());
                        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                        outputStream.close();
                    }
                }

                if (request.has("company")) {
                    JSONObject company = request.getJSONObject("company", new JSONObject());
                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

                    if (company.has("department")) {
                        values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, company.getString("department"));
                    }
                    if (company.has("name")) {
                        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company.getString("name"));
                    }
                    if (company.has("job")) {
                        values.put(ContactsContract.CommonDataKinds.Organization.TITLE, company.getString("job"));
                    } 
                    // 强制设置为工作字段
                    values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
                    apply(values, rawContactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
                }

                if (request.has("phones")) {
                    JSONObject phones = request.getJSONObject("phones", new JSONObject());
                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    if (phones.has("mobile")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("mobile"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    }

                    if (phones.has("workTel")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("workTel"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                    }

                    if (phones.has("workPhone")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("workPhone"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    }

                    if (phones.has("other")) {
                        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.getString("other"));
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    }
                }

                if (request.has("emails")) {
                    JSONObject emails = request.getJSONObject("emails", new JSONObject());
                    values.clear();
                    values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    if (emails.has("work")) {
                        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emails.getString("work"));
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                    }
                    if (emails.has("home")) {
                        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emails.getString("home"));
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                    }
                    if (emails.has("other")) {
                        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emails.getString("other"));
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                        apply(values, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
                    }
                }
                return true;
            }
        });

    }

    /**
     * 查询联系人信息
     */
    private void query(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.CONTACTS, 19, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                } else {
                    async(new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {

                            ContentResolver resolver = context.getContentResolver();

                            String key = request.getString("key", "");

                            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                                    ContactsContract.PhoneLookup.DISPLAY_NAME + " like ? or "+ContactsContract.CommonDataKinds.Phone.NUMBER+" like ?",
                                    new String[]{"%" + key + "%","%" + key + "%"},
                                    null);
                            JSONArray result = new JSONArray();
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    result.put(getJSONObject(new String[]{"name", "phoneNum"},
                                            new Object[]{cursor.getString(0), cursor.getString(1)}));
                                }
                                cursor.close();
                            }
                            response.onSuccess(result);
                        }
                    }, response);
                }
            }
        });
    }
}
