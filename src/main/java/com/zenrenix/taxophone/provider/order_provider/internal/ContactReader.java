package com.zenrenix.taxophone.provider.order_provider.internal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Класс для чтения контактов телефонной книги
 */
public abstract class ContactReader
{
    /**
     * Функция получения номера телефона и имени из контакта телефонной книги
     *
     * @param contactUri - uri контакта, который выбрали в списке контактов
     * @return - номер телефона, а если есть и номер, и имя, то номер и имя через разделитель "#*&#47;*#".
     * Если номер не найден, то null
     */
    public static String readContactPhoneAndName(Uri contactUri)
    {
        String phoneNumber = null;
        String name = null;

        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        ContentResolver cr = TaxophoneApplication.instance().getContentResolver();
        Cursor cursor = cr.query(contactUri, projection, null, null, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // getColumnIndex returns -1 if a column is absent, and getString(-1) then throws.
                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
        }

        // The cursor is closed whether or not a row was read.
        if (cursor != null)
        {
            cursor.close();
        }

        // The name is added only when both phone and name are non-empty. With only a name, null is
        // returned.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(name))
        {
            return phoneNumber;
        }
        return phoneNumber + "#*/*#" + name;
    }
}
