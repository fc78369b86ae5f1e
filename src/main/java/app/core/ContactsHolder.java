package app.core;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public abstract class ContactsHolder {
    public static final List contacts;

    static {
        Pair[] statusPairArr = {new Pair("irina", "Ирина"), new Pair("dmitri", "Дмитрий"), new Pair("ruslan", "Руслан"), new Pair("denis", "Денис")};
        // Built once at class load; every getContacts call returns this same list instance.
        contacts = CollectionsKt.listOf(statusPairArr);
    }

    public static List getContacts() {
        return contacts;
    }
}
