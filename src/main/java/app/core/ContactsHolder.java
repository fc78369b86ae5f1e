package app.core;

import java.util.List;

import m2.g_2;
import n2.l_2;

public abstract class ContactsHolder {
    public static final List contacts;

    static {
        g_2[] statusPairArr = {new g_2("irina", "Ирина"), new g_2("dmitri", "Дмитрий"), new g_2("ruslan", "Руслан"), new g_2("denis", "Денис")};
        // Built once at class load; every getContacts call returns this same list instance.
        contacts = l_2.k0(statusPairArr);
    }

    public static List getContacts() {
        return contacts;
    }
}
